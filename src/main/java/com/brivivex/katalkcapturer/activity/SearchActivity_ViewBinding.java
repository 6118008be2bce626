/*
 * Wires the search screen. Four typed view fields are filled from the source view, then the back
 * and search buttons get click listeners that call the activity's backToPrevious and
 * searchChattingRoom. The anonymous listeners capture target directly, and unbind is empty, so
 * nothing is detached.
 */
package com.brivivex.katalkcapturer.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.ads.nativetemplates.TemplateView;
import com.brivivex.katalkcapturer.R;

public class SearchActivity_ViewBinding implements Unbinder {
  private View backButtonView;

  private View searchButtonView;

  public SearchActivity_ViewBinding(SearchActivity target, View source) {
    target.mNativeAdView = Utils.findRequiredViewAsType(source, R.id.search_template_view, "field 'mNativeAdView'", TemplateView.class);
    target.mResultView = Utils.findRequiredViewAsType(source, R.id.result_view, "field 'mResultView'", RecyclerView.class);
    target.mSearchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'mSearchView'", EditText.class);
    target.mNoResultView = Utils.findRequiredViewAsType(source, R.id.no_result_textview, "field 'mNoResultView'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.back_button, "method 'backToPrevious'");
    backButtonView = view;
    // The debouncing listener ignores clicks that arrive before the main thread re-enables it, so
    // a quick double tap runs backToPrevious once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p) {
        target.backToPrevious();
      }
    });
    // The description names the handler, so a missing search_button reports which method could not
    // be bound.
    view = Utils.findRequiredView(source, R.id.search_button, "method 'searchChattingRoom'");
    searchButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p) {
        target.searchChattingRoom();
      }
    });
  }

  @Override
  public void unbind() {
  }
}
