/*
 * Runs the SMS compose screen: a recipient field with phone-contact autocomplete, a message body
 * with a live length and segment counter, and buttons for send, discard and picking numbers from
 * FindNumber. Unsent recipient and body text are kept in the static fields
 * SimoMateService.msg_phoneNum and msg_content: onStop writes them and onCreate reads them back.
 * Send passes a cleaned, comma-terminated number list to the service and waits with a progress
 * dialog until CommandReceiver hears the finish or disconnect broadcast. Back and discard go
 * through renounce, which may save a draft per number or ask before throwing the text away.
 */
package com.solbevia.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.SimoTitle;
import com.solbevia.simomate.ToastFactory;
import com.solbevia.stack.port.PortManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SendSms extends Activity {

    private static final String tag = "SendSms";
    public static int smsCount = 0;
    /**
     * Cap applied through a LengthFilter while the body needs 16-bit encoding; reaching it also
     * triggers the max-length toast.
     */
    public static int SMS_CONTAINS_CHINESE_MAX = 469;
    /**
     * Cap applied through a LengthFilter while the body fits 7-bit encoding; reaching it also
     * triggers the max-length toast.
     */
    public static int SMS_ENGLISH_MAX = 1071;
    private SimoMateService mService;
    private SimoTitle mSimoTitle;
    private ImageButton findNumber;
    private Button sendButton;
    private Button discardButton;
    private EditText message;
    private TextView mTextCounter;
    private Context context;
    private ProgressDialog mypDialog;
    private PortManager mPortManager;
    private MultiAutoCompleteTextView mobileEdit = null;
    private CommandReceiver doCommand = null;
    private ContactListAdapter adapter = null;
    /**
     * Set by discard, back and send so the next onStop skips copying the fields into
     * SimoMateService; onStop then resets it to false.
     */
    private boolean shourldClear = false;
    /**
     * Added to the recipient field in intialMobileEdit and removed in onDestroy.
     */
    private final TextWatcher watcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {


            // Dismissing and then showing again on every edit makes the suggestion list reopen for
            // the new text.
            mobileEdit.dismissDropDown();
            mobileEdit.showDropDown();

        }
    };
    /**
     * Recomputes encoding, segment count and remaining room on each body edit and updates
     * mTextCounter, so mTextCounter must be assigned before any edit reaches this watcher.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {

        private int codeUnitCount = 0;
        boolean containsChinese = false;

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onUserInteraction();
            // The array holds segment count, code units used, code units left in the current
            // segment and the encoding code; false allows 7-bit encoding when the text fits it.
            int[] areaInfo = SmsMessage.calculateLength(s, false);
            int msgCount = areaInfo[0];
            codeUnitCount = areaInfo[1];
            int remainingInCurrentMessage = areaInfo[2];
            int codeUnitSize = areaInfo[3];
            // The filter is replaced on every change, so adding one 16-bit character switches the
            // limit for further input from SMS_ENGLISH_MAX to SMS_CONTAINS_CHINESE_MAX.
            if (codeUnitSize != 1) { // 16-bit encoding, e.g. Chinese text
                containsChinese = true;
                message.setFilters(new InputFilter[]{new LengthFilter(SMS_CONTAINS_CHINESE_MAX)});

            } else {
                containsChinese = false;
                message.setFilters(new InputFilter[]{new LengthFilter(SMS_ENGLISH_MAX)});
            }
            // At or over the cap the counter is forced to zero remaining and seven segments, so
            // 1071 plain characters display "0 / 7".
            if ((containsChinese && codeUnitCount >= SMS_CONTAINS_CHINESE_MAX) || (!containsChinese && codeUnitCount >= SMS_ENGLISH_MAX)) {

                ToastFactory.showToastById(SendSms.this, R.string.max_sms_len);
                msgCount = 7;
                remainingInCurrentMessage = 0;
            }

            // Shows remaining units over segments; seven plain ASCII characters give "153 / 1".
            mTextCounter.setText(String.valueOf(remainingInCurrentMessage) + " / " + msgCount);
        }

        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Last merged recipient string from a FindNumber result; static, so shared by every instance.
     */
    private static String numbersStr = "";

    /**
     * Columns for the autocomplete query; bindView and convertToString read DISPLAY_NAME and
     * NUMBER from them.
     */
    private final String[] PEOPLE_PROJECTION = new String[]{
            Phone._ID,
            Phone.CONTACT_ID,
            Phone.TYPE,
            Phone.NUMBER,
            Phone.LABEL,
            Phone.DISPLAY_NAME,};

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver was registered twice with different filters; one unregister removes both
        // registrations.
        if (doCommand != null) {
            unregisterReceiver(doCommand);
        }
        if (mobileEdit != null) {
            mobileEdit.setText("");
            mobileEdit.removeTextChangedListener(watcher);
        }
        // Closes the last cursor the adapter got from filtering.
        if (adapter != null && adapter.getCursor() != null) {
            adapter.getCursor().close();
        }
        mSimoTitle.cancel();
    }

    @Override
    protected void onResume() {
        // Moves the caret to the end of the recipient text.
        int cursor = mobileEdit.getText().length();
        mobileEdit.setSelection(cursor);
        super.onResume();
    }

    @Override
    public void onStop() {
        // Saves trimmed text for the next SendSms; skipped once after send, discard or back so the
        // cleared values in SimoMateService stay empty.
        if (!shourldClear) {
            SimoMateService.msg_phoneNum = mobileEdit.getText().toString()
                    .trim();
            SimoMateService.msg_content = message.getText().toString().trim();
        } else {
            shourldClear = false;
        }
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A custom title has to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendsms);

        mSimoTitle = new SimoTitle(this);
        mService = ((SimoApp) getApplicationContext()).getService();
        // All views and listeners are wired only when the service exists; otherwise the view
        // fields stay null.
        if (mService != null) {
            mPortManager = ((SimoApp) getApplicationContext()).getPortManager();
            doCommand = new CommandReceiver();
            registerReceiver(doCommand, new IntentFilter("com.solbevia.sms.action.finish"));
            registerReceiver(doCommand, new IntentFilter("com.solbevia.gmate.DISCONNECT"));
            context = this;

            // An "smsphone" extra replaces the restored recipient text inside intialMobileEdit.
            String number = getIntent().getStringExtra("smsphone");

            intialMobileEdit(number);

            message = (EditText) findViewById(R.id.newsmset);
            // Set before the watcher is added at 207, so the restored body does not run the
            // counter while mTextCounter is still null.
            message.setText(SimoMateService.msg_content);
            message.setHint(getResources().getString(R.string.reply_initCon));
            // The body grows to its content while focused and fills the parent otherwise.
            message.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        changeSizeofMsgEdit(LayoutParams.WRAP_CONTENT);
                    } else {
                        changeSizeofMsgEdit(LayoutParams.FILL_PARENT);
                    }
                }
            });
            message.addTextChangedListener(mTextEditorWatcher);

            mTextCounter = (TextView) findViewById(R.id.text_counter);


            sendButton = (Button) findViewById(R.id.sendsmsbutton);
            discardButton = (Button) findViewById(R.id.message_discard);
            findNumber = (ImageButton) findViewById(R.id.findNumber);

            // A "content" extra is appended to the restored body; the append runs the counter
            // watcher, which needs mTextCounter assigned above.
            String content = getIntent().getStringExtra("content");
            if (content != null && content != "")
                message.append(content);
            discardButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // renounce may finish, save drafts or show a dialog; the saved text is cleared
                    // in every case.
                    renounce();
                    shourldClear = true;
                    SimoMateService.msg_phoneNum = "";
                    SimoMateService.msg_content = "";
                }
            });
            sendButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Checks run in order: connection, non-empty recipient, first SIM type 2
                    // rejected, then at least one valid number; each failure shows a toast and
                    // returns.
                    if (mService.isGMateConnected()) {
                        String mobile = mobileEdit.getText().toString();
                        if (mobile == null || "".equals(mobile) || mobile.length() == 0) {
                            ToastFactory.showToastById(SendSms.this, R.string.null_receiver);
                            return;
                        }
                        String text = message.getText().toString();
                        if (mPortManager.mGMate.mSims[0].getType() == 2) {
                            ToastFactory.showToastById(SendSms.this, R.string.imate_no_sim);
                            return;
                        }
                        // Turns the field text into digits-only entries, e.g. "Ann<123-456>,789"
                        // becomes "123456,789,".
                        String numbers = deliveNumbers(mobile);
                        if (numbers.length() == 0) {
                            ToastFactory.showToastById(SendSms.this, R.string.invalid_number);
                            return;
                        }
                        sendMessage(numbers, text);
                    } else {
                        ToastFactory.showToastById(SendSms.this, R.string.bt_losted);
                    }
                    // Reached after a send or when not connected; validation failures return
                    // earlier and keep the saved text.
                    shourldClear = true;
                    SimoMateService.msg_phoneNum = "";
                    SimoMateService.msg_content = "";
                }
            });

            findNumber.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SendSms.this, FindNumber.class);
                    // The chosen numbers come back in onActivityResult under this request code.
                    SendSms.this.startActivityForResult(intent, FindNumber.FINDNUMBER_ACTIVITY_REQUESTCODE);
                }

            });

        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(tag, "onActivityResult->resultCode=" + resultCode);
        switch (requestCode) {
            case FindNumber.FINDNUMBER_ACTIVITY_REQUESTCODE:
                // The picks are merged into the current text of mobileEdit.
                if (Activity.RESULT_OK == resultCode) {
                    // The result is merged so numbers already in the field are not added twice.
                    String newNumbers = data.getExtras().getString("selected_nums");
                    numbersStr = combinNumbers(mobileEdit.getText().toString(), newNumbers);
                    mobileEdit.setText(numbersStr);
                    // Moves focus to the body, which also triggers its enlarging focus listener.
                    message.requestFocus();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void sendMessage(final String numbers, final String text) {
        Log.d("test", "sendsms:" + numbers + "," + text);
        // Indeterminate, cancelable progress dialog; CommandReceiver dismisses it on the finish or
        // disconnect broadcast.
        mypDialog = ProgressDialog.show(this, null, context.getResources()
                .getString(R.string.Totast_sendSms), true, true,
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        // numbers is the comma-terminated list from deliveNumbers.
        mService.sentManySms(numbers, text);
    }

    /**
     * Fills the recipient field from the saved value, lets a non-empty argument replace it, and
     * attaches the contact adapter and comma tokenizer.
     */
    public void intialMobileEdit(String number) {
        mobileEdit = (MultiAutoCompleteTextView) findViewById(R.id.receivesmsnum);
        mobileEdit.setText(SimoMateService.msg_phoneNum);
        mobileEdit.requestFocus();
        mobileEdit.setHint(getResources().getString(R.string.receiver));

        if (!TextUtils.isEmpty(number)) {
            mobileEdit.setText(number);
        }

        // Starts with no cursor; rows are loaded by runQueryOnBackgroundThread when the field
        // filters.
        adapter = new ContactListAdapter(this, null);
        mobileEdit.setAdapter(adapter);
        // Splits recipients on commas, and a picked suggestion is followed by ", ".
        mobileEdit.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        mobileEdit.addTextChangedListener(watcher);

        // Runs before the body field is assigned, which is why changeSizeofMsgEdit checks message
        // for null.
        if (mobileEdit.isFocused())
            changeSizeofMsgEdit(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so renounce decides whether the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            renounce();
            shourldClear = true;
            SimoMateService.msg_phoneNum = "";
            SimoMateService.msg_content = "";
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An empty body finishes at once; otherwise valid numbers are saved as drafts, or, when there
     * are none, a dialog asks before discarding.
     */
    private void renounce() {
        String sendContent = message.getText().toString();
        String sendNumber = mobileEdit.getText().toString();
        if (sendContent.equals("")) {
            finish();
            return;
        }
        // "Ann<123-456>, 789" splits into "Ann<123-456>" and " 789", which end up as
        // "123456,789,".
        String[] numNameStr = sendNumber.split(",");
        String num = "";
        String number = "";
        for (int i = 0; i < numNameStr.length; i++) {
            if (numNameStr[i].contains("<")
                    && numNameStr[i].lastIndexOf("<") < numNameStr[i].length() - 1) {
                num = numNameStr[i].substring(
                        numNameStr[i].lastIndexOf("<") + 1,
                        numNameStr[i].length() - 1);
            } else {
                num = numNameStr[i];
            }
            num = num.replaceAll("[- ]", "");
            // Only entries made of digits, ';', ',' or '+' after removing dashes and spaces are
            // kept.
            if (!"".equals(num) && Pattern.compile("[0-9;,+]*").matcher(num).matches()) {
                number += num + ",";
            }
        }
        if ("".equals(number)) {
            // OK discards the text and finishes; Cancel leaves the activity open for editing.
            new AlertDialog.Builder(SendSms.this)
                    .setIcon(R.drawable.ic_list_alert_sms_failed)
                    .setTitle(getResources().getString(R.string.discard_notify))
                    .setMessage(getResources().getString(R.string.discard_content))
                    .setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            })
                    .setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).create().show();
            return;
        }

        // String.split drops the trailing empty entry left by the final comma.
        savedraft(number.split(","), sendContent);
        return;
    }

    /**
     * Inserts one draft row per number with the current time and the body text, then toasts,
     * broadcasts MessageIsEmpty and finishes.
     */
    private void savedraft(String[] numNameStr, String sendContent) {
        for (int i = 0; i < numNameStr.length; i++) {
            if (!"".equals(numNameStr[i])) {
                SimoMateService.mSimoDBAdapter.open();
                String name = null;
                // Element 1 of the lookup result is used as the name; a null, empty or "0" name
                // falls back to the number itself.
                if (mPortManager.mPlatform.getContactByNumber(numNameStr[i]) != null) {
                    name = mPortManager.mPlatform.getContactByNumber(numNameStr[i])[1];
                }
                if (name == null || "".equals(name) || "0".equals(name)) {
                    name = numNameStr[i];
                }
                SimoMateService.mSimoDBAdapter.insertNewDraft(name,
                        sendContent, System.currentTimeMillis());
            }
        }
        ToastFactory.showToastById(SendSms.this, R.string.draft_save_notify);
        Intent intent = new Intent("com.solbevia.sms.action.MessageIsEmpty");
        sendBroadcast(intent);
        finish();
    }

    /**
     * Same parsing as renounce but skips empty entries; returns a comma-terminated list, or ""
     * when no entry is valid.
     */
    private String deliveNumbers(String numbers) {
        String[] numNameStr = numbers.split(",");
        String num = "";
        String number = "";
        int len = numNameStr.length;
        for (int i = 0; i < len; i++) {
            if (numNameStr[i] == null || "".equals(numNameStr[i])) {
                continue;
            }
            if (numNameStr[i].contains("<") && numNameStr[i].lastIndexOf("<") < numNameStr[i].length() - 1) {
                num = numNameStr[i].substring(numNameStr[i].lastIndexOf("<") + 1, numNameStr[i].length() - 1);
            } else {
                num = numNameStr[i];
            }
            num = num.replaceAll("[- ]", "");
            if (!"".equals(num) && Pattern.compile("[0-9;,+]*").matcher(num).matches()) {
                number += num + ",";
            }
        }
        return number;
    }

    // Maps number -> name for every "name<number>" entry in a comma separated list
    private Map<String, String> tractContacts(String numbersStr) {
        String numName = null;
        String num = null;
        String name = null;

        numName = numbersStr.trim();
        String[] srcNumbers = numName.split(",");
        int len_srcNums = srcNumbers.length;
        Map<String, String> peoples = new HashMap<String, String>();
        for (int i = 0; i < len_srcNums; i++) {
            num = null;
            name = null;
            if (srcNumbers[i] == null || "".equals(srcNumbers[i])) {
                continue;
            }
            // Only "name<number>" entries count; with "Ann<1>, Bob<2>" the map is {1=Ann, 2= Bob},
            // the leading space kept, and a repeated number keeps the last name.
            if (srcNumbers[i].contains("<") && srcNumbers[i].lastIndexOf("<") < srcNumbers[i].length() - 1) {
                name = srcNumbers[i].substring(0, srcNumbers[i].lastIndexOf("<"));
                num = srcNumbers[i].substring(srcNumbers[i].lastIndexOf("<") + 1, srcNumbers[i].length() - 1);
            }
            if (num == null || name == null || "".equals(num) || "".equals(name)) {
                continue;
            }
            peoples.put(num, name);
        }
        return peoples;
    }

    /**
     * Strips trailing commas from both lists, keeps the first list verbatim and appends each
     * "name<number>" entry from the second whose number is new.
     */
    private String combinNumbers(String numbersStr01, String numbersStr02) {
        // Trailing whitespace is removed one character at a time along with the commas, so "a, "
        // becomes "a".
        while (numbersStr01.trim().endsWith(",")) {
            numbersStr01 = numbersStr01.substring(0, numbersStr01.length() - 1);
        }
        while (numbersStr02.trim().endsWith(",")) {
            numbersStr02 = numbersStr02.substring(0, numbersStr02.length() - 1);
        }
        String newNumsStr = numbersStr01;
        Map<String, String> peoples01 = tractContacts(numbersStr01);
        Map<String, String> peoples02 = tractContacts(numbersStr02);

        // Appended entries follow HashMap order rather than pick order; plain numbers in the
        // second list are dropped, and an empty first list gives a result starting with a comma,
        // which deliveNumbers skips.
        for (String num : peoples02.keySet()) {
            if (!peoples01.containsKey(num)) {
                peoples01.put(num, peoples02.get(num));
                newNumsStr += "," + peoples02.get(num) + "<" + num + ">";
            }
        }
        return newNumsStr;
    }

    /**
     * Sets the same height on the scroll view and the body, with width always filling the parent;
     * each view is skipped while it is missing.
     */
    private void changeSizeofMsgEdit(int h) {
        ScrollView sv = (ScrollView) this.findViewById(R.id.scrollview);
        if (sv != null) {
            ViewGroup.LayoutParams params = sv.getLayoutParams();
            params.height = h;
            params.width = LayoutParams.FILL_PARENT;
            sv.setLayoutParams(params);
        }
        if (message != null) {
            ViewGroup.LayoutParams params2 = message.getLayoutParams();
            params2.height = h;
            params2.width = LayoutParams.FILL_PARENT;
            message.setLayoutParams(params2);
        }
    }

    /**
     * Supplies contact rows from the phone contacts provider as recipient suggestions.
     */
    public class ContactListAdapter extends CursorAdapter implements Filterable {
        private ContentResolver mContent;

        public ContactListAdapter(Context context, Cursor c) {
            super(context, c);
            mContent = context.getContentResolver();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout view = (LinearLayout) inflater.inflate(
                    R.layout.auto_complete_contact, parent, false);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            final TextView tvName = (TextView) view.findViewById(R.id.peopleName);
            final TextView tvNumber = (TextView) view.findViewById(R.id.peopleNumber);
            tvName.setText(cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
            tvNumber.setText(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
        }

        /**
         * The text inserted on a pick, "name<number>", is the form that renounce, deliveNumbers
         * and tractContacts parse.
         */
        @Override
        public String convertToString(Cursor cursor) {


            final String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
            String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
            return name + "<" + number + ">";
        }


        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // An installed FilterQueryProvider takes precedence over the built-in query.
            if (getFilterQueryProvider() != null) {
                return getFilterQueryProvider().runQuery(constraint);
            }
            String searchKey = null;
            String[] searchArgs = null;
            if (constraint != null) {
                String sConstraint = constraint.toString().trim();
                // A null constraint or "*" leaves the selection null, listing every phone row;
                // other text matches by prefix on number or name.
                if (!"*".equals(sConstraint)) {
                    searchKey = Phone.NUMBER + " like ? or " +
                            Phone.DISPLAY_NAME + " like ?";
                    searchArgs = new String[]{sConstraint + "%", sConstraint + "%"};
                }

            }

            // Rows are sorted by display name with localized collation.
            Cursor cc = mContent.query(Phone.CONTENT_URI, PEOPLE_PROJECTION,

                    searchKey,

                    searchArgs, Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");


            return cc;
        }
    }

    // Broadcast Receiver that detects sms sent status
    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finish clears both fields and closes the screen; disconnect only dismisses the
            // progress dialog and leaves the screen open.
            String smsState = intent.getAction();
            if (smsState.equals("com.solbevia.sms.action.finish")) {
                if (mypDialog != null && mypDialog.isShowing()) {
                    mypDialog.dismiss();
                }
                message.setText("");
                mobileEdit.setText("");
                finish();
            } else if (smsState.equals("com.solbevia.gmate.DISCONNECT")) {
                if (mypDialog != null && mypDialog.isShowing()) {
                    mypDialog.dismiss();
                }
            }

        }
    }

}
