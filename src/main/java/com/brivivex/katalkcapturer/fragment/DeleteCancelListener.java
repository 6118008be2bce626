package com.brivivex.katalkcapturer.fragment;

import android.content.DialogInterface;

/**
 * The delete dialog's negative button: closes the dialog and keeps the message.
 */
class DeleteCancelListener implements DialogInterface.OnClickListener {
    DeleteCancelListener(DetailImageFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
