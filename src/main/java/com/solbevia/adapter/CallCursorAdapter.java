/*
 * Binds call-log rows into a resource layout by pairing each column name in the from array with
 * the view id at the same position in the to array, turning raw values into display text before
 * setting them. Date columns become relative labels, type codes become Chinese call-kind labels,
 * empty cached names fall back to the number, and durations become mm:ss. Only TextView targets
 * are filled, and every text goes through setText, which a subclass can override.
 */
package com.solbevia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CallCursorAdapter extends ResourceCursorAdapter {

    /**
     * Column names, kept parallel to mTo; it needs at least as many entries as mTo, because the
     * loop runs over mTo's length.
     */
    private String[] mOriginalFrom;

    private int[] mTo;

    /**
     * Minutes in one day, the unit for the relative-date thresholds below.
     */
    final int DAY = 1440;

    public CallCursorAdapter(Context context, int layout, Cursor c, String[] from,
            int[] to) {
        super(context, layout, c);
        mOriginalFrom = from;
        mTo = to;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final View[] children = new View[mTo.length];
        String value;

        for (int i = 0; i < children.length; i++) {
            children[i] = view.findViewById(mTo[i]);
            // Every column is first read as a string, then reinterpreted by column name below.
            value = cursor.getString(cursor.getColumnIndex(mOriginalFrom[i]));

            // Target views of any other type are left untouched.
            if (children[i] instanceof TextView) {

                if (CallLog.Calls.DATE.equals(mOriginalFrom[i])) {
                    long callTime = Long.parseLong(value);
                    long currentTime = (new Date()).getTime();

                    // minutes elapsed since the call
                    long elapsedMinutes = (currentTime - callTime) / (1000 * 60);
                    // Worked example: 90 elapsed minutes gives 1 plus the hours-ago label, 2000
                    // gives the yesterday label, and 3000 gives the day-before-yesterday label.
                    // 5000 lies between three and seven days, so it falls to the final branch as
                    // 5000 / 1440 = 3 plus the days-ago label.
                    if (elapsedMinutes < 60) {
                        value = elapsedMinutes + "分钟前";
                    } else if (elapsedMinutes >= 60 && elapsedMinutes < DAY) {
                        value = (elapsedMinutes / 60) + "小时前";
                    } else if (elapsedMinutes >= DAY && elapsedMinutes < (2 * DAY)) {
                        value = "昨天";
                    } else if (elapsedMinutes >= (2 * DAY) && elapsedMinutes < (3 * DAY)) {
                        value = "前天";
                    } else if (elapsedMinutes >= (7 * DAY)) {

                        // Calls a week old or older show the calendar month and day of the call
                        // instead of a relative label.
                        SimpleDateFormat sdf = new SimpleDateFormat("M月dd日");
                        value = sdf.format(new Date(callTime));
                    } else {
                        value = (elapsedMinutes / DAY) + "天前";
                    }
                } else if (CallLog.Calls.TYPE.equals(mOriginalFrom[i])) {
                    int type = Integer.parseInt(value);
                    // Call types other than these three keep their numeric code as the text.
                    if (CallLog.Calls.INCOMING_TYPE == type) {
                        value = "已接电话";
                    } else if (CallLog.Calls.OUTGOING_TYPE == type) {
                        value = "已拨电话";
                    } else if (CallLog.Calls.MISSED_TYPE == type) {
                        value = "未接电话";
                    }

                } else if (CallLog.Calls.CACHED_NAME.equals(mOriginalFrom[i])) {
                    // A missing or empty cached name is replaced by the NUMBER column of the same
                    // row.
                    if (value == null || "".equals(value)) {
                        value = cursor.getString(cursor
                                .getColumnIndex(CallLog.Calls.NUMBER));
                    }
                    // Texts longer than 13 characters are cut to their first 13 plus three dots,
                    // so a 15-digit number shows 13 digits and then the dots.
                    if (value.length() > 13) {
                        value = value.substring(0, 13) + "...";
                    }
                } else if (CallLog.Calls.DURATION.equals(mOriginalFrom[i])) {
                    // A null or non-positive duration leaves this view empty.
                    if (value == null) {
                        setText((TextView) children[i], "");
                        continue;
                    }
                    long duration = Long.parseLong(value);
                    StringBuilder strTime = new StringBuilder();
                    if (duration <= 0) {
                        setText((TextView) children[i], "");
                        continue;
                    }
                    // Worked example: 125 seconds gives minutes 2 and seconds 5, padded to 02:05.
                    // 725 seconds gives 12:05, where the minutes already have two digits and get
                    // no padding.
                    int minutes = (int) duration / 60;
                    int seconds = (int) duration % 60;
                    if (minutes < 10) {
                        strTime.append("0").append(minutes).append(":");
                        if (seconds < 10) {
                            strTime.append("0").append(seconds);
                        } else {
                            strTime.append(seconds);
                        }
                    } else {
                        strTime.append(minutes).append(":");
                        if (seconds < 10) {
                            strTime.append("0").append(seconds);
                        } else {
                            strTime.append(seconds);
                        }
                    }
                    value = strTime.toString();
                }
                setText((TextView) children[i], value);
            }
        }
    }

    /**
     * All text reaches a view through this method, so a subclass can change how it is applied.
     */
    public void setText(TextView v, String text) {
        v.setText(text);
    }
}
