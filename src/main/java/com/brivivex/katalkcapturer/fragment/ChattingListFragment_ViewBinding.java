package com.brivivex.katalkcapturer.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionMenu;
import com.brivivex.katalkcapturer.R;

/**
 * Binds the views of the chatting list layout to the fragment's fields and wires the four floating
 * button handlers. unbind() undoes both.
 */
public class ChattingListFragment_ViewBinding implements Unbinder {
  private ChattingListFragment target;

  private View requestReviewView;

  private View checkAllView;

  private View changeCardModeView;

  private View refreshListView;

  /**
   * Every lookup is required, so a layout without one of these ids fails here instead of leaving a
   * null field. The description strings only feed that failure message.
   */
  @UiThread
  public ChattingListFragment_ViewBinding(final ChattingListFragment target, View source) {
    this.target = target;

    View view;
    target.mListView = Utils.findRequiredViewAsType(source, R.id.chatting_list, "field 'mListView'", RecyclerView.class);
    target.mFAMenu = Utils.findRequiredViewAsType(source, R.id.fab_menu, "field 'mFAMenu'", FloatingActionMenu.class);
    // This view is stored both in the fragment field and here, so unbind() can still reach it to
    // clear its listener.
    view = Utils.findRequiredView(source, R.id.fab_request_review, "field 'mFabReview' and method 'requestReview'");
    target.mFabReview = view;
    requestReviewView = view;
    view.setOnClickListener(new RequestReviewClickListener(this, target));
    target.mRefreshFrame = Utils.findRequiredViewAsType(source, R.id.chatting_list_frame, "field 'mRefreshFrame'", SwipeRefreshLayout.class);
    view = Utils.findRequiredView(source, R.id.fab_check_button, "method 'checkAll'");
    checkAllView = view;
    view.setOnClickListener(new CheckAllClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.fab_change_mode_button, "method 'changeCardMode'");
    changeCardModeView = view;
    view.setOnClickListener(new ChangeCardModeClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.fab_refresh_button, "method 'refreshList'");
    refreshListView = view;
    view.setOnClickListener(new RefreshListClickListener(this, target));
  }

  @Override
  @CallSuper
  public void unbind() {
    ChattingListFragment target = this.target;
    // Only one unbind is allowed; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mFAMenu = null;
    target.mFabReview = null;
    target.mRefreshFrame = null;

    // The listeners were given the fragment, so clearing them stops these views from referring to
    // it.
    requestReviewView.setOnClickListener(null);
    requestReviewView = null;
    checkAllView.setOnClickListener(null);
    checkAllView = null;
    changeCardModeView.setOnClickListener(null);
    changeCardModeView = null;
    refreshListView.setOnClickListener(null);
    refreshListView = null;
  }
}
