package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivivex.katalkcapturer.R;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

/**
 * Views of the room screen (layout calendar): the message list, the calendar and the search/input bar.
 */
public final class CalendarBinding {
    private final View rootView;
    public final RecyclerView listView;
    public final MaterialCalendarView calendarView;
    public final TextView headerText;
    public final TextView summaryText;
    public final EditText searchField;
    public final ImageButton firstButton;
    public final ImageButton previousButton;
    public final ImageButton nextButton;
    public final ImageButton thirdButton;
    public final ImageButton fourthButton;
    public final ImageButton fifthButton;

    private CalendarBinding(View rootView) {
        this.rootView = rootView;
        listView = rootView.findViewById(R.id.listView);
        calendarView = rootView.findViewById(R.id.calendarView);
        headerText = rootView.findViewById(R.id.headerText);
        summaryText = rootView.findViewById(R.id.summaryText);
        searchField = rootView.findViewById(R.id.searchField);
        firstButton = rootView.findViewById(R.id.firstButton);
        previousButton = rootView.findViewById(R.id.previousButton);
        nextButton = rootView.findViewById(R.id.nextButton);
        thirdButton = rootView.findViewById(R.id.thirdButton);
        fourthButton = rootView.findViewById(R.id.fourthButton);
        fifthButton = rootView.findViewById(R.id.fifthButton);
    }

    public View getRoot() {
        return rootView;
    }

    public static CalendarBinding inflate(LayoutInflater inflater) {
        return new CalendarBinding(inflater.inflate(R.layout.calendar, null, false));
    }
}
