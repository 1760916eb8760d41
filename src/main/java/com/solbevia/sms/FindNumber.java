/*
 * Lets the user pick phone numbers from the device contacts in a checkbox list and hands them back
 * to the calling activity. onCreate first needs the app's service; without it the activity opens
 * the startup screen and closes. It then queries visible contact phone rows sorted by name and
 * shows them through the inner cursor adapter. Taps and the two menu actions keep checkedPositions
 * and nameNum in step, the adapter draws each box from checkedPositions, and the confirm button
 * returns nameNum as the "selected_nums" extra with RESULT_OK.
 */
package com.solbevia.sms;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.SimoStartupView;

import java.util.ArrayList;
import java.util.List;

public class FindNumber extends ListActivity {
	private static final String tag = "FindNumber";
    public static final int FINDNUMBER_ACTIVITY_REQUESTCODE = 3;	
	
    private static final int MENU_CHECK_ALL = 1; // 全选
    private static final int MENU_INVERT = 2; // 反选

    /** context */
    private Context context = null; 
    /** Checkbox */
    private RelativeLayout row;
    /**
     * The click listener reassigns these row fields on every tap, and getView also reassigns
     * checkBox, so they only refer to the row touched most recently.
     */
    private CheckBox checkBox;
    private TextView name;
    private TextView num;
	/**
	 * Result string built from one "name<number>, " piece per selected row, trailing separator
	 * included; picking two rows gives "Ann<123>, Bob<456>, ".
	 */
	private String nameNum = "";
	/**
	 * List indexes of checked rows, boxed as Integer; getView reads it to set each box.
	 */
	private List<Integer> checkedPositions = new ArrayList<Integer>();

    /** The initial selection of the list. */
    protected int mInitialSelection = -1;

    private ContactCheckBoxAdapter mContactCheckBoxAdapter = null;

