/*
 * Shows one image file, whose path arrives in the intent extra "path", in a zoomable PhotoView,
 * loading it through Universal Image Loader.
 */
package com.app.greenapp.removeduplicatefiles.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.app.greenapp.removeduplicatefiles.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewActivity extends AppCompatActivity {

    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoview);

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(PhotoViewActivity.this));
        PhotoView image = findViewById(R.id.photo_view);
        image.setImageBitmap(imageLoader.loadImageSync("file://" + getIntent().getStringExtra("path")));
    }
}
