package com.brivivex.katalkcapturer.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import com.brivivex.katalkcapturer.R;

/**
 * The "Ok" button of the add-keyword dialog: stores the typed keyword and shows it in the list.
 */
class AddKeywordListener implements DialogInterface.OnClickListener {
    private final KeywordManagementActivity activity;
    private final EditText keywordField;

    AddKeywordListener(KeywordManagementActivity activity, EditText keywordField) {
        this.activity = activity;
        this.keywordField = keywordField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String keyword = keywordField.getText().toString();
        if (activity.insertKeyword(keyword)) {
            activity.keywordAdapter.add(keyword);
        } else {
            activity.showToast(activity.getString(R.string.keyword_add_failed));
        }
    }
}
