/*
 * Fills each calllist_item row from a call-log cursor read by fixed column positions, showing the
 * name, number, row id, a month/day time stamp and an icon for the call type. The three type icons
 * are loaded once in the constructor and reused for every row. bindView picks one of them per row
 * from the call type code.
 */
package com.solbevia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbevia.simomate.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class CallLogAdapter extends CursorAdapter {

    private Drawable drawableIncoming;
    private Drawable drawableOutgoing;
    private Drawable drawableMissed;

    /**
     * Drawables are fetched once here, so bindView does no resource lookups per row.
     */
    public CallLogAdapter(Context context, Cursor c) {
        super(context, c);
        this.drawableIncoming = context.getResources().getDrawable(R.drawable.ic_call_log_list_incoming_call);
        this.drawableOutgoing = context.getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call);
        this.drawableMissed = context.getResources().getDrawable(R.drawable.ic_call_log_list_missed_call);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.calllist_item, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Positions are fixed, so the cursor's projection must place _id at 0, the name at 1, the
        // date at 4, the number at 7 and the type at 8.
        int PROJECTION_NUMBER_INDEX = 7;
        int PROJECTION_ID_INDEX = 0;
        int PROJECTION_DATE_INDEX = 4;
        int PROJECTION_CALL_TYPE_INDEX = 8;

        String number = cursor.getString(PROJECTION_NUMBER_INDEX);

        int _id = cursor.getInt(PROJECTION_ID_INDEX);

        long time = cursor.getLong(PROJECTION_DATE_INDEX);

        int type = cursor.getInt(PROJECTION_CALL_TYPE_INDEX);

        TextView contact_name = (TextView) view.findViewById(R.id.calllog_name);
        TextView contact_number = (TextView) view.findViewById(R.id.calllog_number);
        TextView _idview = (TextView) view.findViewById(R.id.calllog_id);
        TextView call_time = (TextView) view.findViewById(R.id.calllog_date);
        ImageView call_flag = (ImageView) view.findViewById(R.id.call_type_icon);

        contact_name.setText(cursor.getString(1));
        contact_number.setText(number);

        // The kk pattern writes the hour as 1 to 24, so an hour of 0 is shown as 24.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd kk:mm");
        call_time.setText(sdf.format(new Date(time)));

        // Default icon, kept only when the type matches none of the cases below.
        call_flag.setImageResource(R.drawable.signal_1);
        // The row id is written into the row as text.
        _idview.setText("" + _id);

        switch (type) {
        case CallLog.Calls.INCOMING_TYPE:
            call_flag.setImageDrawable(this.drawableIncoming);
            break;
        case CallLog.Calls.OUTGOING_TYPE:
            call_flag.setImageDrawable(this.drawableOutgoing);
            break;
        case CallLog.Calls.MISSED_TYPE:
            call_flag.setImageDrawable(this.drawableMissed);
            break;
        default:
            break;
        }
    }
}
