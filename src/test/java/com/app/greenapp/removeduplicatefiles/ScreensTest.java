/*
 * Runs the same behaviour checks against each of the eight file-kind screens, each on its own
 * temporary folder that Robolectric reports as external storage. A test writes files, starts the
 * screen, waits through Start.awaitScan for the scan to give the list a new adapter, then reads
 * rows, taps rows and buttons, or checks the empty-state message. Rows come from measuring and
 * laying out the list by hand, and delete confirmations are driven through the latest dialog
 * Robolectric recorded.
 */
package com.app.greenapp.removeduplicatefiles;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.app.greenapp.removeduplicatefiles.activity.ApkActivity;
import com.app.greenapp.removeduplicatefiles.activity.AudioActivity;
import com.app.greenapp.removeduplicatefiles.activity.DocumentActivity;
import com.app.greenapp.removeduplicatefiles.activity.ImageActivity;
import com.app.greenapp.removeduplicatefiles.activity.OthersActivity;
import com.app.greenapp.removeduplicatefiles.activity.PhotoViewActivity;
import com.app.greenapp.removeduplicatefiles.activity.VcfActivity;
import com.app.greenapp.removeduplicatefiles.activity.VideoActivity;
import com.app.greenapp.removeduplicatefiles.activity.ZipActivity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Columns are screen, file extension, expected MIME type of a row tap, and the next
        // screen's extension, wrapping round to jpg; the image screen's type is null because its
        // taps open PhotoViewActivity instead of a viewer app.
        return Arrays.asList(new Object[][]{
                {ImageActivity.class, "jpg", null, "mp4"},
                {VideoActivity.class, "mp4", "video/*", "mp3"},
                {AudioActivity.class, "mp3", "audio/*", "pdf"},
                {DocumentActivity.class, "pdf", "application/*", "apk"},
                {ApkActivity.class, "apk", "application/*", "vcf"},
                {VcfActivity.class, "vcf", "text/x-vcard", "zip"},
                {ZipActivity.class, "zip", "application/*", "dat"},
                {OthersActivity.class, "dat", "application/*", "jpg"}});
    }

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Class<? extends Activity> screen;
    private final String extension;
    private final String type;
    /** Another screen's kind, never listed on this one. */
    private final String otherKind;

    public ScreensTest(Class<? extends Activity> screen, String extension, String type, String otherKind) {
        this.screen = screen;
        this.extension = extension;
        this.type = type;
        this.otherKind = otherKind;
    }

    /**
     * Each task's work runs on the main thread, and FileProvider forgets the storage root that an
     * earlier test's folder gave it.
     */
    @Before
    public void pointStorageAndRunTasksInline() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // sCache is private and static, hence setAccessible and get(null); emptying it makes
        // FileProvider read its roots afresh against this test's folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void listsEachRepeatCheckedBesideItsFirstSeenCopy() throws Exception {
        // Three copies share content across three folder depths; the unique file and the two
        // copies of another kind must not appear.
        write("a." + extension, "same");
        write("sub/b." + extension, "same");
        write("sub/deeper/c." + extension, "same");
        write("unique." + extension, "unique");
        write("d." + otherKind, "same");
        write("e." + otherKind, "same");
        List<String> seen = found();
        // With the unique file removed, seen holds the three identical copies, seen.get(0) being
        // the one met first. For copies a, b, c in that order the expected rows are b:yes, a:no,
        // c:yes, a:no, so each repeat gets its own pair with the first copy.
        seen.remove(storage.getRoot() + "/unique." + extension);

        assertEquals(Arrays.asList(seen.get(1) + ":yes", seen.get(0) + ":no", seen.get(2) + ":yes", seen.get(0) + ":no"),
                shown(rows(start())));
    }

    @Test
    public void yesDeletesEveryCheckedCopyAndRescansCancelDeletesNothing() throws Exception {
        write("a." + extension, "same");
        write("b." + extension, "same");
        write("c." + extension, "same");
        List<String> seen = found();
        Activity activity = start();

        // All three files must survive Cancel.
        press(activity, R.id.btn_cancel);
        assertTrue(new File(seen.get(0)).exists() && new File(seen.get(1)).exists() && new File(seen.get(2)).exists());

        press(activity, R.id.btn_yes);
        assertTrue(new File(seen.get(0)).exists());
        // Only the checked repeats go; the first-seen copy survives, and with nothing left to
        // repeat the rescan shows the empty message while the screen stays open.
        assertFalse(new File(seen.get(1)).exists() || new File(seen.get(2)).exists());
        assertNoDuplicatesShown(activity);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void choosingRowsDecidesWhatIsDeletedAndTheScreenClosesWhileDuplicatesRemain() throws Exception {
        write("a." + extension, "same");
        write("b." + extension, "same");
        write("c." + extension, "same");
        List<String> seen = found();
        Activity activity = start();
        List<View> rows = rows(activity);

        // Each click flips a box: from b:yes, a:no, c:yes, a:no the first three rows become b:no,
        // a:yes, c:no, so only the first copy is checked and deleted.
        rows.get(0).findViewById(R.id.check_box).performClick();
        rows.get(1).findViewById(R.id.check_box).performClick();
        rows.get(2).findViewById(R.id.check_box).performClick();
        press(activity, R.id.btn_yes);

        assertFalse(new File(seen.get(0)).exists());
        assertTrue(new File(seen.get(1)).exists() && new File(seen.get(2)).exists());
        // b and c still repeat each other, yet the screen finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingARowOpensTheFileOrSaysThatNoAppCan() throws Exception {
        write("a." + extension, "same");
        write("b." + extension, "same");
        // Row 0 is the first repeat, so its path is the second file met.
        String path = found().get(1);
        Activity activity = start();

        rows(activity).get(0).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        // A null type marks the image screen, whose tap opens PhotoViewActivity in the app with
        // the path as an extra.
        if (type == null) {
            assertEquals(PhotoViewActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(path, started.getStringExtra("path"));
        } else {
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("content", started.getData().getScheme());
            // Reading through the content resolver proves the URI leads to the written file, not
            // just that it has the right scheme.
            assertEquals("same", IOUtils.toString(activity.getContentResolver().openInputStream(started.getData()), "UTF-8"));
            assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals(type, started.getType());

            // From here Robolectric throws ActivityNotFoundException for any intent that no
            // registered activity matches, so the second tap must fall back to the no_viewer
            // toast.
            shadowOf(activity.getApplication()).checkActivities(true);
            rows(activity).get(0).performClick();
            assertEquals(activity.getString(R.string.no_viewer), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void showsTheMessageWhenNoFileOfItsKindRepeats() throws Exception {
        // Two repeats of another kind and one file of this kind: nothing of this kind repeats.
        write("unique." + extension, "unique");
        write("d." + otherKind, "same");
        write("e." + otherKind, "same");

        assertNoDuplicatesShown(start());
    }

    @Test
    public void showsTheMessageWhenStorageIsNoFolder() throws Exception {
        // Storage points at a path that was never created.
        ShadowEnvironment.setExternalStorageDirectory(new File(storage.getRoot(), "missing").toPath());

        assertNoDuplicatesShown(start());
    }

    @Test
    public void backIconClosesTheScreen() throws Exception {
        Activity activity = start();

        activity.findViewById(R.id.back_icon).performClick();

        assertTrue(activity.isFinishing());
    }

    private void write(String name, String content) throws IOException {
        // commons-io creates missing parent folders, which the sub and sub/deeper names rely on.
        FileUtils.writeStringToFile(new File(storage.getRoot(), name), content, "UTF-8");
    }

    /** The files of this screen's kind in the order that a scan meets them. */
    private List<String> found() {
        List<String> paths = new ArrayList<>();
        // Recursive, matching names that end in a dot and the extension.
        for (File file : FileUtils.listFiles(storage.getRoot(), new String[]{extension}, true)) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    private Activity start() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // A null previous adapter makes awaitScan wait only until the first adapter is set.
        Start.awaitScan(activity, null);
        return activity;
    }

    /** Presses Delete, then the given button of the confirmation, and waits for any rescan. */
    private static void press(Activity activity, int button) throws InterruptedException {
        // Captured before the click so awaitScan can tell the rescan's adapter from the old one.
        RecyclerView.Adapter before = ((RecyclerView) activity.findViewById(R.id.grid_view)).getAdapter();
        activity.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Only Yes waits; if the adapter stayed the same, awaitScan would run until its 60-second
        // deadline.
        if (button == R.id.btn_yes) {
            Start.awaitScan(activity, before);
        }
    }

    /** The list's rows, laid out on a screen tall enough for all of them. */
    private static List<View> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.grid_view);
        // RecyclerView creates child views only during layout, and rows falling below the 4000
        // pixel height would not be created and would be missing from the result.
        list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> shown(List<View> rows) {
        List<String> shown = new ArrayList<>();
        for (View row : rows) {
            // Renders each row as path:yes or path:no, the form the expected lists use.
            shown.add(((TextView) row.findViewById(R.id.txt_path)).getText()
                    + (((CheckBox) row.findViewById(R.id.check_box)).isChecked() ? ":yes" : ":no"));
        }
        return shown;
    }

    private static void assertNoDuplicatesShown(Activity activity) {
        // The empty state is the txt_no message visible and the list gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_no).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.grid_view).getVisibility());
    }
}
