/*
 * Checks that PhotoViewActivity, started with a picture's absolute path in the "path" extra, shows
 * that picture at its own size in its PhotoView.
 */
package com.app.greenapp.removeduplicatefiles;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.app.greenapp.removeduplicatefiles.activity.PhotoViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewActivityTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void showsThePictureAtItsPath() throws Exception {
        File picture = new File(storage.getRoot(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Width and height differ, so a decode that swapped or rescaled them would fail the
            // two assertions below.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // setup() drives the activity through create, start and resume, so the picture is in place
        // once it returns.
        PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent().putExtra("path", picture.getAbsolutePath())).setup().get();

        // The casts hold only while the view's drawable is a BitmapDrawable.
        Bitmap shown = ((BitmapDrawable) ((PhotoView) activity.findViewById(R.id.photo_view)).getDrawable()).getBitmap();
        assertEquals(7, shown.getWidth());
        assertEquals(5, shown.getHeight());
    }
}
