package app.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivex.katalkcapturer.R;

/**
 * Views of layout card_recycler, the floating panel: the message list and its buttons on a card,
 * which is the root.
 */
public final class CardRecyclerBinding {
    public final CardView cardView;
    public final RecyclerView recyclerView;
    public final View shareButton;
    public final View deleteButton;
    public final View backButton;
    public final View moreButton;
    public final View editButton;

    private CardRecyclerBinding(CardView root) {
        this.cardView = root;
        this.recyclerView = root.findViewById(R.id.recycler_view);
        this.shareButton = root.findViewById(R.id.share_button);
        this.deleteButton = root.findViewById(R.id.delete_button);
        this.backButton = root.findViewById(R.id.back_button);
        this.moreButton = root.findViewById(R.id.more_button);
        this.editButton = root.findViewById(R.id.edit_button);
    }

    public CardView getRoot() {
        return cardView;
    }

    public static CardRecyclerBinding inflate(LayoutInflater inflater) {
        return new CardRecyclerBinding((CardView) inflater.inflate(R.layout.card_recycler, null, false));
    }
}
