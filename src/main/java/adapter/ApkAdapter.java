package adapter;

import android.content.Context;

import app.adapter.OtherAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * APK rows open as application/*, as OtherAdapter's do.
 */
public class ApkAdapter extends OtherAdapter {

    public ApkAdapter(Context context, List<HashMap<String, String>> items, int size) {
        // Adds nothing of its own; every behaviour comes from OtherAdapter.
        super(context, items, size);
    }
}
