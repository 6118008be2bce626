/*
 * Shows a dimmed dialog whose layout holds a caller-supplied ad view in a frame. It also has a
 * quit button wired to the caller's listener and a review button that opens this app's Play Store
 * page. setAdView only attaches the ad after onCreate has inflated the layout.
 */
package com.brivivex.katalkcapturer.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.brivivex.katalkcapturer.R;

public class AdDialog extends Dialog {
    private View.OnClickListener mQuitBtnClickListener;
    private RelativeLayout mAdFrame;

    public AdDialog(@NonNull Context context, View.OnClickListener quitBtnClickListener) {
        super(context);
        this.mQuitBtnClickListener = quitBtnClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh LayoutParams replaces all of the window's attributes; a dimAmount of 0.8 darkens
        // what lies behind the dialog to 80%.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.8f;
        getWindow().setAttributes(layoutParams);

        setContentView(R.layout.dialog_close_ad);
        mAdFrame = findViewById(R.id.dialog_ad_frame_ad);
        findViewById(R.id.dialog_ad_btn_quit).setOnClickListener(mQuitBtnClickListener);
        findViewById(R.id.dialog_ad_btn_review).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlaystore();
            }
        });
    }

    /**
     * Before onCreate, mAdFrame is null and the view is silently dropped. adView must not already
     * have a parent, or addView throws.
     */
    public void setAdView(RelativeLayout adView) {
        if (mAdFrame != null) {
            adView.requestLayout();
            mAdFrame.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void openPlaystore() {
        Intent playstoreIntent = new Intent(Intent.ACTION_VIEW);
        // The market: scheme needs an installed app that handles it; without one, startActivity
        // throws ActivityNotFoundException.
        playstoreIntent.setData(Uri.parse( "market://details?id=" + getContext().getPackageName()));
        getContext().startActivity(playstoreIntent);
    }
}
