/*
 * Runs one screen on a real folder through Robolectric: the storage and screen system properties
 * choose the folder and the activity class name, and the outcome of the scan is printed, either
 * the empty message or one line per row with [x] for a checked box. awaitScan is shared with
 * ScreensTest, which calls it after starting a screen and after confirming a deletion.
 */
package com.app.greenapp.removeduplicatefiles;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts one screen on a folder of files, with Robolectric as its host, and prints what it shows:
 * mvn -q test -Dtest=Start -Dscreen=VcfActivity -Dstorage=/some/folder
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // A missing storage property makes Paths.get fail with NullPointerException; an unknown
        // screen name fails in Class.forName.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
        Activity screen = Robolectric.buildActivity(Class.forName(
                "com.app.greenapp.removeduplicatefiles.activity." + System.getProperty("screen")).asSubclass(Activity.class))
                .setup().get();
        awaitScan(screen, null);
        TextView empty = screen.findViewById(R.id.txt_no);
        if (empty.getVisibility() == View.VISIBLE) {
            System.out.println(empty.getText());
            return;
        }
        RecyclerView list = screen.findViewById(R.id.grid_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Rows are created and bound straight through the adapter, so every item prints no matter
        // how many would fit on a screen.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            boolean checked = ((CheckBox) row.itemView.findViewById(R.id.check_box)).isChecked();
            System.out.println((checked ? "[x] " : "[ ] ") + ((TextView) row.itemView.findViewById(R.id.txt_path)).getText());
        }
    }

    /**
     * Idles the main looper until a scan, which takes the adapter away and ends by setting a new
     * one, is over.
     */
    static void awaitScan(Activity screen, RecyclerView.Adapter previous) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.grid_view);
        // The loop returns quietly after 60 seconds, leaving the screen as it is.
        long deadline = System.currentTimeMillis() + 60000;
        while ((list.getAdapter() == previous || list.getAdapter() == null) && System.currentTimeMillis() < deadline) {
            // idle() runs the tasks queued on the main looper; the short sleep lets work from
            // other threads post more before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
