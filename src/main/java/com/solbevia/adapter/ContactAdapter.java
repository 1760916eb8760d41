/*
 * Binds phone-contact rows to the peopleinfo layout. Each row shows the display name, or the
 * number when no name is set, a labelled number line, and a contact photo fetched through the
 * shared ContactPhotoLoader. Rows whose number is null or empty are left after the view holder is
 * attached, with no text or photo set.
 */
package com.solbevia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.solbevia.phone.ContactPhotoLoader;
import com.solbevia.simomate.R;

public class ContactAdapter extends CursorAdapter {

    Context context;

    private ContactPhotoLoader mContactPhotoLoader;

    public ContactAdapter(Context context, Cursor c,
            ContactPhotoLoader contactPhotoLoader) {
        super(context, c);
        this.context = context;
        mContactPhotoLoader = contactPhotoLoader;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A new holder is built on every bind and stored as the view's tag, so the tag always
        // points at this view's children.
        ViewBinder holder = new ViewBinder();
        holder.headImg = (QuickContactBadge) view
                .findViewById(R.id.contactImage);
        holder.peopleName = (TextView) view.findViewById(R.id.peopleName);
        holder.peopleNumber = (TextView) view.findViewById(R.id.peopleNumber);
        view.setTag(holder);
        String photoId = cursor.getString(cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
        String number = cursor
                .getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

        String name = cursor.getString(cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        if (name == null) {
            name = "";
        }
        // A null or empty number ends binding before any text or photo is set.
        if (number != null) {
            if (!number.equals("")) {
                if (name.equals("")) {
                    holder.peopleName.setText(number);
                } else {
                    holder.peopleName.setText(name);
                }
                // The number line is the localized contact_num label, a colon, then the number.
                holder.peopleNumber.setText(context.getResources().getString(
                        R.string.contact_num)
                        + ":" + number);
            } else {
                return;
            }
            // A missing photo id is passed to the loader as 0.
            if (photoId == null) {
                photoId = "0";
            }
            mContactPhotoLoader.loadPhoto(holder.headImg,
                    Long.parseLong(photoId));
        } else {
            return;
        }

    }

    /**
     * Holds the three child views of one row.
     */
    public final class ViewBinder {
        public QuickContactBadge headImg;
        public TextView peopleName;
        public TextView peopleNumber;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        return LayoutInflater.from(context).inflate(R.layout.peopleinfo, null);
    }

}
