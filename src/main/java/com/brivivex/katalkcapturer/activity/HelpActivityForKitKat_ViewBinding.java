/*
 * Finds the help screen's view pager, FAQ button, next and previous image buttons and three square
 * views in the source view, and writes them into the activity's fields. Each lookup fails at once
 * if its id is absent or, for the typed lookups, if the view has the wrong class. unbind does
 * nothing, so the fields keep their views.
 */
package com.brivivex.katalkcapturer.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.brivivex.katalkcapturer.R;

import butterknife.internal.Utils;

public class HelpActivityForKitKat_ViewBinding implements Unbinder {
  public HelpActivityForKitKat_ViewBinding(HelpActivityForKitKat target, View source) {
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", ViewPager.class);
    target.mFAQButton = Utils.findRequiredViewAsType(source, R.id.faqButton, "field 'mFAQButton'", Button.class);
    target.mNextButton = Utils.findRequiredViewAsType(source, R.id.nextButton, "field 'mNextButton'", ImageButton.class);
    target.mPrevButton = Utils.findRequiredViewAsType(source, R.id.prevButton, "field 'mPrevButton'", ImageButton.class);
    // The squares are bound as plain View, so no type check is made on them.
    target.mFirstSqure = Utils.findRequiredView(source, R.id.square_first, "field 'mFirstSqure'");
    target.mSecondSqure = Utils.findRequiredView(source, R.id.square_second, "field 'mSecondSqure'");
    target.mThirdSqure = Utils.findRequiredView(source, R.id.square_third, "field 'mThirdSqure'");
  }

  @Override
  public void unbind() {
  }
}
