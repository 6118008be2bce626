/*
 * Binds one message row. The frame, profile, name, date, time, unread count and bubble views
 * become holder fields, while the photo and message views are both fields and click sources. A tap
 * on either goes to clickMessage with the clicked view, and a long press on the message text goes
 * to deleteSingleMessage. The listeners capture the holder, and unbind leaves the fields and
 * listeners in place.
 */
package com.brivivex.katalkcapturer.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daasuu.bl.BubbleLayout;
import com.brivivex.katalkcapturer.R;

public class MessageAdapter$ViewHolder_ViewBinding implements Unbinder {
  private View photoView;

  private View messageView;

  public MessageAdapter$ViewHolder_ViewBinding(final MessageAdapter.ViewHolder target, View source) {
    target.mFrame = Utils.findRequiredViewAsType(source, R.id.frame, "field 'mFrame'", RelativeLayout.class);
    target.mProfileView = Utils.findRequiredViewAsType(source, R.id.profile_view, "field 'mProfileView'", ImageView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.photo_view, "field 'mPhotoView' and method 'clickMessage'");
    // castView checks that the view already found is an ImageView, so one lookup serves both the
    // field and the listener.
    target.mPhotoView = Utils.castView(view, R.id.photo_view, "field 'mPhotoView'", ImageView.class);
    photoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p) {
        target.clickMessage(p);
      }
    });
    target.mNameView = Utils.findRequiredViewAsType(source, R.id.name_view, "field 'mNameView'", TextView.class);
    target.mDateView = Utils.findRequiredViewAsType(source, R.id.date_view, "field 'mDateView'", TextView.class);
    target.mTimeView = Utils.findRequiredViewAsType(source, R.id.time_view, "field 'mTimeView'", TextView.class);
    target.mUnreadCountView = Utils.findRequiredViewAsType(source, R.id.unread_count_view, "field 'mUnreadCountView'", TextView.class);
    // The message text has three roles, so its lookup description lists all of them for a failure
    // report.
    view = Utils.findRequiredView(source, R.id.message_view, "field 'mMessageView', method 'clickMessage', and method 'deleteSingleMessage'");
    target.mMessageView = Utils.castView(view, R.id.message_view, "field 'mMessageView'", TextView.class);
    messageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p) {
        target.clickMessage(p);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p) {
        target.deleteSingleMessage(p);
        // Returning true consumes the long press, so lifting the finger does not also fire the
        // click listener and copy the text.
        return true;
      }
    });
    target.mBubbleView = Utils.findRequiredViewAsType(source, R.id.bubble_view, "field 'mBubbleView'", BubbleLayout.class);
  }

  @Override
  public void unbind() {
  }
}
