package com.brivivex.katalkcapturer.fragment;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.ui.TouchViewPager;

/**
 * Binds the pager and both frames. Each id is required, so a layout lacking one fails at bind
 * time.
 */
public class DetailImageFragment_ViewBinding implements Unbinder {
  private DetailImageFragment target;

  @UiThread
  public DetailImageFragment_ViewBinding(DetailImageFragment target, View source) {
    this.target = target;

    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", TouchViewPager.class);
    target.mHeaderFrame = Utils.findRequiredViewAsType(source, R.id.head, "field 'mHeaderFrame'", RelativeLayout.class);
    target.mMainFrame = Utils.findRequiredViewAsType(source, R.id.main_frame, "field 'mMainFrame'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DetailImageFragment target = this.target;
    // Only one unbind is allowed; a repeat throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
    target.mHeaderFrame = null;
    target.mMainFrame = null;
  }
}
