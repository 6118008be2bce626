package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivex.katalkcapturer.R;
import com.daasuu.bl.BubbleLayout;

/**
 * Views of one message row (layout bubble): date header, unread divider, avatar, sender, bubble or picture, time.
 */
public final class BubbleBinding {
    private final View rootView;
    public final View contentLayout;
    public final TextView titleText;
    public final TextView footerText;
    public final ImageView msgImageIcon;
    public final TextView timeText;
    public final BubbleLayout bubbleLayout;
    public final TextView bodyText;
    public final TextView senderText;
    public final ImageView badgeView;
    public final TextView statusText;

    private BubbleBinding(View rootView) {
        this.rootView = rootView;
        contentLayout = rootView.findViewById(R.id.contentLayout);
        titleText = rootView.findViewById(R.id.titleText);
        footerText = rootView.findViewById(R.id.footerText);
        msgImageIcon = rootView.findViewById(R.id.msgImageIcon);
        timeText = rootView.findViewById(R.id.timeText);
        bubbleLayout = rootView.findViewById(R.id.bubbleLayout);
        bodyText = rootView.findViewById(R.id.bodyText);
        senderText = rootView.findViewById(R.id.senderText);
        badgeView = rootView.findViewById(R.id.badgeView);
        statusText = rootView.findViewById(R.id.statusText);
    }

    public View getRoot() {
        return rootView;
    }

    public static BubbleBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new BubbleBinding(inflater.inflate(R.layout.bubble, parent, attachToParent));
    }
}
