/*
 * Binds the messages of one conversation to message_header_view rows, reading body, type, date, id
 * and status by fixed column positions from message_table. The type decides which side the bubble
 * sits on and its background. The status decides whether the failure icon shows, and the date is
 * shown as a time followed by a date from DateUtils.
 */
package com.solbevia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solbevia.db.Tableinfo.message_table;
import com.solbevia.simomate.R;

public class MessageListAdapter extends CursorAdapter {

    /**
     * Type of the row bound last; every bindView call overwrites it.
     */
    private int type;

    public MessageListAdapter(Context context, Cursor c) {
        super(context, c);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView dateView = (TextView) view.findViewById(R.id.content_date);
        TextView bodyView = (TextView) view.findViewById(R.id.content_sms);
        TextView idView = (TextView) view.findViewById(R.id.smsid);
        RelativeLayout msgView = (RelativeLayout) view.findViewById(R.id.msg_view);
        // The layout params are changed in place and rows may be reused, so each branch below
        // clears the opposite alignment rule before adding its own.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) msgView.getLayoutParams();
        ImageView failView = (ImageView) view.findViewById(R.id.sms_failed_image);
        String messageBody;
        boolean hasFailed;

        // A status of 0 marks failure.
        messageBody = cursor.getString(message_table.BODY_INDEX);
        type = cursor.getInt(message_table.TYPE_INDEX);
        Long messageDate = cursor.getLong(message_table.DATE_INDEX);
        // The message id is written into the row as text.
        idView.setText(cursor.getString(message_table.ID_INDEX).toString());
        if (cursor.getInt(message_table.STATUS_INDEX) == 0) {
            hasFailed = true;
        } else {
            hasFailed = false;
        }

        CharSequence timeClause = null;
        CharSequence dateClause = null;

        // Both clauses format the same instant. The time uses abbreviated, capitalized AM/PM, and
        // the row shows time, a comma, then date.
        timeClause = DateUtils.formatDateRange(context, messageDate, messageDate,
                DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
        dateClause = DateUtils.formatDateRange(context, messageDate, messageDate,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

        // Type 1 aligns the bubble to the parent's left with the sentbox background, and type 0
        // aligns it right with the new-message background. Any other type leaves text, alignment
        // and background as they were.
        if (type == 1) {
            bodyView.setText(messageBody);
            dateView.setText(timeClause + "," + dateClause);
            failView.setVisibility(View.GONE);
            // Passing 0 removes a right-alignment rule that a reused row may still carry; without
            // it both rules would apply at once.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            msgView.setBackgroundDrawable(context.getResources().getDrawable(
                    R.drawable.listitem_background_sentbox));
        } else if (type == 0) {
            bodyView.setText(messageBody);
            dateView.setText(timeClause + "," + dateClause);
            failView.setVisibility(View.GONE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            msgView.setBackgroundDrawable(context.getResources().getDrawable(
                    R.drawable.listitem_background_newmsg));
        }

        // Runs after the type branches, which both hide the icon, so the status value decides the
        // final visibility.
        if (hasFailed) {
            failView.setVisibility(View.VISIBLE);
        } else {
            failView.setVisibility(View.GONE);
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.message_header_view, null);
    }
}
