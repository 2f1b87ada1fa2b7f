package adapter;

import android.content.Context;

import app.adapter.OtherAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * Document rows open as application/*, as OtherAdapter's do.
 */
public class DocumentAdapter extends OtherAdapter {

    public DocumentAdapter(Context context, List<HashMap<String, String>> items, int size) {
        // No override of its own, so every row behaves as OtherAdapter's do.
        super(context, items, size);
    }
}
