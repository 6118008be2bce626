/*
 * Confirms a keyword deletion: it asks the activity to delete the keyword and removes it from the
 * shown list only when that succeeds, otherwise it shows the failure toast.
 */
package com.brivivex.katalkcapturer.activity;

import android.content.DialogInterface;

import com.brivivex.katalkcapturer.R;

/**
 * The "Ok" button of the delete-keyword dialog: removes the keyword from keyword_list and the list.
 */
class DeleteKeywordListener implements DialogInterface.OnClickListener {
    private final KeywordManagementActivity activity;
    private final String keyword;

    DeleteKeywordListener(KeywordManagementActivity activity, String keyword) {
        this.activity = activity;
        this.keyword = keyword;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The adapter changes only after storage reports success, so the list never drops a
        // keyword that is still stored.
        if (activity.deleteKeyword(keyword)) {
            activity.keywordAdapter.remove(keyword);
        } else {
            activity.showToast(activity.getString(R.string.keyword_delete_failed));
        }
    }
}
