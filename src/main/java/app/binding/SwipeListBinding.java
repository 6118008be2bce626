package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivivex.katalkcapturer.R;

/**
 * Views of the room list screen (layout swipe_list).
 */
public final class SwipeListBinding {
    private final RelativeLayout rootView;
    public final Button actionButton;
    public final Button backButton;
    public final Button closeButton;
    public final RadioButton firstRadio;
    public final TextView footerText;
    public final Button imageOne;
    public final Button imageThree;
    public final Button imageTwo;
    public final RadioGroup radioGroup;
    public final RecyclerView recyclerView;
    public final LinearLayout rightPanel;
    public final RadioButton secondRadio;
    public final SwipeRefreshLayout swipeRefresh;
    public final TextView titleText;

    private SwipeListBinding(RelativeLayout rootView) {
        this.rootView = rootView;
        actionButton = rootView.findViewById(R.id.actionButton);
        backButton = rootView.findViewById(R.id.backButton);
        closeButton = rootView.findViewById(R.id.closeButton);
        firstRadio = rootView.findViewById(R.id.first_radio);
        footerText = rootView.findViewById(R.id.footerText);
        imageOne = rootView.findViewById(R.id.imageOne);
        imageThree = rootView.findViewById(R.id.imageThree);
        imageTwo = rootView.findViewById(R.id.imageTwo);
        radioGroup = rootView.findViewById(R.id.radioGroup);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        rightPanel = rootView.findViewById(R.id.rightPanel);
        secondRadio = rootView.findViewById(R.id.second_radio);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        titleText = rootView.findViewById(R.id.titleText);
    }

    public static SwipeListBinding inflate(LayoutInflater inflater) {
        return new SwipeListBinding((RelativeLayout) inflater.inflate(R.layout.swipe_list, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
