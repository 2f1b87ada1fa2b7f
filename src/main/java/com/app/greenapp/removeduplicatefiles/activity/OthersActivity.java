/*
 * Finds files with one of six extensions anywhere under external storage, groups identical ones by
 * MD5 checksum, lists each later copy with the first-seen file it matches, and deletes the later
 * copies after the user confirms. ScanTask walks the storage tree in the background and fills the
 * shared duplicateEntries list, which a RecyclerView adapter shows once the scan ends. DeleteTask
 * removes each row marked "yes" from disk and then starts a fresh ScanTask, so the list is rebuilt
 * from the disk rather than edited in place. Facebook and AdMob interstitials load when the screen
 * opens, behind a progress overlay that onCreate hides after five seconds.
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

import app.adapter.OtherAdapter;

import com.app.greenapp.removeduplicatefiles.R;
import com.app.greenapp.removeduplicatefiles.services.LoadingDialog;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;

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

public class OthersActivity extends AppCompatActivity {

    Button deleteButton;
    OtherAdapter adapter;
    private Context context;
    private RecyclerView recyclerView;
    /**
     * One checksum per distinct file content, in the order first seen; it is filled and cleared
     * together with checksumEntries, index for index, and serves as the has-it-been-seen test.
     */
    private List<String> checksums = new ArrayList<String>();
    /**
     * Rows holding "check_sum" and "path" for the first file seen with each checksum; ScanTask
     * looks up the original's path here when a later match turns up.
     */
    private List<HashMap<String, String>> checksumEntries = new ArrayList<HashMap<String, String>>();
    /**
     * Rows shown by the list and read by DeleteTask; each holds "path" and "check", where "yes"
     * marks a later copy to delete and "no" the original it matches.
     */
    private List<HashMap<String, String>> duplicateEntries = new ArrayList<HashMap<String, String>>();
    private DisplayMetrics metrics;
    /**
     * Full display width in pixels, set in onCreate; the adapter attached after a scan receives
     * half of it.
     */
    private int screenWidth = 0;
    private ImageView backIcon;
    private LoadingDialog loadingDialog;
    private TextView emptyText;
    /**
     * Set by the confirm button so that the rescan started by DeleteTask knows it follows a
     * delete; read in ScanTask.onPostExecute.
     */
    private boolean deleteRequested = false;

    /**
     * Turns the file's MD5 digest into lowercase hex, two characters per byte and 32 in all.
     * Adding 0x100 forces a three-digit hex value whose leading 1 is dropped by substring(1),
     * which keeps the zero padding: byte 0x0A gives 10 + 256 = 266, "10a", then "0a"; byte -1
     * gives 255 + 256 = 511, "1ff", then "ff".
     */
    public static String md5Hex(String filePath) throws IOException, NoSuchAlgorithmException {
        String result = "";

        for (byte b : fileDigest(filePath))
            result += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
        return result;
    }

    /**
     * Streams the file through MD5 in 1 KB reads, so memory use stays fixed whatever the file
     * size. read returns -1 at end of stream, which ends the loop, and only positive counts reach
     * the digest; an empty file yields the digest of no input. The try-with-resources block closes
     * the stream on return and on any exception, and a missing or unreadable file throws
     * IOException to the caller.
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
     * Recursively collects files under the directory whose extension is in the list. Returns an
     * empty list when the path is not a directory.
     */
    private static List<File> listMatchingFiles(String directory) {
        // Extensions are given without a leading dot, as FileUtils.listFiles expects.
        String[] extensions = new String[]{"js", "css", "dat", "nomedia", "cache", "emptyshow"};
        List<File> files = new ArrayList<File>();
        File dir = new File(directory);
        if (dir.isDirectory()) {
            // The true argument makes the search descend into every subdirectory.
            files = (List<File>) FileUtils.listFiles(dir, extensions, true);
        }
        return files;
    }

    private InterstitialAd fbInterstitial;
    private com.google.android.gms.ads.InterstitialAd adMobInterstitial;
    /**
     * Full-screen overlay covering the screen while the interstitials load; onCreate hides it
     * after five seconds, and the Facebook callbacks may hide it sooner.
     */
    private RelativeLayout adProgress;

    /**
     * Creates the Facebook interstitial and starts loading it. The ad is shown as soon as it has
     * loaded, and the progress overlay is hidden at the same moment; the isAdLoaded check keeps an
     * ad that is not ready from being shown.
     */
    private void initFbAd() {
        fbInterstitial = new InterstitialAd(this, getString(R.string.fb_int));
        fbInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError error) {
                // On a load failure no ad is shown, and the overlay is hidden 2000 ms later
                // through a Handler.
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

    /**
     * Only creates the AdMob interstitial and its listener; requestAdMob must follow before
     * showAdMob has anything to show.
     */
    public void initAdMob() {
        adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        adMobInterstitial.setAdUnitId(getResources().getString(R.string.admob_interstitial));
        adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Loads the next ad as soon as one is closed, so a later showAdMob call finds one
                // ready.
                requestAdMob();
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
     * Does nothing until initAdMob has run, because the interstitial is still null before that.
     */
    public void requestAdMob() {
        if (adMobInterstitial != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adMobInterstitial.loadAd(adRequest);
        }
    }
    /**
     * Shows the ad only if one has finished loading; otherwise the call has no effect and nothing
     * is queued for later.
     */
    public void showAdMob() {
        if (adMobInterstitial != null && adMobInterstitial.isLoaded()) {
            adMobInterstitial.show();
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
        setContentView(R.layout.activity_others);
        adProgress = findViewById(R.id.ll_Ad_Progress);
        adProgress.setVisibility(View.VISIBLE);
        // The overlay is hidden after 5000 ms whether or not an ad has appeared.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adProgress.setVisibility(View.GONE);
            }
        }, 5000);
        initFbAd();
        // initAdMob must run before requestAdMob, which does nothing while the interstitial is
        // null.
        initAdMob();
        requestAdMob();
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
        // Reads the display width in pixels; the adapter attached after each scan gets half of it.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        // With one column, the GridLayoutManager lays the rows out as a single vertical list.
        int spanCount = 1;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
        recyclerView = findViewById(R.id.grid_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new OtherAdapter(this, duplicateEntries, screenWidth);

        // Asks for confirmation before deleting; only the yes button starts DeleteTask.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(OthersActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.dialog_box);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                TextView title = dialog.findViewById(R.id.txt_title);
                TextView msg = dialog.findViewById(R.id.txt_msg);

                LinearLayout yesBtn = dialog.findViewById(R.id.btn_yes);

                LinearLayout noBtn = dialog.findViewById(R.id.btn_cancel);

                yesBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Set before the task starts so that the rescan DeleteTask triggers sees
                        // it.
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
                // If an AdMob interstitial has loaded, it is shown right after the dialog opens.
                showAdMob();

            }
        });

        // The first scan runs as soon as the screen is built; DeleteTask starts each later one.
        new OthersActivity.ScanTask().execute();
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
            // All three lists are cleared first because a rescan after a delete reuses the same
            // list objects.
            duplicateEntries.clear();
            checksumEntries.clear();
            checksums.clear();
            // Hashes every matching file under the external storage root, found recursively by
            // listMatchingFiles.
            List<File> fileList = listMatchingFiles(Environment.getExternalStorageDirectory().getAbsolutePath());
            for (int i = 0; i < fileList.size(); i++) {
                try {

                    String checksum = md5Hex(fileList.get(i).getAbsolutePath());
                    // The first file seen with a checksum is recorded as the original. Each later
                    // match adds itself with "yes" and then the first-seen file with "no". With
                    // three identical files A, B, C, the list becomes B/yes, A/no, C/yes, A/no.
                    // Only "yes" rows are deleted later, so B and C are removed and A remains.
                    if (checksums.contains(checksum)) {
                        HashMap<String, String> entry = new HashMap<String, String>();
                        entry.put("path", fileList.get(i).getAbsolutePath());
                        entry.put("check", "yes");
                        duplicateEntries.add(entry);
                        // Finds the original's row by checksum. The break stops at the first
                        // match, and each checksum has only one row, since rows are added only for
                        // checksums not yet seen.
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
                    // A file that cannot be read or hashed is logged and skipped, so it is neither
                    // an original nor a copy, and the loop goes on with the next file.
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
            // A new adapter over the refilled list is attached after each scan, with half the
            // screen width.
            recyclerView.setAdapter(new OtherAdapter(OthersActivity.this, duplicateEntries, screenWidth / 2));
            // With no duplicates, the empty message replaces the list and the method returns
            // before the delete check.
            if (duplicateEntries.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                return;
            } else {
                emptyText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            // After a delete, the screen is closed when the rescan still finds duplicates; when
            // none remain, the branch above shows the empty message instead.
            if (deleteRequested) {
                finish();
                deleteRequested = false;
            }
        }
    }

    /**
     * Deletes every file marked "yes", meaning the later copies, and then rescans so the list
     * reflects what is left on disk.
     */
    private class DeleteTask extends AsyncTask<Void, Void, Void> {

        private DeleteTask() {
            adapter = new OtherAdapter(OthersActivity.this, duplicateEntries, screenWidth);

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Walks the list by index and deletes only rows marked "yes"; rows marked "no" are
            // originals and stay on disk.
            int i = 0;
            while (i < duplicateEntries.size()) {
                try {
                    if (duplicateEntries.get(i).get("check").equals("yes")) {
                        // The result of delete is not checked, so a file that stays on disk just
                        // shows up again in the rescan.
                        File file = new File(duplicateEntries.get(i).get("path"));
                        // The existence check covers a path checked in two rows, such as A in the
                        // example above, which is already gone by its second row.
                        if (file.exists()) file.delete();
                    }
                } catch (Exception e) {
                    // A failure on one row is logged and the loop moves on, so one bad path does
                    // not stop the others.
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
            // The rescan starts only after every delete has finished, because onPostExecute runs
            // on the main thread once doInBackground returns.
            new OthersActivity.ScanTask().execute();
        }
    }
}
