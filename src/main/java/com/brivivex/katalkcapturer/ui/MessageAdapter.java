/*
 * Shows a chat-style list of ImageMessage Realm objects kept in an in-memory RealmList that
 * callers grow, trim or clear. Binding a row compares it with its neighbours. A message from the
 * same sender in the same minute as the previous one is drawn as a continuation without name,
 * profile or bubble arrow, only the last message of such a run shows its time, and a date header
 * marks each change of day. Content starting with ">>IMG>" is drawn as a photo with an optional
 * caption. The inner ViewHolder shares the list and listener: taps forward images or copy text,
 * and a long press deletes from Realm after confirmation.
 */
package com.brivivex.katalkcapturer.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daasuu.bl.BubbleLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.fragment.MessageListFragment;

import model.ImageMessage;

import database.RealmProvider;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.exceptions.RealmException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

  /**
   * Photo corner radius in pixels for RoundedCorners. onCreateViewHolder replaces the initial 8
   * with 8dp converted to pixels (for example 16 at density 2.0) before any row can be bound.
   */
  private int photoCornerRadius = 8;

  private int holderTint;

  private final int nameColor;

  /**
   * Reads such as getMessage check isValid, because an object here stops being valid once it is
   * deleted from Realm, as deleteMessageFromRealm does.
   */
  private final RealmList<ImageMessage> messages = new RealmList<>();

  private MessageListFragment.MessageClickListener clickListener;

  /**
   * Maps a sender name to a profile image URL and is read at bind time. Callers fill it through
   * getProfileImageUrls, and reset empties it.
   */
  private HashMap<String, String> profileImageUrls = new HashMap<>();

  /**
   * Count of trailing messages treated as unread; it is used only to place the unread marker row.
   */
  private int unreadCount = 0;

  public MessageAdapter(int pTint, int pNameColor, int pUnreadCount) {
    super();
    unreadCount = pUnreadCount;
    nameColor = pNameColor;
  }

  private void showToast(Context context, int resId) {
    if (context != null) {
      Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Builds a confirm dialog. Its OK button deletes the message by id and then removes the row at
   * the position captured when the dialog was built; Cancel only closes the dialog.
   */
  private AlertDialog buildDeleteDialog(final Context context, final int position,
                                        final String messageId) {
    return new AlertDialog.Builder(context, R.style.alertDialogStyle)
        .setTitle(context.getString(R.string.delete_this_message_title))
        .setMessage(context.getString(R.string.delete_this_message_content))
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            deleteMessageFromRealm(context, messageId, position);
          }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // do nothing
          }
        }).create();
  }

  private void deleteMessageFromRealm(Context context, String messageId, int position) {
    // The Realm from RealmProvider is closed when the block ends, so the query result is used only
    // inside the block.
    try (Realm realm = RealmProvider.getRealm()) {
      ImageMessage message = realm.where(ImageMessage.class)
          .equalTo("id", messageId).findFirst();
      // An id with no stored message does nothing: no toast is shown and the row stays.
      if (message != null) {
        realm.beginTransaction();
        message.deleteFromRealm();
        realm.commitTransaction();
        showToast(context, R.string.message_deleted);

        removeMessage(position);
      }
    } catch (IllegalStateException | RealmException e) {
      // Realm state or transaction failures show an error toast and are reported to Crashlytics
      // instead of propagating.
      showToast(context, R.string.error_occurred);
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  /**
   * Returns null at the last index, for an out-of-range position, or when the neighbour is no
   * longer valid. With 5 messages, position 3 returns index 4 and position 4 returns null.
   */
  private ImageMessage getNextMessage(int messagePosition) {
    if (messages == null || messagePosition < 0 || messagePosition >= messages.size() - 1) {
      return null;
    }

    ImageMessage nextMessage = messages.get(messagePosition + 1);
    if (nextMessage.isValid()) {
      return nextMessage;
    } else {
      return null;
    }
  }

  private ImageMessage getPreviousMessage(int messagePosition) {
    // Position 0 has no predecessor. Upper bounds are not checked, so callers pass positions
    // already inside the list.
    if (messages == null || messagePosition <= 0) {
      return null;
    }

    ImageMessage previousMessage = messages.get(messagePosition - 1);
    if (previousMessage.isValid()) {
      return previousMessage;
    } else {
      return null;
    }
  }

  private String formatTime(long timeMillis) {
    Calendar currentCalendar = new GregorianCalendar();
    currentCalendar.setTimeZone(TimeZone.getDefault());
    currentCalendar.setTimeInMillis(timeMillis);
    Date currentDate = currentCalendar.getTime();

    // Prints the am/pm marker first, then 12-hour time in the default locale, so 14:05 prints as
    // "PM 02:05" in English.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("a hh:mm");
    return simpleDateFormat.format(currentDate);
  }

  private boolean isDifferentDay(long firstTime, long secondTime) {
    // A negative first time is the "no previous message" value, so the first row always opens a
    // new day.
    if (firstTime < 0) {
      return true;
    }

    TimeZone timeZone = TimeZone.getDefault();

    Calendar secondCalendar = Calendar.getInstance();
    secondCalendar.setTimeZone(timeZone);
    secondCalendar.setTimeInMillis(secondTime);

    Calendar firstCalendar = Calendar.getInstance();
    firstCalendar.setTimeZone(timeZone);
    firstCalendar.setTimeInMillis(firstTime);

    // Compares year plus day of year in the default zone. 23:59 on 31 December and 00:01 on 1
    // January differ by year, so they count as different days.
    return firstCalendar.get(Calendar.YEAR) != secondCalendar.get(Calendar.YEAR) ||
        firstCalendar.get(Calendar.DAY_OF_YEAR) != secondCalendar.get(Calendar.DAY_OF_YEAR);
  }

  private boolean isSameMinute(long firstTime, long secondTime) {
    TimeZone timeZone = TimeZone.getDefault();

    Calendar secondCalendar = Calendar.getInstance();
    secondCalendar.setTimeZone(timeZone);
    secondCalendar.setTimeInMillis(secondTime);

    Calendar firstCalendar = Calendar.getInstance();
    firstCalendar.setTimeZone(timeZone);
    firstCalendar.setTimeInMillis(firstTime);

    // Seconds are ignored: 10:00:05 and 10:00:59 match, but 10:00:59 and 10:01:00 do not. The -1
    // "no previous" value maps to the millisecond before the epoch, so it matches only a message
    // stamped in that same minute.
    return firstCalendar.get(Calendar.YEAR) == secondCalendar.get(Calendar.YEAR) &&
        firstCalendar.get(Calendar.MONTH) == secondCalendar.get(Calendar.MONTH) &&
        firstCalendar.get(Calendar.DAY_OF_MONTH) == secondCalendar.get(Calendar.DAY_OF_MONTH) &&
        firstCalendar.get(Calendar.HOUR_OF_DAY) == secondCalendar.get(Calendar.HOUR_OF_DAY) &&
        firstCalendar.get(Calendar.MINUTE) == secondCalendar.get(Calendar.MINUTE);
  }

  public void addMessage(ImageMessage newMessage) {
    // Null or already deleted messages are ignored, and the insert is announced at the index
    // indexOf reports for the message.
    if (newMessage != null && newMessage.isValid()) {
      messages.add(newMessage);
      notifyItemInserted(messages.indexOf(newMessage));
    }
  }

  public void insertMessages(int position, RealmList<ImageMessage> newMessages) {
    messages.addAll(position, newMessages);
    // A full refresh also rebinds the rows around the insertion, since their grouping, times and
    // date headers depend on their neighbours.
    notifyDataSetChanged();
  }

  public void appendMessages(RealmList<ImageMessage> newMessages) {
    messages.addAll(newMessages);
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return messages.size();
  }

  public void clearMessages() {
    messages.clear();
    notifyDataSetChanged();
  }

  public ImageMessage getMessage(int position) {
    // Out-of-range positions, including RecyclerView's -1 "no position", and deleted messages both
    // give null.
    if (messages != null && messages.size() > position && position >= 0) {
      ImageMessage message = messages.get(position);
      if (message.isValid()) {
        return message;
      }
    }
    return null;
  }

  /**
   * Scans from the start and skips deleted entries; returns null when no entry is valid.
   */
  public ImageMessage getFirstValidMessage() {
    if (messages != null && messages.size() > 0) {
      for (ImageMessage message : messages) {
        if (message.isValid()) {
          return message;
        }
      }
    }
    return null;
  }

  /**
   * Unlike getMessage, this returns the last entry without an isValid check.
   */
  public ImageMessage getLastMessage() {
    if (messages.isEmpty()) {
      return null;
    } else {
      return messages.last();
    }
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
  }

  public HashMap<String, String> getProfileImageUrls() {
    // Returns the live map, so entries a caller puts in are used by the next bind.
    return profileImageUrls;
  }

  public boolean isEmpty() {
    return messages == null || messages.isEmpty();
  }

  public boolean isKoreanLocale() {
    // Compares only the language, so Korean with any country uses the Korean date pattern.
    return Locale.getDefault().getLanguage().equals(Locale.KOREA.getLanguage());
  }

  @Override
  public void onBindViewHolder(ViewHolder viewHolder, int position) {
    int adapterPosition = viewHolder.getAbsoluteAdapterPosition();
    final ImageMessage currentMessage = messages.get(adapterPosition);
    Context viewContext = viewHolder.mFrame.getContext();

    // A deleted message or a missing context hides the whole row instead of binding stale data.
    if (!currentMessage.isValid() || viewContext == null) {
      viewHolder.mFrame.setVisibility(View.GONE);
    } else {
      viewHolder.mFrame.setVisibility(View.VISIBLE);

      String nameText = currentMessage.getName();
      viewHolder.mNameView.setText(nameText);
      viewHolder.mNameView.setTextColor(nameColor);

      if (profileImageUrls != null) {
        String profileUrl = profileImageUrls.get(nameText);
        if (profileUrl != null) {
          // The profile photo is circle-cropped, loaded at 0.75 of the view size, without
          // animation and without disk cache. A sender with no URL gets the default picture, which
          // also replaces a recycled row's old photo.
          Glide.with(viewContext)
              .load(profileUrl)
              .placeholder(R.drawable.profile_default)
              .apply(
                  new RequestOptions()
                      .circleCrop()
                      .dontAnimate()
                      .diskCacheStrategy(DiskCacheStrategy.NONE)
                      .sizeMultiplier(0.75f)
              )
              .into(viewHolder.mProfileView);
        } else {
          viewHolder.mProfileView.setImageResource(R.drawable.profile_default);
        }
      }

      // The marker appears only when more than 8 messages are unread, and only on the first unread
      // row. With 20 messages and 10 unread it sits at position 10; with 5 unread it never shows.
      if (unreadCount > 8 && adapterPosition == getItemCount() - unreadCount) {
        viewHolder.mUnreadCountView.setVisibility(View.VISIBLE);
      } else {
        viewHolder.mUnreadCountView.setVisibility(View.GONE);
      }

      String currentMessageContent = currentMessage.getContent();
      ImageMessage previousMessage = getPreviousMessage(adapterPosition);
      // -1 stands for "no previous message" and is read by isDifferentDay and isSameMinute.
      long previousTimeMillis = -1;
      if (previousMessage != null && previousMessage.isValid()) {
        previousTimeMillis = previousMessage.getTime();
      }
      long currentTimeMillis = currentMessage.getTime();

      RelativeLayout.LayoutParams bubbleLayoutParams =
          (RelativeLayout.LayoutParams) viewHolder.mBubbleView.getLayoutParams();

      // Pixels per dp. At density 3, the 8dp arrow becomes 24px and the 53dp continuation indent
      // becomes 159px.
      float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
          viewContext.getResources().getDisplayMetrics());

      if (currentMessageContent.startsWith(">>IMG>")) {
        // The 6-character prefix is stripped to get the URL. ">>IMG>/a.jpg>>TEXT>>hi" gives image
        // "/a.jpg" and caption "hi", while ">>IMG>/a.jpg" gives the image alone, with no caption
        // and no time.
        String[] splitText = currentMessageContent.split(">>TEXT>>");

        viewHolder.mNameView.setVisibility(View.VISIBLE);
        viewHolder.mProfileView.setVisibility(View.VISIBLE);
        // A recycled grouped text row leaves flattened bubble offsets; an image row shows its own.
        viewHolder.mBubbleView.setArrowWidth(8.0f * dp);
        viewHolder.mBubbleView.setArrowHeight(8.0f * dp);

        String imageUrl;
        if (splitText.length > 1) {
          imageUrl = splitText[0].substring(6);
          viewHolder.mMessageView.setVisibility(View.VISIBLE);
          viewHolder.mMessageView.setText(splitText[1]);
          viewHolder.mTimeView.setVisibility(View.VISIBLE);
          viewHolder.mTimeView.setText(formatTime(currentTimeMillis));

          bubbleLayoutParams.leftMargin = 0;
          viewHolder.mBubbleView.setLayoutParams(bubbleLayoutParams);

        } else {
          viewHolder.mMessageView.setVisibility(View.GONE);
          viewHolder.mTimeView.setVisibility(View.GONE);
          imageUrl = currentMessageContent.substring(6);

          bubbleLayoutParams.leftMargin = 0;
          viewHolder.mBubbleView.setLayoutParams(bubbleLayoutParams);
        }

        viewHolder.mPhotoView.setVisibility(View.VISIBLE);
        ViewCompat.setTransitionName(viewHolder.mPhotoView, currentMessageContent);

        // Loads the photo at 0.4 of the target size, rounded by photoCornerRadius, without disk
        // caching.
        Glide.with(viewContext)
            .load(imageUrl)
            .apply(new RequestOptions()
                .transform(new RoundedCorners(photoCornerRadius),
                    new com.bumptech.glide.load.resource.bitmap.i_2())
                .circleCrop()
                .sizeMultiplier(0.4f)
                .diskCacheStrategy(DiskCacheStrategy.NONE))
            .into(viewHolder.mPhotoView);

      } else {
        viewHolder.mMessageView.setVisibility(View.VISIBLE);
        viewHolder.mMessageView.setText(currentMessageContent);

        viewHolder.mPhotoView.setVisibility(View.GONE);

        ImageMessage nextMessage = getNextMessage(adapterPosition);
        // With no next message, the next time is set a minute past now. That normally lands in a
        // later minute than the message, so the last row shows its time.
        long nextTimeMillis = System.currentTimeMillis() + 60 * 1000;
        if (nextMessage != null && nextMessage.isValid()) {
          nextTimeMillis = nextMessage.getTime();
        }

        String previousName = currentMessage.getName();
        if (previousMessage != null && previousMessage.isValid()) {
          previousName = previousMessage.getName();
        }

        String nextName = currentMessage.getName();
        if (nextMessage != null && nextMessage.isValid()) {
          nextName = nextMessage.getName();
        }

        // A message continues the previous one when it has the same sender and the same minute.
        // For A at 10:00:05, A at 10:00:40 and A at 10:01:10, the second row loses name, profile
        // and arrow and is indented 53dp.
        if (isSameMinute(previousTimeMillis, currentTimeMillis) &&
            currentMessage.getName().equals(previousName)) {

          viewHolder.mNameView.setVisibility(View.GONE);
          viewHolder.mProfileView.setVisibility(View.GONE);
          viewHolder.mBubbleView.setArrowWidth(0.0f);
          viewHolder.mBubbleView.setArrowHeight(0.0f);

          bubbleLayoutParams.leftMargin = (int) (dp * 53);

          // Only the last message of a run shows the time. In that example the first row hides it
          // and the second shows it, because the third starts a new minute.
          if (isSameMinute(nextTimeMillis, currentTimeMillis) &&
              currentMessage.getName().equals(nextName)) {
            viewHolder.mTimeView.setVisibility(View.GONE);
          } else {
            viewHolder.mTimeView.setVisibility(View.VISIBLE);
            viewHolder.mTimeView.setText(formatTime(currentTimeMillis));
          }
        } else {
          bubbleLayoutParams.leftMargin = 0;
          viewHolder.mBubbleView.setArrowWidth(8.0f * dp);
          viewHolder.mBubbleView.setArrowHeight(8.0f * dp);

          viewHolder.mNameView.setVisibility(View.VISIBLE);
          viewHolder.mProfileView.setVisibility(View.VISIBLE);

          if (isSameMinute(nextTimeMillis, currentTimeMillis) &&
              currentMessage.getName().equals(nextName)) {
            viewHolder.mTimeView.setVisibility(View.GONE);
          } else {
            viewHolder.mTimeView.setVisibility(View.VISIBLE);
            viewHolder.mTimeView.setText(formatTime(currentTimeMillis));
          }
        }

        viewHolder.mBubbleView.setLayoutParams(bubbleLayoutParams);
      }

      // Shows the header on the first row and on each change of day from the previous message.
      if (isDifferentDay(previousTimeMillis, currentTimeMillis)) {
        SimpleDateFormat dateFormat;
        if (isKoreanLocale()) {
          dateFormat = new SimpleDateFormat("yyyy년 MM월 dd일 E요일");
        } else {
          dateFormat = new SimpleDateFormat("yyyy.MM.dd EEE");
        }

        viewHolder.mDateView.setText(dateFormat.format(currentTimeMillis));
        viewHolder.mDateView.setVisibility(View.VISIBLE);
        viewHolder.mDateView.bringToFront();
      } else {
        viewHolder.mDateView.setVisibility(View.GONE);
      }

    }
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View messageView = LayoutInflater
        .from(parent.getContext())
        .inflate(R.layout.message_view, parent, false);

    // Recomputed for each new holder from the parent's density and shared by all later binds.
    photoCornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
        parent.getContext().getResources().getDisplayMetrics());

    return new ViewHolder(messageView, holderTint, nameColor);
  }

  public void reset() {
    clickListener = null;
    if (profileImageUrls != null) {
      profileImageUrls.clear();
    }
  }

  public void removeMessage(int position) {
    // Out-of-range positions, such as -1 from a detached holder, are ignored.
    if (messages != null && messages.size() > position && position >= 0) {
      messages.remove(position);
      notifyItemRemoved(position);
    }
  }

  public void setClickListener(MessageListFragment.MessageClickListener listener) {
    clickListener = listener;
  }

  /**
   * The class is non-static, so each holder reads the adapter's list, listener and helpers
   * directly.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.frame)
    RelativeLayout mFrame;

    @BindView(R.id.profile_view)
    ImageView mProfileView;

    @BindView(R.id.photo_view)
    ImageView mPhotoView;

    @BindView(R.id.bubble_view)
    BubbleLayout mBubbleView;

    @BindView(R.id.message_view)
    TextView mMessageView;

    @BindView(R.id.time_view)
    TextView mTimeView;

    @BindView(R.id.date_view)
    TextView mDateView;

    @BindView(R.id.name_view)
    TextView mNameView;

    @BindView(R.id.unread_count_view)
    TextView mUnreadCountView;

    public ViewHolder(View view, int tint, int color) {
      super(view);
      // ButterKnife fills the annotated fields and attaches the click and long-click handlers
      // below.
      ButterKnife.bind(this, view);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // On API 21 and later the photo is clipped to its outline, so it follows the background's
        // shape.
        mPhotoView.setClipToOutline(true);
      }
    }

    /**
     * The limit counts bytes in the platform default charset, not characters. A message at or over
     * the limit, or a null context, is skipped without a toast, and a refused clipboard write is
     * swallowed, also without a toast.
     */
    private void copyToClipboard(Context context, String message) {
      // Very large messages are not copied
      if (message.getBytes().length < 517716 && context != null) {
        ClipboardManager clipboardManager = (ClipboardManager) context
            .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("message", message);
        try {
          clipboardManager.setPrimaryClip(clipData);
          showToast(context, R.string.message_copied_to_clipboard);
        } catch (SecurityException e) {
          // ignored
        }
      }
    }

    private void dispatchImageClick(String filePath, int messagePosition,
                                    View view, String senderName, boolean isReply) {
      if (clickListener != null) {
        clickListener.onImageClick(view, filePath, senderName, messagePosition, isReply);
      }
    }

    @OnClick({R.id.photo_view, R.id.message_view})
    void clickMessage(View view) {
      // The position is read at tap time, so a row that has moved still resolves its current
      // message.
      int position = getAbsoluteAdapterPosition();
      ImageMessage message = getMessage(position);
      if (message != null && message.isValid()) {
        String messageText = message.getContent();
        if (messageText != null) {
          if (messageText.startsWith(">>IMG>")) {
            // The full content, prefix included, is sent as the path with position -1. The reply
            // flag is true when the message title differs from the sender name.
            dispatchImageClick(
                messageText,
                -1,
                view,
                message.getTitle(),
                !message.getTitle().equals(message.getName()));
          } else {
            copyToClipboard(view.getContext(), messageText);
          }
        }
      }
    }

    @OnLongClick({R.id.message_view})
    void deleteSingleMessage(View view) {
      int position = getAbsoluteAdapterPosition();

      final ImageMessage currentMessage = getMessage(position);
      // A missing or deleted message, or a position of -1, skips the dialog; removeMessage ignores
      // out-of-range positions.
      if (currentMessage == null || !currentMessage.isValid() || view.getContext() == null) {
        removeMessage(position);
      } else {
        Dialog deleteDialog = buildDeleteDialog(view.getContext(),
            position, currentMessage.getId());

        // Showing the dialog can fail when the window is gone; the error is reported to
        // Crashlytics rather than thrown.
        try {
          deleteDialog.show();
        } catch (WindowManager.BadTokenException | NullPointerException
                 | IllegalArgumentException e) {
          FirebaseCrashlytics.getInstance().recordException(e);
        }
      }
    }
  }

}
