package com.brivivex.katalkcapturer.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.google.android.ads.nativetemplates.TemplateView;
import com.brivivex.katalkcapturer.R;

import o2.b_2;
import o2.c_2;

/**
 * Fills the search screen's fields and routes the back and search button taps to the activity's
 * methods.
 */
public class SearchActivity_ViewBinding implements Unbinder {
  private View backButtonView;

  private View searchButtonView;

  public SearchActivity_ViewBinding(SearchActivity target, View source) {
    target.mNativeAdView = c_2.c(source, R.id.search_template_view, "field 'mNativeAdView'", TemplateView.class);
    target.mResultView = c_2.c(source, R.id.result_view, "field 'mResultView'", RecyclerView.class);
    target.mSearchView = c_2.c(source, R.id.search_view, "field 'mSearchView'", EditText.class);
    target.mNoResultView = c_2.c(source, R.id.no_result_textview, "field 'mNoResultView'", TextView.class);
    // One local is reused for both buttons. Each button is stored in its own field before its
    // listener is set.
    View view;
    view = c_2.b(source, R.id.back_button, "method 'backToPrevious'");
    backButtonView = view;
    view.setOnClickListener(new b_2() {
      @Override
      public void b(View p) {
        target.backToPrevious();
      }
    });
    view = c_2.b(source, R.id.search_button, "method 'searchChattingRoom'");
    searchButtonView = view;
    view.setOnClickListener(new b_2() {
      @Override
      public void b(View p) {
        target.searchChattingRoom();
      }
    });
  }

  /**
   * Empty, so listeners and fields stay attached after unbind.
   */
  @Override
  public void unbind() {
  }
}
