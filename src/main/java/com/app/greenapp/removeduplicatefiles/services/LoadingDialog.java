package com.app.greenapp.removeduplicatefiles.services;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * The spinner shown while a screen scans storage. The user cannot cancel it; the scan dismisses it.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
        // Without this, Back or a tap outside would close the spinner mid-scan.
        setCancelable(false);
    }
}