    /**
     * Latest contact query; every menu action replaces it with a fresh one.
     */
    private Cursor mCursor = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);	/* 对Title的处理 */
    	setContentView(R.layout.findnumberlist);
		context = getApplicationContext();
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.find_contact_title);
    	
    	// Check the valid of service instance.
        SimoMateService mSimoMateService = ((SimoApp)getApplicationContext()).getService();
        // Without the service the rest of the setup is skipped, so no query runs and no listeners
        // are attached.
        if (mSimoMateService == null) {
            startActivity(new Intent(FindNumber.this, SimoStartupView.class));
            finish();
        } else {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        mCursor = queryContact();
        setAdapter(mCursor);
        
		// set ListView item click listener
		OnItemClickListener listener = new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The child indexes depend on the findnumbercheckbox layout order: box at 0, name
				// at 1, number at 2.
				row = (RelativeLayout)view;
				checkBox = (CheckBox)row.getChildAt(0);
				num = (TextView)row.getChildAt(2);
				name = (TextView)row.getChildAt(1);
				
				String peopleNumber = num.getText().toString();
				// Drops everything up to the first colon, which strips the label that bindView
				// puts in front of the number; "X:555" becomes "555", and text with no colon is
				// kept whole because indexOf returns -1.
				peopleNumber = peopleNumber.substring(peopleNumber.indexOf(":")+1,peopleNumber.length());	

				if (checkedPositions.contains(new Integer(position))) {
					checkBox.setChecked(false);
					checkedPositions.remove(new Integer(position));
					// Removes exactly the piece the else branch appended for this row, built from
					// the same shown name and number.
					nameNum = nameNum.replace(name.getText().toString() 
	        				+ "<" + peopleNumber + ">, ", "");	
				}else {
					checkBox.setChecked(true);
					checkedPositions.add(new Integer(position));
					// The name view shows the number when the contact has no name, so the piece
					// uses whatever is displayed.
					nameNum = nameNum.concat(name.getText().toString()
	        				+ "<" + peopleNumber + ">, ");					
				}
			}
		};
		getListView().setOnItemClickListener(listener);
		
		Button checktrue = (Button)findViewById(R.id.trueNum);
		Button checkcancel = (Button)findViewById(R.id.cancel);
		checktrue.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				// The result must be set before finish so the caller receives it.
				setNumResult(nameNum);				
				finish();
			}				
		});
		checkcancel.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				// No result is set here, so the caller gets the default RESULT_CANCELED.
				nameNum = "";
				checkedPositions.clear();
				finish();
			}				
		});
        }
    }
    
    private Cursor queryContact() {
		ContentResolver resolver = getContentResolver();
		// Limits the list to phone rows whose contact is in a visible group.
		String selection = ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP + " = 1";
		// checkedPositions follows this localized name order, which the menu loops also walk.
		String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC"; 
		// The code later reads DISPLAY_NAME and DATA1 from this cursor, so the shared projection
		// has to contain both columns.
		Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				SimoMateService.LEGACY_PHONES_PROJECTION, selection, null, sortOrder);
		return cursor;
	}   
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mContactCheckBoxAdapter != null && mContactCheckBoxAdapter.getCursor() != null) {
			mContactCheckBoxAdapter.getCursor().close();
		}
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}
	
    private void setAdapter(Cursor cursor) {
    	// A null or empty cursor shows the empty-text view and hides the list.
    	if(cursor==null ||cursor.getCount()<1 ){
    		((TextView)findViewById(R.id.emptyText)).setVisibility(View.VISIBLE);
    		getListView().setVisibility(View.GONE);
    	}
		if (cursor != null) {
			cursor.moveToFirst();
		}
    	// The adapter is created once; later calls swap in the new cursor with changeCursor, which
    	// also closes the previous one.
    	if (mContactCheckBoxAdapter == null) {
    		mContactCheckBoxAdapter = new ContactCheckBoxAdapter(this, cursor);
    		setListAdapter(mContactCheckBoxAdapter);
    	}else {
    		mContactCheckBoxAdapter.changeCursor(cursor);
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Boxed on purpose so checkedPositions.contains(i) and .remove(i) match by value.
    	Integer i=0;
		String name;
		String number;
		
    	// Both menu actions rebuild nameNum from scratch out of a new query rather than editing
    	// the existing string.
    	nameNum = "";
    	mCursor = queryContact();
    	switch (item.getItemId()) {
    	case MENU_CHECK_ALL: {
        	checkedPositions.clear();
    		if (mCursor != null && mCursor.moveToFirst()) {					
				do {
					name = mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					number = mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
					// Rows without a number are skipped but still advance i, so positions keep
					// matching list rows; with rows A (no number) and B, B gets position 1.
					if (number == null || number.equals("")) {
						i++;
						continue;
					}
					if (name == null) {
						// Same fallback as the display: a row without a name uses its number.
						name = number;
					}
					checkedPositions.add(i);
					nameNum = nameNum.concat(name + "<" + number + ">, ");
					i++;
				} while (mCursor.moveToNext());
			}
    		
    		// Rebinding makes the list redraw, so getView shows the new checkedPositions.
    		setAdapter(mCursor);
    		break;
    	}
    	case MENU_INVERT: {    		
    		if (mCursor != null && mCursor.moveToFirst()) {
				do {
					name = mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					number = mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
					if (number == null || number.equals("")) {
						i++;
						continue;
					}
					if (name == null) {
						name = number;
					}
					// Flips each numbered row: checked {0,2} over four numbered rows becomes
					// {1,3}, and nameNum then holds only the newly checked rows.
					if (!checkedPositions.contains(i)) {
						checkedPositions.add(i);
						nameNum = nameNum.concat(name + "<" + number + ">, ");
					}else {
						checkedPositions.remove(i);
					}
					i++;	
				} while (mCursor.moveToNext());
			}
    		
    		setAdapter(mCursor);
    		break;
    	}     		
    	}
    	return super.onContextItemSelected(item);
    }

    private void setNumResult(String selectedNums) {
		Intent intent = new Intent();
		// The caller reads the selection under the "selected_nums" key.
		intent.putExtra("selected_nums", selectedNums);
		setResult(Activity.RESULT_OK, intent); 
	}
    
	/**
	 * ContactCheckBoxAdapter extends CursorAdapter.
	 */
	private class ContactCheckBoxAdapter extends CursorAdapter {

		public ContactCheckBoxAdapter(Context context, Cursor c) {
			super(context, c);
		}

		public final class ViewBinder {
			public TextView peopleName;
			public TextView peopleNumber;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A new holder is made and stored as the row tag on every bind; the code never reads
			// the tag back.
			ViewBinder holder = new ViewBinder();
			holder.peopleName = (TextView)view.findViewById(R.id.namecheckbox);
			holder.peopleNumber = (TextView)view.findViewById(R.id.numcheckbox);
			view.setTag(holder);

			String number = cursor.getString(cursor.getColumnIndex(Phone.DATA1));
			String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
			if (name == null) {
				name = "";
			}

			// A row with no number shows only its name and an empty number line.
			if(number== null ||number.equals("")) {
				holder.peopleName.setText(name);
				holder.peopleNumber.setText("");
				return;
			}
			if (name.equals("")){
				holder.peopleName.setText(number);				
			}else {
				holder.peopleName.setText(name);
			}				
			// Writes the resource label, a colon, then the number; the click listener splits at
			// that first colon to get the number back.
			holder.peopleNumber.setText(context.getResources().getString(R.string.contact_num)+":"+number);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflates with the activity's context field, which onCreate sets to the
				// application context.
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.findnumbercheckbox, parent, false);
			}
			// Rows are recycled, so the check state is restored from checkedPositions on every call;
			// the box is not clickable so taps reach the list's item click listener.
			checkBox = (CheckBox)convertView.findViewById(R.id.CheckBox01);			
			checkBox.setClickable(false);
			checkBox.setTag(new Integer(position));
			checkBox.setChecked(checkedPositions.contains(new Integer(position)));

			// convertView is never null at this point, so super.getView reuses this row and only
			// binds the cursor data to it.
			return super.getView(position, convertView, parent);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.findnumbercheckbox, null);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids here are the ones onOptionsItemSelected switches on.
		menu.add(Menu.NONE, MENU_CHECK_ALL, Menu.NONE, getResources().getString(R.string.check_all)); 
		menu.add(Menu.NONE, MENU_INVERT, Menu.NONE, getResources().getString(R.string.invert)); 
		return super.onCreateOptionsMenu(menu);
	}
}
