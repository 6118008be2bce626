package app.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.model.NotificationMessage;

import java.util.ArrayList;
import java.util.List;

import cache.BitmapCache;

/**
 * The floating panel's list: the captured messages in arrival order, each row with the sender's
 * avatar from the shared cache (a default icon without one), name and text.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    private final List<NotificationMessage> messages = new ArrayList<>();
    private BitmapCache imageCache;

    static final class MessageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView avatarView;
        private final TextView senderView;
        private final TextView textView;

        MessageViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.message_avatar);
            senderView = itemView.findViewById(R.id.message_sender);
            textView = itemView.findViewById(R.id.message_text);
        }
    }

    public void addMessage(NotificationMessage message) {
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    public void clearMessages() {
        messages.clear();
        notifyDataSetChanged();
    }

    public void setImageCache(BitmapCache cache) {
        this.imageCache = cache;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bubble_message_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        NotificationMessage message = messages.get(position);
        Bitmap avatar = imageCache != null ? imageCache.get(message.getSenderName()) : null;
        if (avatar != null)
            holder.avatarView.setImageBitmap(avatar);
        else
            holder.avatarView.setImageResource(R.drawable.io_ic_person);
        holder.senderView.setText(message.getSenderName());
        // Pictures show as their label rather than the saved file's path.
        holder.textView.setText(message.getDisplayText(holder.itemView.getContext()));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
