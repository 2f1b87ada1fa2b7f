/*
 * Finds zip archives on external storage whose contents are byte-identical and lets the user
 * delete the extra copies. onCreate shows the ad progress view for up to 5 seconds, sets up a
 * Facebook interstitial and an AdMob interstitial, starts loading both, and runs ScanTask.
 * ScanTask hashes each zip with MD5 and fills displayList with "yes" rows for repeats and "no"
 * rows for the first copy. The delete button opens a confirmation dialog and shows the AdMob ad if
 * it is loaded. Confirming runs DeleteTask, which removes the "yes" files and then starts ScanTask
 * again on the same shared lists.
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

import app.adapter.ZipAdapter;

import com.app.greenapp.removeduplicatefiles.R;
import com.app.greenapp.removeduplicatefiles.services.LoadingDialog;
import com.facebook.ads.AdError;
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

public class ZipActivity extends AppCompatActivity {

    Button btnDelete;
    private Context context;
    private ImageView backIcon;
    /**
     * Distinct hashes seen in the current scan, in the order found; a file whose hash is already
     * here is treated as a copy.
     */
    private List<String> checksums = new ArrayList<>();
    /**
     * One map per distinct hash, with keys "check_sum" and "path", so a later copy can find the
     * path of the first file with the same hash.
     */
    private List<HashMap<String, String>> originals = new ArrayList<>();
    /**
     * Rows shown by the adapter, each with "path" and "check" keys; only "yes" rows are deleted by
     * DeleteTask. Every adapter gets this same list object.
     */
    private List<HashMap<String, String>> displayList = new ArrayList<>();
    private RecyclerView recyclerView;
    private TextView emptyText;
    ZipAdapter adapter;
    /**
     * Full display width in pixels, read in onCreate; the adapter attached after each scan gets
     * half of it.
     */
    private int screenWidth = 0;
    private LoadingDialog loadingDialog;
    /**
     * Facebook and AdMob both name their class InterstitialAd, so both fields use fully qualified
     * types.
     */
    private com.facebook.ads.InterstitialAd fbInterstitialAd;
    private com.google.android.gms.ads.InterstitialAd adMobInterstitial;
    /**
     * Progress view from the activity layout. It is shown from onCreate for up to 5 seconds and
     * hidden earlier when the Facebook ad arrives, or 2 seconds after that ad fails.
     */
    private RelativeLayout adProgress;
    private DisplayMetrics metrics;



    // Hex string of the MD5 digest of the file's contents.
    public static String fileChecksum(String filepath)
            throws IOException, NoSuchAlgorithmException {
        String returnVal = "";
        byte[] b = md5Digest(filepath);
        for (int i = 0; i < b.length; i++) {
            // Each byte becomes exactly two hex digits: 0xff gives 255 + 256 = 511, then "1ff",
            // then "ff". The 16 digest bytes give 32 characters.
            returnVal += Integer.toString(
                    (b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal;
    }

    /**
     * Reads the whole file in 1024-byte chunks and returns the 16-byte MD5 digest. The stream is
     * closed also when a read throws.
     */
    public static byte[] md5Digest(String filepath) throws IOException,
            NoSuchAlgorithmException {
        try (InputStream fis = new FileInputStream(filepath)) {
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead;

            // The loop runs until read() returns -1 at end of stream, and only positive counts are
            // fed to the digest.
            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);

            return complete.digest();
        }
    }

    /**
     * Returns an empty list when the path is not a directory, so ScanTask finds no duplicates.
     */
    private static List<File> findZipFiles(String path) {

        // Only the "zip" extension is matched, in every subdirectory because the recursive flag is
        // true.
        String[] extensions = new String[]{"zip"};

        File dir = new File(path);
        if (dir.isDirectory()) {
            // The Collection returned by listFiles has to be a List at run time for this cast to
            // succeed.
            return (List<File>) FileUtils.listFiles(dir, extensions, true);
        }
        return new ArrayList<>();
    }

    /**
     * The error callback hides the progress view after 2 seconds. On load, the ad is shown only if
     * isAdLoaded() is true. adProgress is assigned in onCreate before this method is called.
     */
    private void setUpFbInterstitial() {
        // The placement comes from the fb_int string resource.
        fbInterstitialAd =
                new com.facebook.ads.InterstitialAd(this, getString(R.string.fb_int));
        fbInterstitialAd.setAdListener(new InterstitialAdListener() {



            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // The ad is shown as soon as it loads. Loading starts in onCreate, so this can
                // happen while the user is still looking at the list.
                if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded()) {
                    adProgress.setVisibility(View.GONE);

                    fbInterstitialAd.show();
                }
            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onError(com.facebook.ads.Ad ad, AdError adError) {
                Log.e("hr", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adProgress.setVisibility(View.GONE);

                    }
                }, 2000);
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {

            }
        });
        // Loading starts right away, and the listener above receives the result later.
        fbInterstitialAd.loadAd();
    }

    /**
     * Only creates the ad object and registers its listener. The listener's onAdClosed() callback
     * requests a new ad, so loading starts again once the ad is closed.
     */
    public void setUpAdMobInterstitial() {
        adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        // The ad unit ID comes from the admob_interstitial resource and is set here, before any
        // loadAd call.
        adMobInterstitial.setAdUnitId(getResources().getString(R.string.admob_interstitial));
        adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Requesting a new ad after this one closes lets a later delete click show an ad
                // again.
                loadAdMobRequest();

            }

            @Override
            public void onAdFailedToLoad(int i) {
                // i is the AdMob error code for the failed load.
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

    public void loadAdMobRequest() {
        // Does nothing until setUpAdMobInterstitial has created the ad.
        if (adMobInterstitial != null) {
            adMobInterstitial.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        }
    }

    /**
     * Shows the ad only when isLoaded() is true; otherwise the call does nothing.
     */
    public void showAdMobInterstitial() {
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
        setContentView(R.layout.activity_zip);
        adProgress=findViewById(R.id.ll_Ad_Progress);
        adProgress.setVisibility(View.VISIBLE);
        // Hides the progress view after 5 seconds, even if no ad has arrived.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adProgress.setVisibility(View.GONE);

            }
        },5000);
        setUpFbInterstitial();
        // setUpAdMobInterstitial must run before loadAdMobRequest, which otherwise finds
        // adMobInterstitial null and loads nothing.
        setUpAdMobInterstitial();
        loadAdMobRequest();
        context=this;
        backIcon = findViewById(R.id.back_icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnDelete = findViewById(R.id.btn_delete);
        loadingDialog = new LoadingDialog(this);
        emptyText = findViewById(R.id.txt_no);
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
        recyclerView = findViewById(R.id.grid_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        // This adapter stays in the field; recyclerView gets the one built in
        // ScanTask.onPostExecute.
        adapter = new ZipAdapter(ZipActivity.this, displayList, screenWidth);

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog=new Dialog(ZipActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.dialog_box);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                TextView title=dialog.findViewById(R.id.txt_title);
                TextView txtMsg=dialog.findViewById(R.id.txt_msg);
                LinearLayout no=dialog.findViewById(R.id.btn_cancel);
                LinearLayout yes=dialog.findViewById(R.id.btn_yes);


                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Set before the task starts, so the ScanTask that follows the deletion
                        // sees it as true.
                        deleteRequested=true;
                        new DeleteTask().execute();
                        // The dialog closes at once while the deletion continues in the
                        // background.
                        dialog.dismiss();
                    }
                });
                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Runs right after the dialog is shown; if the AdMob ad has not finished loading,
                // nothing else happens.
                showAdMobInterstitial();
            }
        });

            // The first scan starts when the activity is created.
            new ScanTask().execute();

    }

    /**
     * onPreExecute and onPostExecute run on the main thread, and doInBackground runs on a worker
     * thread that hashes every zip file.
     */
    private class ScanTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
            // The scan refills the shown list off the main thread, so no adapter reads it meanwhile.
            recyclerView.setAdapter(null);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Clearing all three lists lets a rescan start from nothing, so hashes of files
            // deleted earlier cannot mark new files as copies.
            displayList.clear();
            originals.clear();
            checksums.clear();
            // The search starts at the root of external storage.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            List<File> list = findZipFiles(path);
            for (int i = 0; i < list.size(); i++) {
                // A file whose hashing throws is logged in the catch below and left out of every
                // list.
                String checksum = null;
                try {
                    checksum = fileChecksum(list.get(i).getAbsolutePath());

                    // Example: with X found before Y and both having the same hash, X goes into
                    // originals, and Y then adds the rows [Y yes, X no] in that order.
                    if (checksums.contains(checksum)) {
                        // The later copy is marked "yes" for deletion; the first copy found is listed as "no".
                        HashMap<String, String> entry = new HashMap<>();
                        entry.put("path", list.get(i).getAbsolutePath());
                        entry.put("check", "yes");
                        displayList.add(entry);

                        // Each repeat adds a new "no" entry for the first copy, so a file with
                        // three copies appears as "no" twice, once for each later duplicate.
                        for (int j = 0; j < originals.size(); j++) {
                            if (originals.get(j).get("check_sum").equals(checksum)) {
                                HashMap<String, String> originalEntry = new HashMap<>();
                                originalEntry.put("path", originals.get(j).get("path"));
                                originalEntry.put("check", "no");
                                displayList.add(originalEntry);
                                break;
                            }
                        }
                    } else {
                        // The first file with a given hash adds no row, so files without a copy
                        // are never shown.
                        checksums.add(checksum);
                        HashMap<String, String> entry = new HashMap<>();
                        entry.put("check_sum", checksum);
                        entry.put("path", list.get(i).getAbsolutePath());
                        originals.add(entry);
                    }

                } catch (Exception e) {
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
            loadingDialog.dismiss();
            // A fresh adapter with half the screen width is attached after every scan.
            recyclerView.setAdapter(new ZipAdapter(ZipActivity.this, displayList, screenWidth / 2));
            if (displayList.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // Only a non-empty rescan after deletion reaches this branch and finishes the
                // activity. An empty rescan shows emptyText and leaves deleteRequested true.
                if(deleteRequested){
                    finish();
                    deleteRequested=false;

                }
            }
        }
    }
    /**
     * Set by the dialog's confirm button and read, then reset, in ScanTask.onPostExecute.
     */
    public boolean deleteRequested=false;
    /**
     * Deletes the "yes" files on a worker thread, then rescans so displayList reflects what is
     * left.
     */
    private class DeleteTask extends AsyncTask<Void, Void, Void> {

        private DeleteTask() {
            // Runs when the confirm handler creates the task; it replaces the adapter field but
            // leaves recyclerView's adapter unchanged.
            adapter = new ZipAdapter(ZipActivity.this, displayList, screenWidth);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int i = 0;
            // Only entries marked "yes" are deleted. An entry that throws is logged and skipped.
            while (i < displayList.size()) {
                try {
                    if (displayList.get(i).get("check").equals("yes")) {
                        File file = new File(displayList.get(i).get("path"));
                        // "no" rows are never touched, so the first copy of each file stays. The
                        // exists check skips paths that are already removed.
                        if (file.exists()) {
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
            // The rescan begins only after every deletion above has run.
            new ScanTask().execute();
           
        }
    }

}
