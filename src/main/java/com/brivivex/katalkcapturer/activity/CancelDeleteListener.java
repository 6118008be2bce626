package com.brivivex.katalkcapturer.activity;

import android.content.DialogInterface;

/**
 * The "Cancel" button of the delete-keyword dialog: closes it and keeps the keyword.
 */
class CancelDeleteListener implements DialogInterface.OnClickListener {
    CancelDeleteListener(KeywordManagementActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
