/*
 * Finds images (jpg, jpeg, png, bmp) under external storage with identical bytes and lets the user
 * delete all but one of each set. onCreate sets up the views and ads, then runs ScanImagesTask,
 * which hashes every match with MD5 and fills duplicateEntries before a new ImageAdapter is
 * attached on the main thread. Pressing delete first tries to show an AdMob interstitial, then
 * opens a confirmation dialog. Confirming runs DeleteImagesTask, which removes the files marked
 * "yes" and starts a rescan. The list fields are shared between the background scan and the main
 * thread, and the adapter is detached while they are rewritten.
 */
package com.app.greenapp.removeduplicatefiles.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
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

import app.adapter.ImageAdapter;

import com.app.greenapp.removeduplicatefiles.R;
import com.app.greenapp.removeduplicatefiles.services.LoadingDialog;
import com.facebook.ads.AdError;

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

public class ImageActivity extends AppCompatActivity {

    ImageAdapter adapter;
    private RecyclerView recyclerView;
    private ImageView backIcon;
    private DisplayMetrics displayMetrics;
    private LoadingDialog loadingDialog;
    private TextView emptyText;
    Button deleteButton;
    /**
     * Loading overlay for the Facebook ad; a 5 second timer, a loaded ad, or a 2 second delay
     * after an error each hide it.
     */
    private RelativeLayout adProgressLayout;
    /**
     * Digests seen so far in this scan, kept only to test whether a file's checksum has already
     * appeared.
     */
    private List<String> checksums = new ArrayList<>();
    /**
     * For each distinct checksum, the "check_sum" and "path" of the first image that produced it;
     * later matches copy that path as their original.
     */
    private List<HashMap<String, String>> checksumEntries = new ArrayList<>();
    /**
     * Rows for the adapter and the delete task; "check" is "yes" for a copy to delete and "no" for
     * the original that stays.
     */
    private List<HashMap<String, String>> duplicateEntries = new ArrayList<>();
    private int screenWidth = 0;
    /**
     * True between a confirmed deletion and the rescan that follows it, which uses it to close the
     * screen.
     */
    public boolean deleteRequested=false;
    private com.facebook.ads.InterstitialAd fbInterstitial;
    private com.google.android.gms.ads.InterstitialAd adMobInterstitial;

    /**
     * Returns the image's MD5 as 32 lowercase hex characters; byte-identical files always produce
     * the same string.
     */
    public static String computeChecksum(final String fileName) throws IOException, NoSuchAlgorithmException {
        String output = "";
        byte[] digest = computeDigest(fileName);
        // two hex digits per byte, leading zero kept
        for (byte b : digest) {
            // Byte 0 becomes 0 + 256 = 256, "100", then "00"; byte -128 becomes 128 + 256 = 384,
            // "180", then "80".
            output += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
        }
        return output;
    }

    /**
     * Reads the file in 1024-byte blocks into MD5, so large images are never held in memory whole;
     * try-with-resources closes the stream on both return and exception.
     */
    public static byte[] computeDigest(final String fileName) throws IOException, NoSuchAlgorithmException {
        try (InputStream inputStream = new FileInputStream(fileName)) {
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            do {
                numRead = inputStream.read(buffer);
                // Only positive counts are hashed; -1 marks end of file and stops the loop, so a
                // zero-length file gives the digest of no data.
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            } while (numRead != -1);
            return digest.digest();
        }
    }

    /**
     * Matches jpg, jpeg, png and bmp, and the last argument asks FileUtils to search recursively.
     * When the path is not a directory, an empty list is returned.
     */
    private static List<File> findFiles(String path) {
        String[] extensions = {"jpg", "jpeg", "png", "bmp"};
        List<File> files = new ArrayList<>();
        File file = new File(path);
        if (file.isDirectory()) {
            files = (List<File>) FileUtils.listFiles(file, extensions, true);

        }

        return files;

    }

