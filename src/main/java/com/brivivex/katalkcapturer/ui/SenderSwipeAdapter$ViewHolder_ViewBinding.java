/*
 * Binds a SenderSwipeAdapter.ViewHolder to its inflated row view. The constructor looks up each
 * required child by id, stores it in the holder's fields, and attaches debounced click listeners
 * to the message-list and delete buttons, which call the holder's showMessageList and deleteRoom.
 * unbind reverses all of this and may run only once.
 */
package com.brivivex.katalkcapturer.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daimajia.swipe.SwipeLayout;
import com.brivivex.katalkcapturer.R;

public class SenderSwipeAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being bound; null after unbind, which marks the binding as released.
   */
  private SenderSwipeAdapter.ViewHolder target;

  /**
   * Kept only so unbind can detach this button's click listener.
   */
  private View deleteButton;

  private View messageListButton;

  @UiThread
  public SenderSwipeAdapter$ViewHolder_ViewBinding(final SenderSwipeAdapter.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    // A missing view or a view of another type raises an error, and the quoted text names the
    // field in that error's message.
    target.frame = Utils.findRequiredViewAsType(source, R.id.card_frame, "field 'frame'", SwipeLayout.class);
    target.nameText = Utils.findRequiredViewAsType(source, R.id.nameText, "field 'nameText'", TextView.class);
    target.msgText = Utils.findRequiredViewAsType(source, R.id.msgText, "field 'msgText'", TextView.class);
    target.timeText = Utils.findRequiredViewAsType(source, R.id.timeText, "field 'timeText'", TextView.class);
    target.countText = Utils.findRequiredViewAsType(source, R.id.countText, "field 'countText'", TextView.class);
    target.appIcon = Utils.findRequiredViewAsType(source, R.id.appIcon, "field 'appIcon'", ImageView.class);
    target.groupIcon = Utils.findRequiredViewAsType(source, R.id.group_icon, "field 'groupIcon'", ImageView.class);
    target.talkerText = Utils.findRequiredViewAsType(source, R.id.talkerText, "field 'talkerText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.show_message_list_button, "method 'showMessageList'");
    messageListButton = view;
    // Debouncing drops a click that arrives right after another, so a double tap does not open the
    // room twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showMessageList(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.delete_button, "method 'deleteRoom'");
    deleteButton = view;
    // Same debouncing here keeps a double tap from starting two deletes of one room.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.deleteRoom(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SenderSwipeAdapter.ViewHolder target = this.target;
    // A second unbind finds the target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.frame = null;
    target.nameText = null;
    target.msgText = null;
    target.timeText = null;
    target.countText = null;
    target.appIcon = null;
    target.groupIcon = null;
    target.talkerText = null;

    // Listeners are removed before the references are dropped, so the buttons stop calling into
    // the released holder.
    messageListButton.setOnClickListener(null);
    messageListButton = null;
    deleteButton.setOnClickListener(null);
    deleteButton = null;
  }
}
