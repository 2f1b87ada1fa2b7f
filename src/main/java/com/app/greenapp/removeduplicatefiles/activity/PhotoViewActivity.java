package com.app.greenapp.removeduplicatefiles.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.app.greenapp.removeduplicatefiles.R;

import imaging.BitmapLoader;
import imaging.BitmapLoaderConfig;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewActivity extends AppCompatActivity {

    /**
     * A shared loader instance, initialised here with default settings before use.
     */
    private BitmapLoader photoViewer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoview);

        photoViewer = BitmapLoader.getInstance();
        photoViewer.init(BitmapLoaderConfig.createDefault(PhotoViewActivity.this));
        PhotoView image = (PhotoView) findViewById(R.id.photo_view);
        image.setImageBitmap(photoViewer.loadBitmap("file://" + getIntent().getStringExtra("path")));
    }
}
