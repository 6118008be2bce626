/*
 * A LinearLayoutManager with only the context constructor and no behaviour of its own.
 */
package com.brivivex.katalkcapturer.ui;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The room list's layout manager.
 */
public class LinearLayoutManagerWrapper extends LinearLayoutManager {
    public LinearLayoutManagerWrapper(Context context) {
        super(context);
    }
}
