// Stand-in for OnRangeSelectedListener of MaterialCalendarView (see MaterialCalendarView.java in this folder).
package com.prolificinteractive.materialcalendarview;

import java.util.List;

public interface OnRangeSelectedListener {
    /** Every day of the selected range, first day first. */
    void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates);
}
