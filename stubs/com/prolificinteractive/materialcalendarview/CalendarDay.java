// Stand-in for CalendarDay of MaterialCalendarView (com.prolificinteractive:material-calendarview): the served 1.4.3
// is built on the old support library and the androidx-era 2.x is not served. One day; months are 1-based as in 2.x.
package com.prolificinteractive.materialcalendarview;

public final class CalendarDay {
    private final int year;
    private final int month;
    private final int day;

    private CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static CalendarDay from(int year, int month, int day) {
        return new CalendarDay(year, month, day);
    }

    public int getYear() {
        return year;
    }

    /** 1 for January. */
    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public boolean isAfter(CalendarDay other) {
        return (year * 12 + month) * 31 + day > (other.year * 12 + other.month) * 31 + other.day;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CalendarDay && ((CalendarDay) o).year == year && ((CalendarDay) o).month == month
                && ((CalendarDay) o).day == day;
    }

    @Override
    public int hashCode() {
        return (year * 12 + month) * 31 + day;
    }

    @Override
    public String toString() {
        return "CalendarDay{" + year + "-" + month + "-" + day + "}";
    }
}
