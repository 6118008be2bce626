package com.brivivex.katalkcapturer.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.brivivex.katalkcapturer.R;

import o2.c_2;

/**
 * Fills the help screen's pager, button and square fields from the given root view. unbind is
 * empty, so the fields keep their views after unbinding.
 */
public class HelpActivityForKitKat_ViewBinding implements Unbinder {
  public HelpActivityForKitKat_ViewBinding(HelpActivityForKitKat target, View source) {
    target.mViewPager = c_2.c(source, R.id.viewPager, "field 'mViewPager'", ViewPager.class);
    target.mFAQButton = c_2.c(source, R.id.faqButton, "field 'mFAQButton'", Button.class);
    target.mNextButton = c_2.c(source, R.id.nextButton, "field 'mNextButton'", ImageButton.class);
    target.mPrevButton = c_2.c(source, R.id.prevButton, "field 'mPrevButton'", ImageButton.class);
    target.mFirstSqure = c_2.b(source, R.id.square_first, "field 'mFirstSqure'");
    target.mSecondSqure = c_2.b(source, R.id.square_second, "field 'mSecondSqure'");
    target.mThirdSqure = c_2.b(source, R.id.square_third, "field 'mThirdSqure'");
  }

  @Override
  public void unbind() {
  }
}
