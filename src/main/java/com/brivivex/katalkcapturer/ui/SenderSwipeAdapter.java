/*
 * Backs a RecyclerView list of chat rooms, one NotificationMessage per row, held in an in-memory
 * list that the owner fills and reorders through insert, append, add, moveToTop and removeAt.
 * onBindViewHolder collapses rows whose message is not shown. For other rows it fills the title,
 * last message, time, an unread badge from SecretMessageViewer and an app icon loaded by Glide.
 * Opening a room clears its unread count and passes a Bundle to the listener. Deleting a room
 * removes its image files and Realm records in an async transaction, then drops the row, with
 * isDeleting true while that runs.
 */
package com.brivivex.katalkcapturer.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.daimajia.swipe.SwipeLayout;
import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.SecretMessageViewer;
import com.brivivex.katalkcapturer.fragment.ChattingListFragment;

import model.ImageAttachment;
import model.ImageMessage;
import model.NotificationMessage;

import util.ImageFileStore;
import util.RealmProvider;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.File;
import java.util.Iterator;

import adapter.BaseAdapter;

public class SenderSwipeAdapter extends BaseAdapter<SenderSwipeAdapter.ViewHolder> {

    // 대화방 항목 뷰홀더
    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.card_frame)
        SwipeLayout frame;

        @BindView(R.id.nameText)
        TextView nameText;

        @BindView(R.id.msgText)
        TextView msgText;

        @BindView(R.id.timeText)
        TextView timeText;

        @BindView(R.id.countText)
        TextView countText;

        @BindView(R.id.appIcon)
        ImageView appIcon;

        @BindView(R.id.group_icon)
        ImageView groupIcon;

        @BindView(R.id.talkerText)
        TextView talkerText;

        public ViewHolder(View v) {
            super(v);

            // Fills the @BindView fields and hooks the @OnClick methods through the generated
            // binding; no field may be used before this.
            ButterKnife.bind(this, v);
        }

        @OnClick(R.id.show_message_list_button)
        void showMessageList(View view) {
            // The position is -1 while the row is being removed or laid out, and the size check
            // covers a list that shrank since.
            int position = getAdapterPosition();

            if (position < 0 || position >= messages.size()) {
                return;
            }

            NotificationMessage message = messages.get(position);
            // Excluded (hidden) rooms refuse to open and only show a toast.
            if (message == null || !message.isShown()) {
                showToast(view.getContext(), R.string.excluded_room_message);
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("senderName", message.getSenderName());
            bundle.putString("packageName", message.getPackageName());
            bundle.putString("roomName", message.getRoomName());
            // Group flag follows the same rule as onBindViewHolder: the sender name differs from
            // the room name.
            bundle.putBoolean("group", !message.getSenderName().equals(message.getRoomName()));
            // 읽음 처리
            SecretMessageViewer.clearUnread(message.getRoomName());
            // Unread is cleared before the rebind, so the refreshed row reads a zero count and
            // hides its badge.
            notifyItemChanged(position);

            listener.onRoomOpened(bundle);
        }

        @OnClick(R.id.delete_button)
        void deleteRoom(View view) {
            // Out-of-range positions report "not deleted" rather than returning silently.
            int position = getAbsoluteAdapterPosition();
            if (position < 0 || position >= messages.size()) {
                showToast(view.getContext(), R.string.room_not_deleted);
                return;
            }

            NotificationMessage item = messages.get(position);
            // Hidden rooms are only dropped from the list; their Realm data is left in place.
            if (!item.isShown()) {
                // remove only if the room is excluded
                removeAt(position);
                return;
            }

            String roomName = item.getRoomName();

            // Set before the transaction is queued and reset in both the success and error
            // callbacks.
            isDeleting = true;
            deleteRealmRoom(view.getContext(), roomName, position);
        }

        /**
         * Deletes, in order: the files of image messages whose text contains the image marker, all
         * of the room's ImageMessage rows, the attachment files and rows, then the
         * NotificationMessage rows. Files are removed inside the transaction body, so files
         * already deleted stay gone even if the transaction later fails.
         */
        private void deleteRealmRoom(Context context, String roomName, int position) {
            // This Realm instance is closed when the method returns; the callbacks below report
            // the outcome.
            try (Realm realm = RealmProvider.getRealm()) {
                realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(@NonNull Realm realm) {
                        // The * wildcards match the marker anywhere in the message text.
                        RealmResults<ImageMessage> imageMessageResults = realm.where(ImageMessage.class).equalTo("roomName", roomName).like("message", "*>>IMG>*").findAll();
                        for(ImageMessage imageMessage : imageMessageResults) {
                            String filePath = imageMessage.getFilePath();
                            ImageFileStore.delete(filePath);
                        }
                        // This removes every image row of the room, including rows whose text
                        // lacks the marker.
                        RealmResults<ImageMessage> roomImageMessageResults = realm.where(ImageMessage.class).equalTo("roomName", roomName).findAll();
                        if (roomImageMessageResults != null) {
                            roomImageMessageResults.deleteAllFromRealm();
                        }

                        RealmResults<ImageAttachment> imageAttachmentResults = realm.where(ImageAttachment.class).equalTo("roomName", roomName).findAll();
                        if (imageAttachmentResults != null) {
                            for(ImageAttachment imageAttachment : imageAttachmentResults) {
                                String filePath = imageAttachment.getFilePath();
                                // The result is ignored, so a missing file does not stop the
                                // deletion.
                                deleteFile(filePath);
                            }
                            imageAttachmentResults.deleteAllFromRealm();
                        }

                        RealmResults<NotificationMessage> messageResults = realm.where(NotificationMessage.class).equalTo("roomName", roomName).findAll();
                        if (messageResults != null) {
                            messageResults.deleteAllFromRealm();
                        }
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        showToast(context, R.string.room_deleted);
                        // Removes the row at the position captured when the delete started.
                        removeAt(position);
                        isDeleting = false;
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(@NonNull Throwable error) {
                        showToast(context, R.string.room_not_deleted);
                        // On failure the row stays in the list.
                        isDeleting = false;
                    }
                });
            }
        }
    }

    /**
     * Text shown in place of any message that starts with the image marker.
     */
    private String imageText = null;
    /**
     * Row i shows messages.get(i); created unmanaged, so it is a plain in-memory list.
     */
    private final RealmList<NotificationMessage> messages;
    private ChattingListFragment.ChattingListListener listener;
    public boolean isDeleting = false;

    public SenderSwipeAdapter(String imageText) {
        this.imageText = imageText;
        this.messages = new RealmList<>();
    }

    /**
     * Returns true only when the file existed and was deleted; a null path gives false.
     */
    private boolean deleteFile(String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            return file.exists() && file.delete();
        }
        return false;
    }

    private void showToast(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty list takes the message at 0 whatever the position. Otherwise only positions 0 to
     * size-1 are accepted: with size 3, position 3 adds nothing.
     */
    public void insert(int position, NotificationMessage newMessage) {
        if (messages.isEmpty()) {
            messages.add(newMessage);
            notifyItemInserted(0);
            return;
        }

        if (position >= 0 && messages.size() > position) {
            messages.add(position, newMessage);
            notifyItemInserted(position);
        }
    }

    public void append(NotificationMessage newMessage) {
        messages.add(newMessage);
        // After the add, size-1 is the new last index.
        notifyItemInserted(messages.size() - 1);
    }

    public void appendAll(RealmList<NotificationMessage> shownList) {
        messages.addAll(shownList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the row index, so a row's id changes whenever rows move.
        return position;
    }

    // 아이템 준비
    public void add(NotificationMessage message) {
        // Does not notify, so the RecyclerView sees the new row only at a later notify call.
        messages.add(message);
    }

    // 전체 삭제
    public void clear() {
        messages.clear();
        notifyDataSetChanged();
    }

    // 메시지 반환
    public NotificationMessage getMessage(int position) {
        return messages.get(position);
    }

    /**
     * Scans from the end backwards and returns null when no message is shown.
     */
    public NotificationMessage getLastShown() {
        if (!messages.isEmpty()) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                NotificationMessage msg = messages.get(i);
                if (msg != null && msg.isShown()) {
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * The array has one slot per row, and hidden rows leave null at their index: [A shown, B
     * hidden, C shown] gives ["A", null, "C"].
     */
    public String[] getRoomNames() {
        if (messages == null || messages.isEmpty()) {
            return null;
        }

        String[] roomNames = new String[messages.size()];
        for (int i=0; i<messages.size(); i++) {
            if (messages.get(i).isShown()) {
                roomNames[i] = messages.get(i).getRoomName();
            }
        }
        return roomNames;
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }

    public Iterator<NotificationMessage> iterator() {
        return messages.iterator();
    }

    /**
     * The given message replaces the removed entry at the top: position 2 of [A, B, C] with C'
     * gives [C', A, B].
     */
    public void moveToTop(int position, NotificationMessage message) {
        if (position >= 0 && messages.size() > position) {
            messages.remove(position);
            messages.add(0, message);
            notifyDataSetChanged();
        }
    }

    /**
     * Same reorder without a notify; the views keep the old order until the next notify.
     */
    public void moveToTopSilently(int position, NotificationMessage message) {
        if (position >= 0 && messages.size() > position) {
            messages.remove(position);
            messages.add(0, message);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Reads the holder's absolute position rather than the position argument.
        final int itemPosition = holder.getAbsoluteAdapterPosition();
        NotificationMessage message = messages.get(itemPosition);

        // Hidden rows are collapsed and nothing else is set; the next line restores visibility
        // because holders are recycled.
        if (!message.isShown()) {
            // 메시지 숨기고 되돌리기
            holder.frame.setVisibility(View.GONE);
            return;
        }

        holder.frame.setVisibility(View.VISIBLE);

        String roomName = message.getRoomName();
        // A null room name falls back to the sender, both for the unread lookup and for the title.
        if (roomName == null) {
            // roomName이 없는 경우 sender로 대체
            roomName = message.getSenderName();
        }
        int unreadCount = SecretMessageViewer.getUnreadCount(roomName);

        // 읽지 않은 메시지 개수 표시
        if (unreadCount > 0) {
            holder.countText.setVisibility(View.VISIBLE);
            // 999 shows "999"; 1000 or more shows "999+".
            String unreadLabel = (unreadCount < 1000)? (unreadCount + "") : "999+";
            holder.countText.setText(unreadLabel);
        } else {
            holder.countText.setVisibility(View.GONE);
        }

        // 아이템 메시지 구성
        String iconUrl = message.getAppIconUrl();
        if (iconUrl != null) {
            // The icon is circle-cropped with no animation and no disk cache, and loads at three
            // quarters of the target size; kc shows while loading and when there is no URL.
            Glide.with(holder.frame.getContext())
                    .load(iconUrl)
                    .placeholder(R.drawable.kc)
                    .apply(new RequestOptions().circleCrop().dontAnimate().diskCacheStrategy(DiskCacheStrategy.NONE)
                            .sizeMultiplier(0.75f))
                    .into(holder.appIcon);
        } else { // URL이 없는 경우
            holder.appIcon.setImageResource(R.drawable.kc);
        }

        // Compares the raw room name, not the fallback, to decide one-to-one versus group.
        if (message.getSenderName().equals(message.getRoomName())) {
            // 1:1 메시지 구성
            holder.talkerText.setVisibility(View.INVISIBLE);

            // Without a context the row is hidden and its texts are left unset.
            if (holder.frame.getContext() == null) {
                holder.frame.setVisibility(View.GONE);
                return;
            }

            holder.groupIcon.setVisibility(View.GONE);
        } else {
            // 그룹 톡 메시지 구성
            roomName = roomName.replaceAll("/%/", ", ");
            // For groups, the title above replaces "/%/" separators with ", " ("a/%/b" becomes "a,
            // b"), and the sender is shown separately.
            holder.talkerText.setVisibility(View.VISIBLE);
            holder.talkerText.setText(message.getSenderName());

            holder.groupIcon.setVisibility(View.VISIBLE);
        }
        holder.nameText.setText(roomName);

        String messageText = message.getMessage();
        // Messages starting with the image marker show imageText instead of their raw text.
        holder.msgText.setText(messageText.startsWith(">>IMG>") ? imageText : messageText);
        holder.timeText.setText(message.getTime());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_room_item, parent, false);

        return new ViewHolder(v);
    }

    public void clearListener() {
        listener = null;
    }

    public void removeAt(int position) {
        // Out-of-range positions are ignored without notifying.
        if (position >= 0 && messages.size() > position) {
            messages.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setListener(ChattingListFragment.ChattingListListener fragment) {
        listener = fragment;
    }
}
