package com.brivivex.katalkcapturer.activity;

import android.content.DialogInterface;

/**
 * The "Cancel" button of the add-keyword dialog: closes it without adding anything.
 */
class CancelAddListener implements DialogInterface.OnClickListener {
    CancelAddListener(KeywordManagementActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
