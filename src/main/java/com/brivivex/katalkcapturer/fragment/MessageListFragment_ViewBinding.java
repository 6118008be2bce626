package com.brivivex.katalkcapturer.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brivivex.katalkcapturer.R;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

/**
 * Binds the message list views. Only the new-message text has a click handler, so it alone is kept
 * here for unbind.
 */
public class MessageListFragment_ViewBinding implements Unbinder {
  private MessageListFragment target;

  private View scrollToBottomView;

  @UiThread
  public MessageListFragment_ViewBinding(final MessageListFragment target, View source) {
    this.target = target;

    View view;
    target.mListView = Utils.findRequiredViewAsType(source, R.id.message_list, "field 'mListView'", RecyclerView.class);
    // The view is found once as a plain View for the listener, then cast for the field. If the
    // view at this id is not a TextView, the cast fails with a message naming the field.
    view = Utils.findRequiredView(source, R.id.new_message_text, "field 'mNewMessageView' and method 'scrollToBottom'");
    target.mNewMessageView = Utils.castView(view, R.id.new_message_text, "field 'mNewMessageView'", TextView.class);
    scrollToBottomView = view;
    view.setOnClickListener(new ScrollToBottomClickListener(this, target));
    target.mDateText = Utils.findRequiredViewAsType(source, R.id.txt_message_date, "field 'mDateText'", TextView.class);
    target.mMessageEditText = Utils.findRequiredViewAsType(source, R.id.edit_response, "field 'mMessageEditText'", EditText.class);
    target.mSendButton = Utils.findRequiredViewAsType(source, R.id.btn_send, "field 'mSendButton'", ImageButton.class);
    target.mCalendarView = Utils.findRequiredViewAsType(source, R.id.calendar_view, "field 'mCalendarView'", MaterialCalendarView.class);
    target.mNoMessageText = Utils.findRequiredViewAsType(source, R.id.txt_no_message, "field 'mNoMessageText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MessageListFragment target = this.target;
    // Only one unbind is allowed; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mNewMessageView = null;
    target.mDateText = null;
    target.mMessageEditText = null;
    target.mSendButton = null;
    target.mCalendarView = null;
    target.mNoMessageText = null;

    // The listener was given the fragment, so clearing it stops the view from referring to it.
    scrollToBottomView.setOnClickListener(null);
    scrollToBottomView = null;
  }
}
