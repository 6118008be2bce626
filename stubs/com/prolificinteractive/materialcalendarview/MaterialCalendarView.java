// Stand-in for MaterialCalendarView (com.prolificinteractive:material-calendarview): the served 1.4.3 is built on the
// old support library and the androidx-era 2.x is not served. A month grid with previous/next month arrows, in range
// selection: a first tap marks a day, a second tap selects every day between the two and tells the
// OnRangeSelectedListener. Each day cell carries its CalendarDay as its tag.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MaterialCalendarView extends LinearLayout {
    private final TextView title;
    private final GridLayout grid;
    private final Calendar month = Calendar.getInstance();
    private final List<CalendarDay> selection = new ArrayList<>();
    private CalendarDay firstTap;
    private OnRangeSelectedListener rangeListener;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        title = cell("");
        title.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(arrow("<", -1));
        header.addView(title);
        header.addView(arrow(">", 1));
        grid = new GridLayout(context);
        grid.setColumnCount(7);
        addView(header);
        addView(grid);
        month.set(Calendar.DAY_OF_MONTH, 1);
        showMonth();
    }

    public void setOnRangeSelectedListener(OnRangeSelectedListener listener) {
        rangeListener = listener;
    }

    private TextView arrow(String text, int step) {
        TextView view = cell(text);
        view.setOnClickListener(v -> {
            month.add(Calendar.MONTH, step);
            showMonth();
        });
        return view;
    }

    private TextView cell(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setMinWidth((int) (40 * getResources().getDisplayMetrics().density));
        view.setPadding(0, 12, 0, 12);
        return view;
    }

    private void showMonth() {
        title.setText(month.get(Calendar.YEAR) + "." + (month.get(Calendar.MONTH) + 1));
        grid.removeAllViews();
        // Weeks start on Sunday here and no row of weekday names is drawn, unlike the library,
        // which shows weekday labels above the days.
        for (int i = Calendar.SUNDAY; i < month.get(Calendar.DAY_OF_WEEK); i++) {
            grid.addView(cell(""));
        }
        for (int d = 1; d <= month.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            CalendarDay day = CalendarDay.from(month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1, d);
            TextView view = cell(String.valueOf(d));
            view.setTag(day);
            if (selection.contains(day) || day.equals(firstTap)) {
                view.setBackgroundColor(Color.LTGRAY);
            }
            view.setOnClickListener(v -> onDayClicked(day));
            grid.addView(view);
        }
    }

    /**
     * Every tap goes through range selection in this stub, whatever the selection mode. The
     * library selects a single day by default and reports ranges only after
     * setSelectionMode(SELECTION_MODE_RANGE).
     */
    private void onDayClicked(CalendarDay day) {
        selection.clear();
        if (firstTap == null) {
            firstTap = day;
            showMonth();
            return;
        }
        CalendarDay first = firstTap.isAfter(day) ? day : firstTap;
        CalendarDay last = firstTap.isAfter(day) ? firstTap : day;
        firstTap = null;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(first.getYear(), first.getMonth() - 1, first.getDay());
        for (CalendarDay d = first; !d.isAfter(last); ) {
            selection.add(d);
            c.add(Calendar.DAY_OF_MONTH, 1);
            d = CalendarDay.from(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        }
        showMonth();
        if (rangeListener != null) {
            rangeListener.onRangeSelected(this, new ArrayList<>(selection));
        }
    }
}
