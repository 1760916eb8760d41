/*
 * Lists the call log rows kept in the simo_calllogs table of SimoMateService's shared database
 * adapter, ordered by its date column. Every load runs in a LoadCallLogsTask started by startTask,
 * and its cursor either creates the CallLogsCursorAdapter or replaces that adapter's cursor. A tap
 * opens a detail screen, a long press offers details, add contact, delete one or delete all, and
 * each row's call icon dials its number. onResume, deletions and the update broadcast reload the
 * list, and onResume and the user-present broadcast also run updataMissingCall.
 */
package com.solbevia.simomate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.solbevia.phone.CalllistForSomeOne;
import com.solbevia.phone.DialingCall;

public class CallLogListActivity extends ListActivity {
    /**
     * Starts as this activity and becomes the parent when the activity is embedded; onBackPressed
     * uses it to decide who handles Back.
     */
    private Activity contextToBindTo = this;
    private Drawable drawableIncoming;

    private Drawable drawableOutgoing;

    private Drawable drawableMissed;

    /**
     * The only action LoadCallLogsTask acts on; any other value makes the task return a null
     * cursor and change nothing.
     */
    private static final int LOAD_CALLLOGS_ACTION = 103;
    private ListView call_listview;
    
    
    /**
     * Created by the first successful load and reused afterwards, so later loads swap cursors
     * instead of rebuilding the list.
     */
    private CallLogsCursorAdapter cad = null;
    
    /**
     * Taken from the application; used for the contact lookup, the keyguard check and cancelling
     * the missed-call notification.
     */
    private SimoMateService mService;
    
    private BroadcastReceiver doCommand;
    /**
     * Set in onDestroy and read in onPostExecute; both run on the main thread.
     */
    private boolean mDestroyed = false;
    
    /**
     * Broadcast action that triggers a reload; public so code outside this class can refer to it.
     */
    public static final String NOTIFY_CALLLOG_UPDATE = "com.solbevia.sms.action.updatecalllog";
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        mService = ((SimoApp) getApplicationContext()).getService();

        //init BroadCastReceiver;
        doCommand = new CommandReceiver();
        //register BroadCastReceiver to acclept the signal.
        registerReceiver(doCommand, new IntentFilter(NOTIFY_CALLLOG_UPDATE));
        // One receiver with two filters: update broadcasts reload the list and user-present
        // broadcasts run updataMissingCall. onDestroy removes both with a single unregister.
        registerReceiver(doCommand, new IntentFilter(Intent.ACTION_USER_PRESENT));
        
        // When hosted inside another activity, the parent becomes the Back target checked in
        // onBackPressed.
        if( getParent() != null )
        {
            contextToBindTo = getParent();
        }
        
        this.setContentView( R.layout.recent_calls );
        
        registerForContextMenu( getListView() );

        // Cache the image Drawables for faster layout.
        drawableIncoming = getResources().getDrawable( R.drawable.ic_call_log_list_incoming_call );
        drawableOutgoing = getResources().getDrawable( R.drawable.ic_call_log_list_outgoing_call );
        drawableMissed = getResources().getDrawable( R.drawable.ic_call_log_list_missed_call );