  /**
   * Builds and loads the Facebook interstitial; the listener shows it as soon as loading
   * completes.
   */
  private void loadFacebookAd() {

    fbInterstitial = new com.facebook.ads.InterstitialAd(this, getString(R.string.fb_int));


    fbInterstitial.setAdListener(new com.facebook.ads.InterstitialAdListener() {
      @Override
      public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
      }

      @Override
      public void onError(com.facebook.ads.Ad ad, AdError adError) {
        Log.e("hr", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
        // On error the overlay is hidden only after a further two seconds.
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
        // Shows the ad only after confirming it is loaded, hiding the overlay first so it is not
        // left over the ad.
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
   * Sets up the AdMob interstitial and its unit id without fetching; requestAdMobAd does the
   * fetch.
   */
  public void loadAdMobInterstitial() {
    adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
    adMobInterstitial.setAdUnitId(getResources().getString(R.string.admob_interstitial));
    adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
      @Override
      public void onAdClosed() {
        super.onAdClosed();
        // Each interstitial can be shown once, so closing one starts loading the next for a later
        // delete press.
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
   * Skips the request while the ad object has not been created.
   */
  public void requestAdMobAd() {
    if (adMobInterstitial != null) {

      adMobInterstitial.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());

    }
  }

  /**
   * Shows an ad only when one has finished loading; otherwise it returns at once.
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
        setContentView(R.layout.activity_image);
      adProgressLayout = findViewById(R.id.ll_Ad_Progress);
      // Overlay covers the screen for up to 5 seconds while the Facebook ad loads.
      adProgressLayout.setVisibility(View.VISIBLE);
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          adProgressLayout.setVisibility(View.GONE);
        }
      }, 5000);
      // The AdMob object is created before requestAdMobAd, since that call does nothing while it
      // is null.
      loadFacebookAd();
      loadAdMobInterstitial();
      requestAdMobAd();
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
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Full width in pixels; each scan's adapter receives half of it.
        screenWidth = displayMetrics.widthPixels;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(ImageActivity.this, 1);
        recyclerView = findViewById(R.id.grid_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new ImageAdapter(ImageActivity.this, duplicateEntries, screenWidth);

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              // The ad is tried before the dialog is built, so a loaded ad appears first and the
              // dialog sits beneath it.
              showAdMobAd();
                // Built anew on each press as a full-screen dialog with a transparent window, so
                // only the dialog_box layout shows.
                final Dialog dialog = new Dialog(ImageActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.dialog_box);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView txtTitle = dialog.findViewById(R.id.txt_title);
                TextView txtMsg = dialog.findViewById(R.id.txt_msg);
                LinearLayout cancel = dialog.findViewById(R.id.btn_cancel);
                LinearLayout delete = dialog.findViewById(R.id.btn_yes);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                       // The task starts before the flag is set, yet its onPostExecute runs later
                       // on this same main thread, so the flag is already true by then.
                       new DeleteImagesTask().execute();
                        dialog.dismiss();
                        deleteRequested=true;
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // The first scan runs when the screen opens; each deletion triggers another.
        new ScanImagesTask().execute();

    }

    /**
     * On a background thread, deletes each image the last scan marked "yes", then rescans so the
     * list reflects what is left on disk.
     */
    private class DeleteImagesTask extends AsyncTask<Void, Void, Void> {

        DeleteImagesTask() {

            adapter = new ImageAdapter(ImageActivity.this, duplicateEntries, screenWidth);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int i = 0;
            // the index advances past each entry, also when handling it threw
            while (i < duplicateEntries.size()) {
                try {
                    // "no" rows are originals and are skipped, so one image of every identical
                    // group survives.
                    if (duplicateEntries.get(i).get("check").equals("yes")) {
                        File file = new File(duplicateEntries.get(i).get("path"));
                        if (file.exists()) {
                            // Whether the delete succeeded is not checked; an image that stays on
                            // disk is found again by the rescan.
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
            // Starts only after every row has been processed, because onPostExecute follows
            // doInBackground.
            new ScanImagesTask().execute();

        }
    }

    /**
     * Rebuilds the duplicate list from a fresh hash of every matching image, with the loading
     * dialog up meanwhile.
     */
    private class ScanImagesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
            // The scan refills the shown list off the main thread, so no adapter reads it meanwhile.
            recyclerView.setAdapter(null);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Cleared first so results from a previous scan cannot leak into this one.
            duplicateEntries.clear();
            checksumEntries.clear();
            checksums.clear();

            // Searches the external storage root and all its subfolders, so the scan takes longer
            // the more images there are.
            List<File> imageList = findFiles(Environment.getExternalStorageDirectory().getAbsolutePath());
            for (int i = 0; i < imageList.size(); i++) {
                try {
                    // An unreadable image throws here and is caught below, so it is left out and
                    // the loop goes on.
                    String checksum = computeChecksum(imageList.get(i).getAbsolutePath());

                    // The first file seen with a checksum is recorded as the original. Each later
                    // match adds itself as "yes" and the original as "no". With a, b and c
                    // identical, the list is [b:yes, a:no, c:yes, a:no], so the original is the
                    // one kept.
                    if (checksums.contains(checksum)) {
                        // This is a duplicate file Keep this file in duplicate list
                        HashMap<String, String> entry = new HashMap<>();
                        entry.put("path", imageList.get(i).getAbsolutePath());
                        entry.put("check", "yes");
                        duplicateEntries.add(entry);
                        for (int k = 0; k < checksumEntries.size(); k++) {
                            // checksumEntries has one map per checksum, so the first match is the
                            // original and break ends the search.
                            if (checksumEntries.get(k).get("check_sum").equals(checksum)) {
                                HashMap<String, String> originalEntry = new HashMap<>();
                                originalEntry.put("path", checksumEntries.get(k).get("path"));
                                originalEntry.put("check", "no");
                                duplicateEntries.add(originalEntry);
                                break;
                            }
                        }
                    } else {
                        // First time this checksum appears: store it with its path as the original
                        // for any later copy.
                        checksums.add(checksum);
                        HashMap<String, String> entry = new HashMap<>();
                        entry.put("check_sum", checksum);
                        entry.put("path", imageList.get(i).getAbsolutePath());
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
            // Reattaches a new adapter over the filled list with half the screen width, for
            // example 360 on a 720-pixel screen.
            recyclerView.setAdapter(new ImageAdapter(ImageActivity.this, duplicateEntries, screenWidth / 2));
            // An empty list means no duplicates were found; the method returns before
            // deleteRequested is checked.
            if (duplicateEntries.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                return;

            } else {
                emptyText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            // Only reached when duplicates remain after a deletion; the screen then closes and the
            // flag is cleared.
            if(deleteRequested)
            {
                finish();
                deleteRequested=false;
            }
        }
    }
}
