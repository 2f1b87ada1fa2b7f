/*
 * Finds APK files with identical content anywhere under external storage and lets the user delete
 * the extra copies. A background scan walks the storage tree, hashes each .apk with MD5 and fills
 * duplicateEntries. Each repeat gets a row flagged "yes", paired with a row flagged "no" for the
 * first file seen with that hash, and the grid then shows these rows. Confirming the delete dialog
 * runs a second background task that removes every "yes" path and then starts a fresh scan, so the
 * list matches the disk again. The delete dialog also loads an interstitial ad while a progress
 * overlay is shown.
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

import adapter.ApkAdapter;
import com.app.greenapp.removeduplicatefiles.R;
import com.app.greenapp.removeduplicatefiles.services.LoadingDialog;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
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

public class ApkActivity extends AppCompatActivity {
    private RecyclerView gridView;
    private Context context;
    private LoadingDialog progressDialog;
    private TextView emptyText;
    Button deleteButton;
    ApkAdapter adapter;
    /**
     * Set when the user confirms deletion; the scan that follows the delete reads it to decide
     * whether to close the screen.
     */
    private boolean deleteRequested = false;
    private InterstitialAd interstitialAd;
    /**
     * Hashes seen so far in the current scan, kept next to fileEntries so a membership test
     * decides whether a file repeats an earlier one.
     */
    private List<String> checksums = new ArrayList<String>();
    private DisplayMetrics displayMetrics;
    /**
     * One map per first-seen file, holding its "check_sum" and "path"; a later file with the same
     * hash is paired with the matching entry here.
     */
    private List<HashMap<String, String>> fileEntries = new ArrayList<HashMap<String, String>>();
    /**
     * Rows shown by the grid and read by the delete task. Each map has a "path" and a "check" of
     * "yes" (to remove) or "no" (the kept first copy). It is filled on a background thread, which
     * is why the grid's adapter is detached while it changes.
     */
    private List<HashMap<String, String>> duplicateEntries = new ArrayList<HashMap<String, String>>();
    /**
     * Overlay inside the delete dialog. The ad listener callbacks hide it, so it must be assigned
     * before loadInterstitialAd runs.
     */
    private RelativeLayout adProgressLayout;
    private ImageView backIcon;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    /**
     * Display width in pixels, read once in onCreate and used to size the grid items.
     */
    private int screenWidth = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apk);
        context = this;
        deleteButton = findViewById(R.id.btn_delete);
        backIcon = findViewById(R.id.back_icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressDialog = new LoadingDialog(this);
        emptyText = findViewById(R.id.txt_no);


        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;


        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
        gridView = findViewById(R.id.grid_view);
        gridView.setHasFixedSize(true);
        gridView.setLayoutManager(gridLayoutManager);
        adapter = new ApkAdapter(this, duplicateEntries,screenWidth);


        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Full-screen theme with a transparent window background, so only the dialog_box
                // layout itself shows over the activity.
                final Dialog dialog = new Dialog(ApkActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.dialog_box);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                TextView title = dialog.findViewById(R.id.txt_title);
                TextView text = dialog.findViewById(R.id.txt_msg);
                LinearLayout cancelButton = dialog.findViewById(R.id.btn_cancel);
                LinearLayout yesButton = dialog.findViewById(R.id.btn_yes);
                yesButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The flag is set before the task starts, so the rescan at the end of the
                        // task already sees it.
                        deleteRequested = true;
                        new DeleteDuplicatesTask().execute();
                        dialog.dismiss();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

                // Looked up only after show(), once the dialog's content view is in place; the
                // overlay stays visible while the ad loads.
                adProgressLayout = dialog.findViewById(R.id.ll_Ad_Progress);
                adProgressLayout.setVisibility(View.VISIBLE);


                // Hides the overlay 5000 ms later whatever the ad does, so it comes down even if
                // no ad callback ever arrives.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        adProgressLayout.setVisibility(View.GONE);
                    }
                }, 5000);

                // Called only after adProgressLayout is assigned, because both onAdLoaded and
                // onError touch it.
                loadInterstitialAd();

            }
        });



        // The first scan starts once the views are ready; the grid has no adapter until that scan
        // finishes.
        new DuplicateScanTask().execute();

    }

    /**
     * Builds duplicateEntries from the disk. It runs on creation and again after each delete, and
     * every run starts from empty lists.
     */
    private class DuplicateScanTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
            // The scan refills the shown list off the main thread, so no adapter reads it meanwhile.
            gridView.setAdapter(null);
        }


        protected Void doInBackground(Void... voids) {

            // All three lists are cleared first, so a rescan after deletion keeps no rows for
            // files that are gone.
            duplicateEntries.clear();
            fileEntries.clear();
            checksums.clear();

            List<File> fileList = findFiles(Environment.getExternalStorageDirectory()
                    .getAbsolutePath());

            for (int i = 0; i < fileList.size(); i++) {
                try {
                    // Yields a 32-character lowercase hex string; a file that cannot be read
                    // throws here and is skipped by the catch below.
                    String checkSum = computeChecksum(fileList.get(i)
                            .getAbsolutePath());
                    // Example with identical files A, B, C in that order: A goes into fileEntries;
                    // B adds [B "yes", A "no"]; C adds [C "yes", A "no"]. The first copy therefore
                    // appears once per repeat and is never marked for removal.
                    if (checksums.contains(checkSum)) {
                        HashMap<String, String> entry = new HashMap<>();
                        entry.put("path", fileList.get(i).getAbsolutePath());
                        entry.put("check", "yes");
                        duplicateEntries.add(entry);


                        // Finds the first-seen file with the same hash; each hash enters
                        // fileEntries once, so the first match is the only one.
                        for (int k = 0; k < fileEntries.size(); k++) {
                            if (fileEntries.get(k).get("check_sum")
                                    .equals(checkSum)) {
                                HashMap<String, String> originalEntry = new HashMap<>();
                                originalEntry.put("path", fileEntries.get(k).get("path"));
                                originalEntry.put("check", "no");
                                duplicateEntries.add(originalEntry);
                                break;
                            }
                        }
                    } else {
                        // A hash not seen before makes this file the copy that is kept.
                        checksums.add(checkSum);
                        HashMap<String, String> entry = new HashMap<>();
                        entry.put("check_sum", checkSum);
                        entry.put("path", fileList.get(i).getAbsolutePath());
                        fileEntries.add(entry);
                    }
                } catch (Exception e) {
                    // A failure affects only the current file; the loop goes on with the next one.
                    e.printStackTrace();
                    Log.e("exception is", e.getMessage());
                }
            }
            return null;
        }


        @SuppressLint("WrongConstant")
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();

            int numberOfColumns = 2;

            // Items get half the screen width, for example 1080 px gives 540 px each. The adapter
            // is set before the empty check, so the grid always holds the current list.
            gridView.setAdapter(new ApkAdapter(ApkActivity.this, duplicateEntries, screenWidth / numberOfColumns));
            // With no duplicates, the empty message replaces the grid and the method returns
            // before the delete flag is checked.
            if (duplicateEntries.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                return;
            } else {
                emptyText.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
            }
            // When a delete-and-rescan still finds duplicates, the screen closes and the flag is
            // cleared.
            if (deleteRequested == true) {
                finish();
                deleteRequested = false;
            }
        }
    }


    /**
     * Streams the file in 1024-byte chunks into an MD5 digest, so memory use stays fixed whatever
     * the file size. Try-with-resources closes the stream even when a read throws.
     */
    public static byte[] md5Digest(String filePath) throws IOException,
            NoSuchAlgorithmException {
        try (InputStream is = new FileInputStream(filePath)) {
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead;
            do {
                numRead = is.read(buffer);
                // Only positive counts feed the digest. A return of -1 marks end of file and ends
                // the loop, so an empty file gives the MD5 of no bytes.
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);
            return complete.digest();
        }
    }


    /**
     * Turns the 16 digest bytes into 32 lowercase hex characters, two per byte.
     */
    public static String computeChecksum(String filePath)
            throws IOException, NoSuchAlgorithmException {
        String result = "";
        for (byte b : md5Digest(filePath)) {
            // Adding 0x100 forces three hex digits, so substring(1) leaves a zero-padded pair:
            // byte 0x0a gives 266, "10a", then "0a"; byte -1 gives 255 + 256 = 511, "1ff", then
            // "ff".
            result += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }


    /**
     * Returns every file under the start directory, searched recursively, whose name ends in
     * ".apk"; Commons IO adds the dot before matching the suffix. If the path is not a directory,
     * the list is empty and the scan finds no duplicates.
     */
    private static List<File> findFiles(String startDirectoryName) {


        List<File> fileList = new ArrayList<File>();
        final String[] fileExtensions = {"apk"};
        File directory = new File(startDirectoryName);
        if (directory.isDirectory() == true) {
            fileList = (List<File>) FileUtils.listFiles(directory, fileExtensions, true);
        }

        return fileList;
    }


    /**
     * Creates a new interstitial each time the delete dialog opens and shows it as soon as it
     * loads.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_int));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError error) {

                Log.e("hr", "onError:n " + error.getErrorCode()+" "+error.getErrorMessage() );
                // On a load error the overlay is hidden 2000 ms later. The dialog's 5000 ms timer
                // may fire before or after this one; both only set GONE.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        adProgressLayout.setVisibility(View.GONE);
                    }
                }, 2000);
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

                // The ad is shown only once the SDK reports it loaded, and the overlay is hidden
                // first so it does not sit over the ad.
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {

                    adProgressLayout.setVisibility(View.GONE);
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        interstitialAd.loadAd();
    }

    /**
     * Removes the files marked "yes" in duplicateEntries, then rescans.
     */
    private class DeleteDuplicatesTask extends AsyncTask<Void, Void, Void> {

        private DeleteDuplicatesTask() {

            adapter = new ApkAdapter(ApkActivity.this, duplicateEntries, screenWidth);
        }


        /**
         * Walks the list in order and removes only "yes" rows, so the first-seen copy of each hash
         * stays on disk. A path may already be gone since the scan, so its existence is checked
         * first.
         */
        protected Void doInBackground(Void... voids) {
            int i = 0;
            while (i < duplicateEntries.size()) {
                try {
                    if (duplicateEntries.get(i).get("check").equals("yes")) {
                        File fileDelete = new File(duplicateEntries.get(i).get(
                                "path"));
                        if (fileDelete.exists()) {
                            fileDelete.delete();
                        }
                    }
                } catch (Exception e) {
                    // A failure on one row is logged, and the loop moves on to the next row.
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
            // The new scan rebuilds the lists from what is left on disk; its onPostExecute still
            // sees deleteRequested as true.
            new DuplicateScanTask().execute();

        }


    }

}