        call_listview = getListView();
        // A long press builds a four-item menu titled with the row's displayed name. The holder's
        // views are crossed: R.id.label shows the phone number and R.id.number shows the row id,
        // which is why the number is read from label here.
        call_listview.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener(){

            AlertDialog.Builder builder ;
            public boolean onItemLongClick( AdapterView<?> parent,
                                            final View view,
                                            int position,
                                            long id )
            {
                    TextView name = (TextView) view.findViewById( R.id.line1 );
                    final TextView number = (TextView) view.findViewById( R.id.label );
                    builder = new AlertDialog.Builder( CallLogListActivity.this );
                    builder.setTitle( name.getText().toString() );
                    // The order of these items fixes the indices handled by the switch below, so
                    // reordering them means renumbering the cases.
                    String[] items = new String[4];
                    items[0] = getResources().getString( R.string.view_detail_calllog );
                    items[1] = getResources().getString( R.string.add_contact );
                    items[2] = getResources().getString( R.string.delete_calllog );
                    items[3] = getResources().getString( R.string.delete_all_calllog );

                    builder.setItems( items,
                                      new DialogInterface.OnClickListener()
                                      {
                                          public void onClick( DialogInterface dialog,
                                                               int which )
                                          {
                                              switch( which )
                                              {
                                              case 0:
                                            	  viewCallLog(view);
                                                  break;
                                              case 1:
                                                  // Opens the contacts insert-or-edit picker with the
                                                  // number prefilled under the "phone" extra, the key
                                                  // contacts insert intents read for a phone number.
                                                  Intent it = new Intent( Intent.ACTION_INSERT_OR_EDIT );
                                                  it.setType( ContactsContract.Contacts.CONTENT_ITEM_TYPE );
                                                  it.putExtra( "phone",
                                                               number.getText()
                                                                   .toString() );
                                                  startActivity( it );
                                                  break;
                                              case 2:
                                                  // R.id.number holds the row id that bindView wrote
                                                  // from column 0; it is parsed back to an int, and
                                                  // the reload makes the row disappear.
                                                  TextView calllogID = (TextView) view.findViewById( R.id.number );
                                                  SimoMateService.mSimoDBAdapter.open();
                                                  SimoMateService.mSimoDBAdapter.deleteCallogByid(Integer
                                                                                          .valueOf( calllogID
                                                                                                        .getText()
                                                                                                        .toString() ) );

                                                  startTask(LOAD_CALLLOGS_ACTION, null);
                                                  break;
                                              case 3:
                                                  // Deleting everything asks for confirmation first;
                                                  // only Yes deletes and reloads, and No just closes
                                                  // the dialog.
                                                  new AlertDialog.Builder( CallLogListActivity.this )
                                                      .setIcon( android.R.drawable.ic_dialog_alert )
                                                      .setTitle( R.string.alert )
                                                      .setMessage( R.string.delete_all_calllog_msg )
                                                      .setPositiveButton( R.string.yes,
                                                                          new DialogInterface.OnClickListener()
                                                                          {

                                                                              public void onClick( DialogInterface dialog,
                                                                                                   int which )
                                                                              {
                                                                                  SimoMateService.mSimoDBAdapter.open();
                                                                                  SimoMateService.mSimoDBAdapter.deleteCallogsAll();
                                                                                  
                                                                                  startTask(LOAD_CALLLOGS_ACTION, null);
                                                                              }
                                                                          } )
                                                      .setNegativeButton( R.string.no,
                                                                          new DialogInterface.OnClickListener()
                                                                          {

                                                                              public void onClick( DialogInterface dialog,
                                                                                                   int which )
                                                                              {
                                                                                  
                                                                              }
                                                                          } )
                                                      .show();
                                                  break;
                                              default:
                                                  break;
                                              }
                                          }
                                      } );
                    // Returning true consumes the long press, so the tap listener does not also
                    // fire.
                    builder.create().show();
                    return true;
            }
            
        });
        
        // A plain tap opens the same detail screen as menu item 0.
        call_listview.setOnItemClickListener( new AdapterView.OnItemClickListener(){

            public void onItemClick( AdapterView<?> parent,
                                     View view,
                                     int position,
                                     long id )
            {
            	viewCallLog(view);
            }
        } );
    }

    /**
     * Reads the name and number from the row's own views rather than the cursor, so it passes on
     * what bindView last wrote: the contact name when one was found, otherwise the number.
     */
    private void viewCallLog(View view){
    	
    	TextView name = (TextView) view.findViewById( R.id.line1 );
        TextView number = (TextView) view.findViewById( R.id.label );
        Intent in = new Intent( CallLogListActivity.this, 
                                CalllistForSomeOne.class );
        in.putExtra( "name", name.getText() );
        in.putExtra( "number", number.getText() );
        startActivity( in );
    }
    
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // The markers are updated before the load starts, so the loaded cursor already reflects
        // them.
        updataMissingCall();
        startTask(LOAD_CALLLOGS_ACTION, null);
    }
    
    // Marks unseen missed calls as seen once the screen is unlocked.
    private void updataMissingCall(){
        // Skipped while the keyguard restricts input, so the work is left for the user-present
        // broadcast that calls this again after unlocking.
        if(!mService.mKeyguardManager.inKeyguardRestrictedInputMode()){
            SimoMateService.mSimoDBAdapter.open();
            // Reads every row of the same table the list shows; an empty result skips the loop but
            // the notification is still cancelled.
            Cursor cu = SimoMateService.mSimoDBAdapter.getAllCoverstion( "simo_calllogs",
                                                                           "date" );
            if( cu.moveToFirst() )
            {
                do
                {
                   // Column 0 is the row id and column 6 is the value checked; a row with 1 there
                   // is passed to updateCallLog with 0 and false.
                   if(cu.getInt(6) ==1 ) 
                    {
                       SimoMateService.mSimoDBAdapter.updateCallLog(cu.getInt(0),0 ,false);  
                    }
                }
                while( cu.moveToNext() );
            }
            // This cursor never reaches the adapter, so it is closed here.
            cu.close();
            mService.cancelMissedCallNotify();
        }
    }

    @Override
    protected void onDestroy()
    {
        
        super.onDestroy();
        mDestroyed = true;
        // Closes the adapter's current cursor; cursors from earlier loads were already closed by
        // changeCursor.
        if (cad != null && cad.getCursor() != null){
        	cad.getCursor().close();
        }
        //unregister BroadCastReceiver
        if (doCommand != null){  
            // Nulling the field keeps a repeated call from unregistering again, which would throw.
            unregisterReceiver(doCommand);
            doCommand = null;
        }
    }

    /**
     * Binds rows of simo_calllogs to recent_calls_list_item and doubles as the click listener for
     * each row's call icon.
     */
    private class CallLogsCursorAdapter extends ResourceCursorAdapter implements View.OnClickListener {
        /**
         * Shared across rows and overwritten by each bindView call; only the view tags hold
         * per-row values.
         */
        String number;

        private String[] contact = new String[4];

        public CallLogsCursorAdapter( Context context,
                                      Cursor c )
        {
            super( context, R.layout.recent_calls_list_item, c );
        }

        @Override
        public void bindView( View view,
                              Context context,
                              Cursor cursor )
        {
            RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();
            // Column 7 is the number, 0 the row id, 4 the date in milliseconds and 8 the call type
            // compared with the CallLog.Calls constants.
            number = cursor.getString( 7 );
            String calllogID = cursor.getString( 0 );
            // The number is kept on the call icon's tag, since the shared field is overwritten
            // before any click arrives.
            views.callView.setTag( number );
            contact = mService.getContactByNumber( number );
            // Index 2 of the lookup result is shown as the name; a null or empty entry falls back
            // to the number.
            if( contact[2] != null && !"".equals( contact[2] ) )
            {
                views.line1View.setText( contact[2] );
            }
            else
            {
                views.line1View.setText( number );
            }
            // These go into the crossed views: the number into R.id.label and the row id into
            // R.id.number, which the long-press menu reads back.
            views.numberView.setText( number );
            views.labelView.setText( calllogID );
            long date = cursor.getLong( 4 );
            int type = cursor.getInt( 8 );
            // Relative time rounded to minutes with abbreviated units, measured against the clock
            // at bind time, so it only changes when rows are bound again.
            views.dateView.setText( DateUtils.getRelativeTimeSpanString( date,
                                                                         System.currentTimeMillis(),
                                                                         DateUtils.MINUTE_IN_MILLIS,
                                                                         DateUtils.FORMAT_ABBREV_RELATIVE ) );
            // Types other than incoming, outgoing and missed leave the icon as it was.
            switch( type )
            {
            case Calls.INCOMING_TYPE:
                views.iconView.setImageDrawable( drawableIncoming );
                break;
            case Calls.OUTGOING_TYPE:
                views.iconView.setImageDrawable( drawableOutgoing );
                break;
            case Calls.MISSED_TYPE:
                views.iconView.setImageDrawable( drawableMissed );
                break;
            }
        }

        @Override
        public View newView( Context context,
                             Cursor cursor,
                             ViewGroup parent )
        {
            // Builds the holder once per inflated row, so bindView avoids repeated findViewById
            // calls when rows are reused.
            View view = super.newView( context, cursor, parent );
            RecentCallsListItemViews views = new RecentCallsListItemViews();
            views.line1View = (TextView) view.findViewById( R.id.line1 );
            // labelView and numberView are crossed against their ids; the long-press menu depends
            // on this mapping.
            views.labelView = (TextView) view.findViewById( R.id.number );
            views.numberView = (TextView) view.findViewById( R.id.label );
            views.dateView = (TextView) view.findViewById( R.id.date );
            views.iconView = (ImageView) view.findViewById( R.id.call_type_icon );
            views.callView = view.findViewById( R.id.call_icon );
            views.callView.setOnClickListener( this );
            view.setTag( views );
            return view;
        }

        public void onClick( View view )
        {
            // The dialed number comes from the icon's tag set in bindView.
            new DialingCall( CallLogListActivity.this ).call( (String) view.getTag() );
        }
    }

    /**
     * View holder stored in each row's tag; its fields are package-private and filled only by
     * newView.
     */
    public static final class RecentCallsListItemViews {
        TextView line1View;

        TextView labelView;

        TextView numberView;

        TextView dateView;

        ImageView iconView;

        View callView;

    }
    
    /**
     * Each call creates a fresh task, since an AsyncTask can run only once; the string argument is
     * not kept by the task.
     */
    private void startTask(int action, String str) {
        LoadCallLogsTask task = new LoadCallLogsTask(action,str);
        task.execute();
    }

    private class LoadCallLogsTask extends AsyncTask<Void, Void, Cursor> {

        private int mAction ;

        public LoadCallLogsTask(int action,String number){
            this.mAction = action;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            Cursor cursor = null;
            // Opens the shared database adapter before querying, as every other database use in
            // this class does.
            SimoMateService.mSimoDBAdapter.open();
            if( mAction == LOAD_CALLLOGS_ACTION )
            {
                  // Any query failure is swallowed and yields null, which onPostExecute ignores,
                  // leaving the previous list in place.
                  try
                    {
                      cursor = SimoMateService.mSimoDBAdapter.getAllCoverstion( "simo_calllogs",
                                                                                 "date" );
                    }
                    catch( Exception e )
                    {
                    }
            }
            return cursor;
        }

        @Override
        public void onPostExecute(Cursor cursor) {
            if( mDestroyed && cursor != null ){ // a reload that ends after onDestroy has no list to close its cursor
                cursor.close();
                return;
            }
            // The first cursor creates the adapter and sets it on the list; later cursors go
            // through changeCursor, which closes the one it replaces.
            if( mAction == LOAD_CALLLOGS_ACTION && cursor!= null ){
                if( cad == null )
                {
                    cad = CallLogListActivity.this.new CallLogsCursorAdapter( CallLogListActivity.this ,
                                                                              cursor );
                    setListAdapter( cad );
                }
                else
                {
                    cad.changeCursor( cursor );
                }
            }
        }
    }
    
    /**
     * Runs on the main thread, so it can start tasks and update the database adapter directly.
     */
    private class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //The call log changed, reload the list
            if (action.equals(NOTIFY_CALLLOG_UPDATE)){
                startTask(LOAD_CALLLOGS_ACTION,null);
            }else if (action.equals(Intent.ACTION_USER_PRESENT)){
                updataMissingCall();
                // If the user presents this,remove the missed call
                // notifications.
            }
        }
    
    }
    
    @Override
    public boolean onKeyDown( int keyCode,
                              KeyEvent event )
    {
        // Other keys fall through to the default handling.
        switch( keyCode )
        {
        case KeyEvent.KEYCODE_BACK:
            onBackPressed();
            // Back is handled here; as before, its key-down is not tracked, so its key-up goes back no second time.
            return super.onKeyUp( keyCode,
                                  event );
        }
        return super.onKeyDown( keyCode,
                                event );
    }
    
    @Override  
    public void onBackPressed() {  
        // Back is passed up only when the stored target is a different CallLogListActivity; a
        // plain parent or no parent means this activity finishes itself.
        if( contextToBindTo != null && contextToBindTo != this && contextToBindTo instanceof CallLogListActivity )
        {
            ((CallLogListActivity) contextToBindTo).onBackPressed();
        }
        else
        {   //独立使用此Activity              
            finish();  
            return;  
        }  
    }
}
