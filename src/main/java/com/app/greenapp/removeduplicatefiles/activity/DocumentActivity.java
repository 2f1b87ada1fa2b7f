/*
 * Finds document files under external storage whose contents are identical and lets the user
 * delete the extra copies. onCreate wires the views, loads two interstitial ads and starts
 * ScanFilesTask. That task lists files by extension, hashes each with MD5 and fills
 * duplicateEntries, and its onPostExecute hands that list to a new DocumentAdapter. The delete
 * button opens a confirmation dialog whose yes button runs DeleteFilesTask, which removes the
 * files marked "yes" and then starts another scan. The three list fields are written on a scan's
 * background thread and read on the main thread once it ends.
 */
package com.app.greenapp.removeduplicatefiles.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adapter.DocumentAdapter;

import com.app.greenapp.removeduplicatefiles.R;
import com.app.greenapp.removeduplicatefiles.services.LoadingDialog;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DocumentActivity extends AppCompatActivity {

    DocumentAdapter adapter;
    private Context context;

    private RecyclerView recyclerView;
    private ImageView backIcon;
    private DisplayMetrics displayMetrics;
    private LoadingDialog loadingDialog;
    private TextView emptyText;
    Button deleteButton;
    /**
     * Checksums already seen in the current scan, in discovery order; used only for the membership
     * test that tells a first copy from a later one.
     */
    private List<String> checksums = new ArrayList<>();
    /**
     * One map per distinct checksum, holding "check_sum" and the "path" of the first file that had
     * it, so a later match can look up its original's path.
     */
    private List<HashMap<String, String>> checksumEntries = new ArrayList<>();
    /**
     * The list shown to the user and read by DeleteFilesTask; each map has "path" and "check",
     * where "yes" marks a file to delete and "no" marks the kept original.
     */
    private List<HashMap<String, String>> duplicateEntries = new ArrayList<>();
    private int screenWidth = 0;
    /**
     * Set when the user confirms deletion, so the scan that follows the deletion can close this
     * screen; cleared once used.
     */
    private boolean deleteRequested=false;
  private com.facebook.ads.InterstitialAd fbInterstitial;
  private com.google.android.gms.ads.InterstitialAd adMobInterstitial;
  /**
   * Overlay shown while the Facebook interstitial loads; it is hidden by a 5 second timer, when
   * the ad loads, or 2 seconds after a load error.
   */
  private RelativeLayout adProgressLayout;

    /**
     * Returns the file's MD5 as 32 lowercase hex characters, so files with equal content always
     * give equal strings.
     */
    public static String computeChecksum(final String fileName) throws IOException, NoSuchAlgorithmException {
        String output = "";
        byte[] digest = computeDigest(fileName);
        // two hex digits per byte, leading zero kept
        for (byte b : digest) {
            // Adding 0x100 forces a three-digit result that substring(1) trims: byte -1 gives 255
            // + 256 = 511, "1ff", then "ff"; byte 10 gives 266, "10a", then "0a".
            output += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
        }
        return output;
    }

    /**
     * Streams the file through MD5 in 1024-byte chunks, so memory use does not grow with file
     * size; try-with-resources closes the stream even when reading throws, and a missing or
     * unreadable file raises IOException to the caller.
     */
    public static byte[] computeDigest(final String fileName) throws IOException, NoSuchAlgorithmException {
        try (InputStream inputStream = new FileInputStream(fileName)) {
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            do {
                numRead = inputStream.read(buffer);
                // read returns -1 only at end of file, which ends the loop; a zero count adds
                // nothing, and an empty file yields the digest of no input.
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            } while (numRead != -1);
            return digest.digest();
        }
    }


    /**
     * Only the listed extensions are matched, and the last argument asks FileUtils to recurse.
     * When the path is not a directory, an empty list is returned.
     */
    private static List<File> findFiles(String path) {
        String[] extensions = {"txt", "pdf", "doc", "html", "xls", "rtf"};
        List<File> files = new ArrayList<>();
        File file = new File(path);
        if (file.isDirectory()) {
            files = (List<File>) FileUtils.listFiles(file, extensions, true);

        }

        return files;

    }

  /**
   * Creates the Facebook interstitial and starts loading it; the listener shows it as soon as it
   * loads, with no user action needed.
   */
  private void loadFacebookAd() {

    fbInterstitial = new com.facebook.ads.InterstitialAd(this, getString(R.string.fb_int));


    fbInterstitial.setAdListener(new com.facebook.ads.InterstitialAdListener() {
      @Override
      public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
      }

      @Override
      public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
        Log.e("hr", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
        // After a failed load the overlay stays up two more seconds before it is hidden.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            adProgressLayout.setVisibility(View.GONE);
          }
        }, 2000);

      }

      @Override
      public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
      }

      @Override
      public void onAdLoaded(com.facebook.ads.Ad ad) {
        // Confirms the ad is loaded before showing it, and hides the overlay first so it does not
        // sit over the ad.
        if (fbInterstitial != null) {
          if (fbInterstitial.isAdLoaded()) {
            adProgressLayout.setVisibility(View.GONE);
            fbInterstitial.show();
          }
        }
      }

      @Override
      public void onAdClicked(com.facebook.ads.Ad ad) {
      }

      @Override
      public void onLoggingImpression(com.facebook.ads.Ad ad) {
      }
    });
    fbInterstitial.loadAd();
  }

  /**
   * Only creates and configures the AdMob interstitial; nothing is fetched until requestAdMobAd
   * runs, which onCreate calls right after this.
   */
  public void loadAdMobInterstitial() {
    adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
    adMobInterstitial.setAdUnitId(getResources().getString(R.string.admob_interstitial));
    adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
      @Override
      public void onAdClosed() {
        super.onAdClosed();
        // An interstitial is shown once, so a fresh one is fetched on close; the next delete press
        // can then show it.
        requestAdMobAd();
      }

      @Override
      public void onAdFailedToLoad(int i) {
        Log.e("hiks", "Failed to load Int ad: " + i);
        super.onAdFailedToLoad(i);
      }

      @Override
      public void onAdLeftApplication() {
        super.onAdLeftApplication();
      }

      @Override
      public void onAdOpened() {
        super.onAdOpened();
      }

      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
      }

      @Override
      public void onAdClicked() {
        super.onAdClicked();
      }

      @Override
      public void onAdImpression() {
        super.onAdImpression();
      }
    });

  }

  /**
   * Does nothing until loadAdMobInterstitial has created the ad object.
   */
  public void requestAdMobAd() {
    if (adMobInterstitial != null) {

      adMobInterstitial.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());


    }
  }

  /**
   * Shows the AdMob ad only if a load has finished; otherwise nothing happens, so pressing delete
   * never waits for an ad.
   */
  public void showAdMobAd() {

    if (adMobInterstitial != null) {
      if (adMobInterstitial.isLoaded()) {
        adMobInterstitial.show();

      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();
  }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);
      adProgressLayout = findViewById(R.id.ll_Ad_Progress);
      // Covers the screen for at most 5 seconds while the Facebook ad loads.
      adProgressLayout.setVisibility(View.VISIBLE);
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          adProgressLayout.setVisibility(View.GONE);
        }
      }, 5000);
      // loadAdMobInterstitial must come before requestAdMobAd, which skips the request while the
      // ad object is still null.
      loadFacebookAd();
      loadAdMobInterstitial();
      requestAdMobAd();
        context = this;
        backIcon = findViewById(R.id.back_icon);
        backIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });
        deleteButton = findViewById(R.id.btn_delete);
        loadingDialog = new LoadingDialog(this);

        emptyText = findViewById(R.id.txt_no);
        displayMetrics = new DisplayMetrics();
        // Full screen width in pixels; the adapter installed after each scan receives half of it.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(DocumentActivity.this, 1);
        recyclerView = findViewById(R.id.grid_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new DocumentAdapter(DocumentActivity.this, duplicateEntries, screenWidth);

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new full-screen dialog is built on every press, with a transparent window so
                // only the dialog_box layout shows.
                final Dialog dialog = new Dialog(DocumentActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.dialog_box);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView txtTitle = dialog.findViewById(R.id.txt_title);
                TextView txtMsg = dialog.findViewById(R.id.txt_msg);
                LinearLayout cancel = dialog.findViewById(R.id.btn_cancel);
                LinearLayout delete = dialog.findViewById(R.id.btn_yes);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before the task starts; this handler and the task's onPostExecute
                        // both run on the main thread, so the scan after deletion sees it.
                        deleteRequested=true;
                        new DeleteFilesTask().execute();


                        dialog.dismiss();
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
              // If an ad has loaded, it appears over the confirmation dialog that was just shown.
              showAdMobAd();
            }
        });
        // The first scan starts when the screen opens; later scans follow each deletion.
        new ScanFilesTask().execute();

    }

    /**
     * Deletes, on a background thread, every file the last scan marked "yes", then rescans so the
     * list matches what is left on disk.
     */
    private class DeleteFilesTask extends AsyncTask<Void, Void, Void> {

        DeleteFilesTask() {

            adapter = new DocumentAdapter(DocumentActivity.this, duplicateEntries, screenWidth);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int i = 0;
            // the index advances past each entry, also when handling it threw
            while (i < duplicateEntries.size()) {
                try {
                    // Only later copies carry "yes"; originals carry "no" and are never deleted
                    // here, so one file of each identical set stays.
                    if (duplicateEntries.get(i).get("check").equals("yes")) {
                        File file = new File(duplicateEntries.get(i).get("path"));
                        if (file.exists()) {
                            // The result of delete is not used; a file that could not be removed
                            // is still on disk and shows up again in the rescan.
                            file.delete();
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    Log.e("exception", e.getMessage());
                }
                i++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after every entry has been handled, so the rescan starts
            // only once deletion is done.
            new ScanFilesTask().execute();

        }
    }

    /**
     * Rebuilds duplicateEntries from scratch by hashing every matching file under external
     * storage, with the loading dialog shown meanwhile.
     */
    private class ScanFilesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
            // The scan refills the shown list off the main thread, so no adapter reads it meanwhile.
            recyclerView.setAdapter(null);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // All three lists are emptied so a rescan never mixes in entries or checksums from an
            // earlier run.
            duplicateEntries.clear();
            checksumEntries.clear();
            checksums.clear();

            // The whole external storage root is searched recursively, so run time grows with the
            // number of matching files there.
            List<File> fileList = findFiles(Environment.getExternalStorageDirectory().getAbsolutePath());
            for (int i = 0; i < fileList.size(); i++) {
                try {
                    // A file that cannot be read throws here and is caught below, so it is skipped
                    // and the scan moves on to the next file.
                    String checksum = computeChecksum(fileList.get(i).getAbsolutePath());

                    // The first file seen with a given checksum goes into checksumEntries. Each
                    // later match adds two entries: itself with "yes" and the first-seen path with
                    // "no". With files a, b and c sharing one checksum, the result is [b:yes,
                    // a:no, c:yes, a:no], so every later copy is marked for deletion.
                    if (checksums.contains(checksum)) {
                        HashMap<String, String> entry = new HashMap<>();
                        entry.put("path", fileList.get(i).getAbsolutePath());
                        entry.put("check", "yes");
                        duplicateEntries.add(entry);
                        for (int k = 0; k < checksumEntries.size(); k++) {
                            // The first map with this checksum is the original; break stops there,
                            // since checksumEntries holds one map per checksum.
                            if (checksumEntries.get(k).get("check_sum").equals(checksum)) {
                                HashMap<String, String> originalEntry = new HashMap<>();
                                originalEntry.put("path", checksumEntries.get(k).get("path"));
                                originalEntry.put("check", "no");
                                duplicateEntries.add(originalEntry);
                                break;
                            }
                        }
                    } else {
                        // New checksum: record it with its path so later copies can point back to
                        // this file.
                        checksums.add(checksum);
                        HashMap<String, String> entry = new HashMap<>();
                        entry.put("check_sum", checksum);
                        entry.put("path", fileList.get(i).getAbsolutePath());
                        checksumEntries.add(entry);
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    Log.e("exception is",e.getMessage());
                }
            }


            return null;
        }

        @Override
        @SuppressLint("WrongConstant")
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loadingDialog.dismiss();
            // A new adapter is built over the refilled list and given half the screen width, for
            // example 540 on a 1080-pixel screen.
            recyclerView.setAdapter(new DocumentAdapter(DocumentActivity.this, duplicateEntries, screenWidth / 2));
            // An empty list means no two matching files share a checksum; the method returns here,
            // before the deleteRequested check.
            if (duplicateEntries.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                return;

            } else {
                emptyText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            // Reached only when duplicates remain after a deletion; the screen is then closed and
            // the flag cleared.
            if(deleteRequested)
            {
                finish();
                deleteRequested=false;
            }
        }
    }
}
