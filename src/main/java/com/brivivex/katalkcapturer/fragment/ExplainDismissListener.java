package com.brivivex.katalkcapturer.fragment;

import android.content.DialogInterface;

/**
 * The delete dialog's positive button: deletes the message of the given page and tells the host
 * which page went.
 */
class ExplainDismissListener implements DialogInterface.OnClickListener {
    private final DetailImageFragment fragment;
    private final int index;

    ExplainDismissListener(DetailImageFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (fragment.deleteMessageAt(index)) {
            fragment.listener.onImageDeleted(index);
        }
    }
}
