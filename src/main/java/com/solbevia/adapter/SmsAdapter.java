/*
 * Binds conversation summary rows to talk_list_view, reading thread columns by fixed positions
 * from converstion_table. Each thread's number is resolved to contact data through the
 * application's PortManager. A row shows the contact name or the raw number, a message count,
 * unread, draft and failure markers, a formatted date and the snippet, and it asks
 * ContactPhotoLoader for the avatar. The constructor requires the application context to be a
 * SimoApp.
 */
package com.solbevia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbevia.db.Tableinfo.converstion_table;
import com.solbevia.phone.ContactPhotoLoader;
import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.stack.port.PortManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SmsAdapter extends CursorAdapter {

    private PortManager mPortManager;

    /**
     * Contact lookup result for the row bound last, replaced on every bind. Index 2 is used as the
     * display name and index 3 as the photo id.
     */
    private String[] contact = new String[4];

    private ContactPhotoLoader mContactPhotoLoader;

    public SmsAdapter(Context context, Cursor c,
            ContactPhotoLoader contactPhotoLoader) {
        super(context, c);

        // The cast throws ClassCastException unless the app's Application object is a SimoApp.
        mPortManager = ((SimoApp) (context.getApplicationContext())).getPortManager();
        mContactPhotoLoader = contactPhotoLoader;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView headImg = (ImageView) view.findViewById(R.id.image);
        TextView personView = (TextView) view.findViewById(R.id.sms_name);
        TextView dateView = (TextView) view.findViewById(R.id.sms_date);
        TextView bodyView = (TextView) view.findViewById(R.id.sms_body);
        TextView countView = (TextView) view.findViewById(R.id.sms_count);
        TextView caogaoView = (TextView) view.findViewById(R.id.sms_caogao);
        ImageView failView = (ImageView) view.findViewById(R.id.sms_fail);
        ImageView unReadView = (ImageView) view.findViewById(R.id.image_unread);
        TextView threadIdView = (TextView) view.findViewById(R.id.thread_id);
        String content = cursor.getString(converstion_table.SNIPPET_INDEX);
        boolean hasUnreadMessages;
        boolean hasDraft;
        boolean hasFailSms;

        String number = cursor.getString(converstion_table.CONTACTS_INDEX);
        contact = mPortManager.mPlatform.getContactByNumber(number);

        // A null or empty name at index 2 falls back to the thread's number.
        if (contact[2] == null || "".equals(contact[2])) {
            personView.setText(number);
        } else {
            personView.setText(contact[2]);
        }

        String messageCount = String.valueOf(cursor.getInt(converstion_table.MESSAGE_COUNT_INDEX));
        long threadId = cursor.getLong(converstion_table.ID_INDEX);
        // Each flag column counts only when it equals exactly 1, and any other value is taken as
        // false.
        if (cursor.getInt(converstion_table.UNREAD_INDEX) == 1) {
            hasUnreadMessages = true;
        } else {
            hasUnreadMessages = false;
        }
        if (cursor.getInt(converstion_table.HAS_DRAFT_INDEX) == 1) {
            hasDraft = true;
        } else {
            hasDraft = false;
        }
        if (cursor.getInt(converstion_table.ERROR_INDEX) == 1) {
            hasFailSms = true;
        } else {
            hasFailSms = false;
        }

        if (hasUnreadMessages) {
            unReadView.setVisibility(View.VISIBLE);
        } else {
            unReadView.setVisibility(View.GONE);
        }

        if (hasFailSms) {
            failView.setVisibility(View.VISIBLE);
        } else {
            failView.setVisibility(View.GONE);
        }

        if (hasDraft) {
            caogaoView.setVisibility(View.VISIBLE);
        } else {
            caogaoView.setVisibility(View.GONE);
        }
        // The count is shown in parentheses, so 3 messages become (3).
        countView.setText("(" + messageCount + ")");
        String date = getDateStr(cursor.getLong(converstion_table.DATE_INDEX));
        dateView.setText(date);
        // A null or empty snippet shows the localized no_subject string.
        if (content == null || content.equals("")) {
            bodyView.setText(context.getResources().getString(R.string.no_subject));
        } else {
            bodyView.setText(content);
        }
        String photoId = contact[3];
        // The thread view holds the thread id and the number with one space between them, so 42
        // and 5551234 give 42 5551234.
        threadIdView.setText(String.valueOf(threadId) + " " + number);
        // Long.parseLong throws NumberFormatException when the photo id at index 3 is null or not
        // numeric.
        mContactPhotoLoader.loadPhoto(headImg,
                Long.parseLong(photoId));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        return LayoutInflater.from(context).inflate(R.layout.talk_list_view, null);
    }

    /**
     * Formats a millisecond time stamp in the default time zone as a two-digit month, a dash, a
     * two-digit day, then 24-hour hours and minutes.
     */
    private String getDateStr(long time) {
        Date date = new Date(time);
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
        return formatter.format(date);
    }
}
