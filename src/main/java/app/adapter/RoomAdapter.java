/*
 * Backs a RecyclerView of message rooms from Realm query results, one swipeable row per room. Each
 * row shows the room name, unread count, sender, display message, time and avatar. Its header,
 * delete and share buttons report to an optional OnRoomActionListener. Rows look rooms up by their
 * current adapter position with getOrNull, so a stale or missing position leads to a toast or a
 * hidden row instead of an exception. updateRooms() swaps in new results and rebinds every row.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.SwipeItemBinding;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.SecretMessageViewer;
import com.brivivex.katalkcapturer.model.MessageRoom;

import io.realm.kotlin.query.RealmResults;

import java.util.Objects;

import kotlin.collections.CollectionsKt;

// 채팅방 리시트 RecyclerView Adapter
public final class RoomAdapter extends RecyclerView.Adapter {
    /**
     * Must be non-null, because getItemCount() and hasNoRooms() call it directly.
     */
    private RealmResults<MessageRoom> rooms;
    /**
     * Optional; when it is null, the buttons still close swipes, rebind rows and show toasts but
     * report nothing.
     */
    private OnRoomActionListener listener;

    public final class RoomViewHolder extends RecyclerView.ViewHolder {
        private final SwipeItemBinding binding;

        /**
         * Listeners are set once per holder and resolve the room at click time, so a recycled
         * holder acts on the room it currently shows.
         */
        public RoomViewHolder(SwipeItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            binding.headerLayout.setOnClickListener(v -> onItemClick(this, v));
            binding.deleteButton.setOnClickListener(v -> onDeleteClick(this, v));
            binding.shareButton.setOnClickListener(v -> onShareClick(this, v));
        }

        private static final void onItemClick(RoomAdapter.RoomViewHolder holder, View view) {
            holder.openRoom();
        }

        private static final void onDeleteClick(RoomAdapter.RoomViewHolder holder, View view) {
            holder.deleteRoom();
        }

        private static final void onShareClick(RoomAdapter.RoomViewHolder holder, View view) {
            holder.toggleRoomFlag();
        }

        /**
         * The swipe closes first in every case, and removing the room is left to the listener.
         * getOrNull yields null for NO_POSITION (-1) or an index past the end, and then the
         * deleted-room toast appears.
         */
        private final void deleteRoom() {
            binding.swipeLayout.close();
            MessageRoom room = CollectionsKt.getOrNull(rooms, getBindingAdapterPosition());
            if (room != null) {
                OnRoomActionListener eventListener = listener;
                if (eventListener != null)
                    eventListener.onRoomRemoved(room);
            } else {
                showToast(itemView.getContext(), R.string.deleted_room);
            }
        }

        /**
         * With no room at the position it shows a toast and stops. Otherwise it builds the bundle
         * and sets the current room, then rebinds the row so bindRoom() reads the unread count
         * again before the listener is told.
         */
        private final void openRoom() {
            MessageRoom room = CollectionsKt.getOrNull(rooms, getBindingAdapterPosition());
            if (room == null) {
                showToast(itemView.getContext(), R.string.deleted_room_msg);
                return;
            }
            Bundle data = new Bundle();
            data.putString("senderName", room.getSenderName());
            data.putString("packageName", room.getPackageName());
            data.putString("roomName", room.getRoomName());
            // True when room and sender names differ: room "X" with sender "Y" gives true, equal
            // names give false, and Objects.equals treats two nulls as equal.
            data.putBoolean("group", !Objects.equals(room.getRoomName(), room.getSenderName()));
            SecretMessageViewer.setCurrentRoom(room.getRoomName());
            RoomAdapter.this.notifyItemChanged(getBindingAdapterPosition());
            OnRoomActionListener eventListener = listener;
            if (eventListener == null)
                return;
            eventListener.onRoomOpen(data);
        }

        /**
         * Both branches close the swipe and rebind the row; only an existing room reaches
         * onRoomRead, and a missing one shows a toast.
         */
        private final void toggleRoomFlag() {
            MessageRoom room = CollectionsKt.getOrNull(rooms, getBindingAdapterPosition());
            if (room != null) {
                binding.swipeLayout.close();
                OnRoomActionListener eventListener = listener;
                if (eventListener != null)
                    eventListener.onRoomRead(room);
                RoomAdapter.this.notifyItemChanged(getBindingAdapterPosition());
            } else {
                binding.swipeLayout.close();
                RoomAdapter.this.notifyItemChanged(getBindingAdapterPosition());
                showToast(itemView.getContext(), R.string.unsent_message);
            }
        }

        public final SwipeItemBinding getBinding() {
            return binding;
        }
    }

    public RoomAdapter(RealmResults<MessageRoom> rooms) {
        this.rooms = rooms;
    }

    private final void showToast(Context context, int messageId) {
        Toast.makeText(context, context.getString(messageId), Toast.LENGTH_SHORT).show();
    }

    public final MessageRoom getRoom(int position) {
        return CollectionsKt.getOrNull(rooms, position);
    }

    public final boolean hasNoRooms() {
        return rooms.isEmpty();
    }

    /**
     * Uses the holder's binding position rather than the position argument; when that yields no
     * room the whole row is hidden until it is rebound with a room. The fields hold other data
     * than their names: time shows the room name, which falls back to the sender name when null;
     * count shows the formatted time; title shows the unread badge.
     */
    public void bindRoom(RoomViewHolder holder, int position) {
        MessageRoom room = CollectionsKt.getOrNull(rooms, holder.getBindingAdapterPosition());
        if (room == null) {
            holder.getBinding().swipeLayout.setVisibility(View.GONE);
            return;
        }
        holder.getBinding().swipeLayout.setVisibility(View.VISIBLE);
        String roomName = room.getRoomName();
        if (roomName == null)
            roomName = room.getSenderName();
        int count = SecretMessageViewer.getUnreadCount(roomName);
        SwipeItemBinding swipeItem = holder.getBinding();
        // The badge caps at 999: a count of 999 shows "999", and 1000 or more shows "999+".
        if (count > 0) {
            swipeItem.title.setVisibility(View.VISIBLE);
            swipeItem.title.setText(count < 1000 ? String.valueOf(count) : "999+");
        } else {
            swipeItem.title.setVisibility(View.GONE);
        }

        room.loadProfile(swipeItem.avatar);

        // Sender rooms hide the sender line with INVISIBLE, which keeps its space, and drop the
        // icon; other rooms show who sent the message.
        if (room.isSenderRoom()) {
            swipeItem.message.setVisibility(View.INVISIBLE);
            swipeItem.icon.setVisibility(View.GONE);
        } else {
            swipeItem.message.setVisibility(View.VISIBLE);
            swipeItem.message.setText(room.getSenderName());
            swipeItem.icon.setVisibility(View.VISIBLE);
        }

        swipeItem.time.setText(roomName);
        swipeItem.count.setText(room.formatTime());
        // Type 1 rooms show the extra image and a delete icon on the share button; every other
        // type shows the dots icon.
        swipeItem.image.setVisibility(room.getType() == 1 ? View.VISIBLE : View.GONE);
        swipeItem.shareButton.setImageResource(room.getType() == 1 ? R.drawable.ic_delete_vector : R.drawable.ic_dots_vertical);

        // If the message text fails to build, the error is recorded and the row's text is
        // cleared, so a recycled row shows no other room's message.
        try {
            swipeItem.name.setText(room.getDisplayMessage(swipeItem.getRoot().getContext()));
        } catch (RuntimeException e) {
            swipeItem.name.setText(null);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SwipeItemBinding swipeItem = SwipeItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new RoomViewHolder(swipeItem);
    }

    public final void clearListener() {
        this.listener = null;
    }

    public final void setListener(OnRoomActionListener listener) {
        this.listener = listener;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, since no per-item differences are computed.
     */
    public final void updateRooms(RealmResults<MessageRoom> newRooms) {
        this.rooms = newRooms;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRoom((RoomViewHolder) holder, position);

    }

    /**
     * onRoomOpen receives the bundle built in openRoom(); the other two receive the room found at
     * the clicked position.
     */
    public interface OnRoomActionListener {
        void onRoomOpen(Bundle bundle);
        void onRoomRead(MessageRoom room);
        void onRoomRemoved(MessageRoom room);
    }
}
