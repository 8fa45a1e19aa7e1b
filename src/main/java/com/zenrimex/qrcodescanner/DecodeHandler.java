package com.zenrimex.qrcodescanner;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the activity when the camera error dialog is confirmed or cancelled.
 */
final class DecodeHandler implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private final Activity activityToFinish;

    DecodeHandler(Activity activityToFinish) {
        this.activityToFinish = activityToFinish;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activityToFinish.finish();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activityToFinish.finish();
    }
}
