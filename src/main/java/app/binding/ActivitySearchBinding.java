package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivivex.katalkcapturer.R;

/**
 * Views of the search screen (layout activity_search).
 */
public final class ActivitySearchBinding {
    private final LinearLayout rootView;
    public final Button backButton;
    public final TextView emptyView;
    public final RecyclerView resultList;
    public final Button searchButton;
    public final EditText searchInput;

    private ActivitySearchBinding(LinearLayout rootView) {
        this.rootView = rootView;
        backButton = rootView.findViewById(R.id.backButton);
        emptyView = rootView.findViewById(R.id.emptyView);
        resultList = rootView.findViewById(R.id.resultList);
        searchButton = rootView.findViewById(R.id.searchButton);
        searchInput = rootView.findViewById(R.id.searchInput);
    }

    public static ActivitySearchBinding inflate(LayoutInflater inflater) {
        return new ActivitySearchBinding((LinearLayout) inflater.inflate(R.layout.activity_search, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
