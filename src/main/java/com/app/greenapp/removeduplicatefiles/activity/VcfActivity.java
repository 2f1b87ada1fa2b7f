/*
 * Finds .vcf files anywhere under external storage, groups identical ones by MD5 checksum, lists
 * each later copy with the first-seen file it matches, and deletes the later copies once the user
 * confirms. ScanTask hashes the files in the background and fills duplicateEntries, which a
 * VcfAdapter shows when the scan ends. DeleteTask removes the "yes" rows from disk and then starts
 * a new ScanTask, so the list is rebuilt from what remains. A Facebook interstitial loads only
 * when the delete dialog opens, behind a progress overlay inside that dialog.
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

import app.adapter.VcfAdapter;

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

public class VcfActivity extends AppCompatActivity {

    Button deleteButton;
    VcfAdapter adapter;
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Distinct checksums in the order first seen; it is filled and cleared together with
     * checksumEntries, index for index, and answers whether a file's content has already appeared.
     */
    private List<String> checksums = new ArrayList<String>();
    /**
     * For each distinct checksum, the row of the first file that had it, holding "check_sum" and
     * "path"; later matches read the original's path from here.
     */
    private List<HashMap<String, String>> checksumEntries = new ArrayList<HashMap<String, String>>();
    /**
     * Rows shown on screen and walked by DeleteTask; "check" is "yes" for a later copy that will
     * be deleted and "no" for the original it matches.
     */
    private List<HashMap<String, String>> duplicateEntries = new ArrayList<HashMap<String, String>>();
    private DisplayMetrics metrics;
    private int screenWidth = 0;
    private ImageView backIcon;
    private LoadingDialog loadingDialog;
    private TextView emptyText;
    /**
     * Marks that the rescan now running was started by a confirmed delete; ScanTask.onPostExecute
     * reads it.
     */
    private boolean deleteRequested = false;

    /**
     * Builds 32 lowercase hex characters from the 16 digest bytes. Each byte is masked to 0..255
     * and raised by 0x100 so its hex form always has three digits, and substring(1) drops the
     * leading 1: byte 0x05 gives 261, "105", then "05"; byte 0x7F gives 383, "17f", then "7f".
     */
    public static String md5Hex(String filePath) throws IOException, NoSuchAlgorithmException {
        String result = "";

        for (byte b : fileDigest(filePath))
            result += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
        return result;
    }

    /**
     * Feeds the file to MD5 in 1024-byte reads until read returns -1, passing only positive counts
     * to the digest, so large files need no more memory than small ones. The stream is closed by
     * try-with-resources even when reading fails, and a missing or unreadable file surfaces as
     * IOException.
     */
    public static byte[] fileDigest(final String filePath) throws IOException, NoSuchAlgorithmException {
        try (final InputStream fis = new FileInputStream(filePath)) {
            byte[] buffer = new byte[1024];
            final MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead;
            do {
                numRead = fis.read(buffer);
                if (numRead > 0)
                    complete.update(buffer, 0, numRead);
            } while (numRead != -1);
            return complete.digest();
        }
    }

    /**
     * Recursively lists only .vcf files. Returns an empty list when the path is not a directory.
     */
    private static List<File> listMatchingFiles(String directory) {
        // The extension is given without a dot, as FileUtils.listFiles expects.
        String[] extensions = new String[]{"vcf"};
        List<File> files = new ArrayList<File>();
        File dir = new File(directory);
        if (dir.isDirectory()) {
            // The true argument makes the listing descend into every subdirectory.
            files = (List<File>) FileUtils.listFiles(dir, extensions, true);
        }
        return files;
    }
    /**
     * Assigned only when the delete dialog opens, from that dialog's layout; the Facebook ad
     * callbacks use it, so it must be set before initFbAd runs.
     */
    private RelativeLayout adProgress;

    /**
     * Creates a Facebook interstitial and starts loading it; once it has loaded, the overlay is
     * hidden and the ad is shown right away.
     */
    private void initFbAd() {
        fbInterstitial = new InterstitialAd(this, getString(R.string.fb_int));
        fbInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError error) {
                // On failure no ad appears, and the overlay is hidden 2000 ms later through a
                // Handler.
                Log.e("hr", "onError:n " + error.getErrorCode() + " " + error.getErrorMessage());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adProgress.setVisibility(View.GONE);
                    }
                }, 2000);

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (fbInterstitial != null && fbInterstitial.isAdLoaded()) {
                    adProgress.setVisibility(View.GONE);
                    fbInterstitial.show();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        fbInterstitial.loadAd();
    }
    private InterstitialAd fbInterstitial;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vcf);

        context = this;
        backIcon = findViewById(R.id.back_icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });
        deleteButton = findViewById(R.id.btn_delete);
        loadingDialog = new LoadingDialog(this);
        emptyText = findViewById(R.id.txt_no);
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Display width in pixels; the adapter attached after each scan receives half of it.
        screenWidth = metrics.widthPixels;
        // A single column, so the grid behaves as a plain vertical list.
        int spanCount = 1;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
        recyclerView = findViewById(R.id.grid_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new VcfAdapter(this, duplicateEntries, screenWidth);

        // Opens a full-screen confirmation dialog; only its yes button deletes anything.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(VcfActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.dialog_box);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                TextView title = dialog.findViewById(R.id.txt_title);
                TextView msg = dialog.findViewById(R.id.txt_msg);

                LinearLayout yesBtn = dialog.findViewById(R.id.btn_yes);

                LinearLayout noBtn = dialog.findViewById(R.id.btn_cancel);

                yesBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Set before DeleteTask starts so the rescan that follows knows it comes
                        // after a delete.
                        deleteRequested = true;
                        new DeleteTask().execute();
                        dialog.dismiss();
                    }
                });
                noBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Found before initFbAd is called, because the ad callbacks hide this overlay.
                adProgress = dialog.findViewById(R.id.ll_Ad_Progress);
                adProgress.setVisibility(View.VISIBLE);
                // The overlay is hidden after 5000 ms even if no ad has appeared.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adProgress.setVisibility(View.GONE);
                    }
                }, 5000);
                // Each opening of the dialog creates and loads a new interstitial, replacing the
                // earlier one in the field.
                initFbAd();


            }
        });

        // The first scan starts when the screen is built; DeleteTask starts each later one.
        new VcfActivity.ScanTask().execute();
    }

    private class ScanTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
            // The scan refills the shown list off the main thread, so no adapter reads it meanwhile.
            recyclerView.setAdapter(null);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The lists are emptied first so a rescan after a delete does not mix old rows with
            // new ones.
            duplicateEntries.clear();
            checksumEntries.clear();
            checksums.clear();
            // Walks the whole external storage root for .vcf files and hashes each one.
            List<File> fileList = listMatchingFiles(Environment.getExternalStorageDirectory().getAbsolutePath());
            for (int i = 0; i < fileList.size(); i++) {
                try {

                    String checksum = md5Hex(fileList.get(i).getAbsolutePath());
                    // The first file with a checksum is kept as the original. A later match adds
                    // itself as "yes" followed by the original as "no", so deletion removes the
                    // later copies and keeps the first-seen one. One original matched twice is
                    // listed twice.
                    if (checksums.contains(checksum)) {
                        HashMap<String, String> entry = new HashMap<String, String>();
                        entry.put("path", fileList.get(i).getAbsolutePath());
                        entry.put("check", "yes");
                        duplicateEntries.add(entry);
                        // Looks up the original's path by checksum; each checksum has only one row
                        // here, so the break after the first match loses nothing.
                        for (int k = 0; k < checksumEntries.size(); k++) {
                            if (checksumEntries.get(k).get("check_sum").equals(checksum)) {
                                HashMap<String, String> originalEntry = new HashMap<String, String>();
                                originalEntry.put("path", checksumEntries.get(k).get("path"));
                                originalEntry.put("check", "no");
                                duplicateEntries.add(originalEntry);
                                break;
                            }
                        }
                    } else {
                        checksums.add(checksum);
                        HashMap<String, String> entry = new HashMap<String, String>();
                        entry.put("check_sum", checksum);
                        entry.put("path", fileList.get(i).getAbsolutePath());
                        checksumEntries.add(entry);
                    }
                } catch (Exception e) {
                    // An unreadable file is logged and skipped, taking part neither as an original
                    // nor as a copy, and the loop continues.
                    e.printStackTrace();
                    Log.e("exception is", e.getMessage());
                }
            }
            return null;
        }

        @Override
        @SuppressLint("WrongConstant")
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            // A fresh adapter over the refilled list is attached after each scan, using half the
            // screen width.
            recyclerView.setAdapter(new VcfAdapter(VcfActivity.this, duplicateEntries, screenWidth / 2));
            // With nothing found, the empty message is shown in place of the list and the method
            // returns before the delete check.
            if (duplicateEntries.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                return;
            } else {
                emptyText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            // After a delete, the screen closes when the rescan still finds duplicates; when none
            // remain, the branch above leaves the empty message showing instead.
            if (deleteRequested) {
                finish();
                deleteRequested = false;
            }
        }
    }

    /**
     * Deletes the "yes" entries, which are the later copies, and then rescans so the list
     * matches the disk.
     */
    private class DeleteTask extends AsyncTask<Void, Void, Void> {

        private DeleteTask() {
            adapter = new VcfAdapter(VcfActivity.this, duplicateEntries, screenWidth);

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Deletes the file of each row marked "yes" and leaves every "no" row, the originals,
            // on disk; a path already gone is skipped by the exists check.
            int i = 0;
            while (i < duplicateEntries.size()) {
                try {
                    if (duplicateEntries.get(i).get("check").equals("yes")) {
                        File file = new File(duplicateEntries.get(i).get("path"));
                        if (file.exists()) file.delete();
                    }
                } catch (Exception e) {
                    // Any failure on one row is logged and the loop continues with the next row.
                    e.printStackTrace();
                    Log.e("exception", e.getMessage());
                }
                i++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Rescanning here, on the main thread after doInBackground has returned, makes sure
            // every delete has finished before the disk is read again.
            new VcfActivity.ScanTask().execute();
        }
    }
}
