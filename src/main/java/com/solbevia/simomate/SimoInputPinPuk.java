package com.solbevia.simomate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solbevia.stack.port.PortManager;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the PIN or PUK entry dialog when the module reports tries left, and keeps it open until
 * the module accepts a code or the SIM is blocked.
 */
public class SimoInputPinPuk {
	// parameter of user input by key
	public static final int FLAG_INPUT_PIN = 1;
	public static final int FLAG_INPUT_PUK = 2;
	/**
	 * Holds FLAG_INPUT_PIN or FLAG_INPUT_PUK from the last reply, so closeSoftKey knows which
	 * field's window to hide the keyboard from.
	 */
	private int currentFlag = 0;
	private static final int TIMES_PIN = 1;
	private static final int TIMES_PUK = 2;

	private Context mContext;
	private SimoMateService mSimoMateService;
	private PortManager mPortManager;
	private InputMethodManager mInputMethodManager;

	// objects for inputing PIN or PUK by user
	private AlertDialog mPinOrPukDialog;
	private AlertDialog.Builder mPinOrPukDialogBuilder = null;
	private DialogInterface mDialogInterface = null;
	private ProgressBar mProgressBar = null;
	private boolean isSendPinOrPuk = false;
	private TextView tv_text_puk = null;
	private TextView tv_text_pin = null;
	private EditText ed_pin = null;
	private EditText ed_puk = null;
	private EditText ed_new_PIN = null;
	private EditText ed_new_PIN_again = null;
	private boolean executedPIN = false;
	
	//instance
	private static SimoInputPinPuk instance = null;
	
	private SimoInputPinPuk(Context context) {
		mContext = context;
		mSimoMateService = ((SimoApp) mContext.getApplicationContext())
				.getService();
		mPortManager = mSimoMateService.getPortManager();
		mInputMethodManager = (InputMethodManager) mContext
				.getSystemService(mContext.INPUT_METHOD_SERVICE);
	}
	
	/**
	 * Get an instance of SimoInputPinPuk class.
	 * 
	 * @param context
	 * Context.
	 * @return 
	 * return the instance of SimoInputPinPuk class.
	 */
	public static SimoInputPinPuk getInstance(Context context){
		// Each call builds a new object on the given context and replaces the stored instance.
		instance = new SimoInputPinPuk(context);
		return instance;
	}
	
	/**
	 * destory dialogs.
	 */	
	public void destory(){
		// Only drops the references; a dialog that is on screen is not dismissed here.
		mPinOrPukDialogBuilder = null;
		mDialogInterface = null;
		mPinOrPukDialog = null;
	}
	
	/**
	 * Call back when receiving left PNI or PUK times(up to 3 for PIN, or 10 for PUK).
	 * The function will parse the times and show the relative dialog, prompting user to input.
	 * 
	 * @param pinOrPuk
	 * -the flag of PIN or PUK.
	 * @param leftTimes
	 * -the times left for user to try.
	 * @param simState
	 * -the state of SIM card.
	 * @return none
	 */
	public void dealLeftTimesOfPINOrPUK(int pinOrPuk, short leftTimes, short simState){
		 // A pinOrPuk or simState of 0, or -1 tries, means there is nothing to show yet.
		 if (pinOrPuk == 0 || leftTimes == -1 || simState == 0) {
			 return;
		 }
		 currentFlag = pinOrPuk;
		 if(mProgressBar != null)
			 mProgressBar.setVisibility(View.GONE);
		 // A reply has arrived, so the OK button may send again.
		 isSendPinOrPuk = false;
		 if(pinOrPuk == SimoInputPinPuk.FLAG_INPUT_PIN){
			 SimoMateService.mflag_of_times = 0; //not call the callback function dealLeftTimesOfPINOrPUK
			 
			 if(mPinOrPukDialog != null){
				 ed_pin.setEnabled(true);
			 }
			 // Three tries left means no wrong PIN yet; 1 or 2 means the last entry was wrong.
			 if(leftTimes > 0 && leftTimes < 4){ //pin left times remian 1-3 times
				 if(leftTimes != 3){ //PIN input wrongly
					 ToastFactory.showToastById(mContext, R.string.wrongPIN);
					 if(mPinOrPukDialog != null){
						 ed_pin.setText("");
					 }
				 }
				 if(mPinOrPukDialog == null){
					 prompWindowToInputPIN(SimoMateService.mLeftTimes);
				 } else{
					 UpdatePinPukTimes(SimoInputPinPuk.TIMES_PIN);
				 }
			 } else if(leftTimes == 0){ //PIN input right
				 closeSoftKey();
				 closeDialogOfPINorPUK();
				 ToastFactory.showToastById(mContext, R.string.rightPIN);
			 }
		 }else if(pinOrPuk == SimoInputPinPuk.FLAG_INPUT_PUK){
			 SimoMateService.mflag_of_times = 0; //not call the callback function dealLeftTimesOfPINOrPUK
			 
			 // executedPIN is true while a PIN dialog is open, and then the PUK fields do not
			 // belong to it.
			 if(mPinOrPukDialog != null && !executedPIN){
				 ed_puk.setEnabled(true);
				 ed_new_PIN.setEnabled(true);
				 ed_new_PIN_again.setEnabled(true);
			 }
			 if(leftTimes > 0 && leftTimes < 11){// puk left times remain 1-10times
				 if(leftTimes == 10 || executedPIN){ //all PUK tries left, or a PIN dialog open: close any open dialog, keeping the left times
					 // closeDialogOfPINorPUK sets mLeftTimes to -1, so the count is saved and put
					 // back for the new PUK prompt.
					 short tmp = SimoMateService.mLeftTimes;
					 closeDialogOfPINorPUK();
					 SimoMateService.mLeftTimes = tmp;
				 }else{ //PUK input wrongly
					 ToastFactory.showToastById(mContext, R.string.wrongPUK);
					 if(mPinOrPukDialog != null && !executedPIN){
						 ed_puk.setText("");
						 ed_new_PIN.setText("");
						 ed_new_PIN_again.setText("");
					 }
				 }
				 if(mPinOrPukDialog == null){
					 prompWindowToInputPUK(SimoMateService.mLeftTimes);
				 } else{
					 UpdatePinPukTimes(SimoInputPinPuk.TIMES_PUK);
				 }
			 }else if(leftTimes == 0){ //PUK input right
				 closeSoftKey();
				 closeDialogOfPINorPUK();
				 ToastFactory.showToastById(mContext, R.string.rightPUK);
			 }else if(leftTimes == 255){ // puk can't be used again
				 closeSoftKey();
				 closeDialogOfPINorPUK();
				 ToastFactory.showToastById(mContext, R.string.simDestroy);
			 }
		 }
	}
	/**
	 * Prompt user input PIN.
	 * 
	 * @param leftTimes
	 * -the times left for user to try.
	 * @return none
	 */
	private void prompWindowToInputPIN(short leftTimes){
		// Marks the open dialog as the PIN one for the PUK branch of dealLeftTimesOfPINOrPUK.
		executedPIN = true;
		//prompt user to input PIN
		LayoutInflater inflater = LayoutInflater.from(mContext);
		final View v_pin = inflater.inflate(R.layout.pin, null);
		mPinOrPukDialogBuilder = new AlertDialog.Builder(mContext);
		mPinOrPukDialogBuilder.setIcon(android.R.drawable.btn_star);
		mPinOrPukDialogBuilder.setTitle(mContext.getResources().getString(R.string.inputPINCode));
		mPinOrPukDialogBuilder.setView(v_pin);
		mPinOrPukDialogBuilder.setCancelable(false);
		tv_text_pin = (TextView) v_pin.findViewById(R.id.tv_inputPinOrPuk);
		ed_pin = (EditText)v_pin.findViewById(R.id.ed_pinOrPuk);
		mProgressBar = (ProgressBar) v_pin.findViewById(R.id.pinProgress);
		tv_text_pin.setText(mContext.getResources().getString(R.string.pinText)+ SimoMateService.mLeftTimes);
		
		mPinOrPukDialogBuilder.setPositiveButton(mContext.getResources().getString(R.string.ok),new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					mDialogInterface = dialog;
					// Clearing the dialog's mShowing flag makes the dismiss after the button click
					// do nothing, so the dialog stays open on bad input or while waiting for the
					// reply.
					setDialogNotShow();
					String acPin = ed_pin.getText().toString();
					if (acPin == null || "".equals(acPin)) {
						ToastFactory.showToastById(mContext, R.string.pinCannotNull);
						return;
					}
					if (acPin.length() < 4
							|| acPin.length() > 8) {
						ToastFactory.showToastById(mContext, R.string.pinVer);
						return;
					}
					//send PIN
					if (!isSendPinOrPuk) {
						isSendPinOrPuk = true;
						mProgressBar.setVisibility(View.VISIBLE);
						ed_pin.setEnabled(false);
						// A PIN alone is sent with an empty PUK.
						sendPinOrPukToIMate("",acPin.trim());
					}
				}
		});
		prompSoftKey();
		mPinOrPukDialog = mPinOrPukDialogBuilder.show();
	}
	/**
	 * Prompt user input PUK.
	 * 
	 * @param leftTimes
	 * -the times left for user to try.
	 * @return none
	 */
	private void prompWindowToInputPUK(short leftTimes){
		//prompt user to input PUK
		LayoutInflater inflater = LayoutInflater.from(mContext);
		final View v_puk = inflater.inflate(R.layout.puk, null);//get puk.xml layout
		mPinOrPukDialogBuilder = new AlertDialog.Builder(mContext);
		mPinOrPukDialogBuilder.setIcon(android.R.drawable.btn_star);
		mPinOrPukDialogBuilder.setTitle(mContext.getResources().getString(R.string.inputPUKCode));
		mPinOrPukDialogBuilder.setView(v_puk);
		mPinOrPukDialogBuilder.setCancelable(false);
		tv_text_puk = (TextView) v_puk.findViewById(R.id.tv_inputPuk);
		tv_text_puk.setText(mContext.getResources().getString(R.string.pukText)+ SimoMateService.mLeftTimes);
		mProgressBar = (ProgressBar) v_puk.findViewById(R.id.pukProgress);
		ed_puk = (EditText) v_puk.findViewById(R.id.ed_Puk);
		ed_new_PIN = (EditText) v_puk.findViewById(R.id.ed_newPIN);
		ed_new_PIN_again = (EditText) v_puk.findViewById(R.id.ed_newPIN_Aaign);
		
		mPinOrPukDialogBuilder
				.setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						mDialogInterface = dialog;
						setDialogNotShow();
						
						String acPuk = ed_puk.getText().toString().trim();
						String newPIN = ed_new_PIN.getText().toString().trim();
						String newPINAgain = ed_new_PIN_again.getText().toString().trim();
						
						if (acPuk == null || "".equals(acPuk)) {
							ToastFactory.showToastById(mContext, R.string.pukCannotNull);
							return;
						}
						// A PUK must be exactly 8 characters, while a new PIN takes 4 to 8.
						if (acPuk.length() != 8) {
							ToastFactory.showToastById(mContext, R.string.pukVer);
							return;
						}
						
						if (newPIN == null || "".equals(newPIN)) {
							ToastFactory.showToastById(mContext, R.string.pinCannotNull);
							return;
						}
						if (newPIN.length() < 4|| newPIN.length() > 8) {
							ToastFactory.showToastById(mContext, R.string.pinVer);
							return;
						}
						
						if (newPINAgain == null || "".equals(newPINAgain)) {
							ToastFactory.showToastById(mContext, R.string.pinCannotNull);
							return;
						}
						// The new PIN must be typed the same way twice.
						if (!newPINAgain.equals(newPIN)) {
							ToastFactory.showToastById(mContext, R.string.pinSame);
							return;
						}
						
						if (!isSendPinOrPuk) {
							isSendPinOrPuk = true;
							mProgressBar.setVisibility(View.VISIBLE);
							ed_puk.setEnabled(false);
							ed_new_PIN.setEnabled(false);
							ed_new_PIN_again.setEnabled(false);						
							sendPinOrPukToIMate(acPuk, newPIN);
						}
					}
				});
		mPinOrPukDialog = mPinOrPukDialogBuilder.show();
		prompSoftKey();
	}
	/**
	 * Send PIN or PUK inputed by user to module.
	 * 
	 * @param puk
	 * -the data of PUK inputed by user.
	 * @param pin
	 * -the data of PIN inputed by user.
	 * @return none
	 */
	private void sendPinOrPukToIMate(String puk, String pin){
		// -1 marks the count as unknown until the module replies; replies with -1 are ignored.
		SimoMateService.mLeftTimes = -1;
		mPortManager.sendPINorPUK(puk,pin);
	}
	/**
	 * Close dialog.
	 * 
	 * @param none
	 * @return none
	 */
	public void closeDialogOfPINorPUK(){
		// Callers that still need the count must save it before calling, as the PUK branch does.
		SimoMateService.mLeftTimes = -1;
		if (mDialogInterface != null) {
			try {
				// Set the mShowing of AlertDialog as true
				Field field = mDialogInterface.getClass().getSuperclass()
						.getDeclaredField("mShowing");
				field.setAccessible(true);
				// mShowing is set back to true so that dismiss really closes the dialog.
				field.set(mDialogInterface, true);
				// Close dialog
				mDialogInterface.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isSendPinOrPuk = false;
		executedPIN = false;
		mDialogInterface = null;
		if(mPinOrPukDialog != null){
			mPinOrPukDialog.dismiss();
		}
		mPinOrPukDialogBuilder = null;
		mPinOrPukDialog = null;
		mProgressBar = null;
	}
	/**
	 * Reset dialog's status before showing at the next time.
	 * 
	 * @param none
	 * @return none
	 */
	private void setDialogNotShow() {
		if (mDialogInterface != null) {
			try {
				// Set the mShowing of AlertDialog as false
				Field field = mDialogInterface.getClass().getSuperclass()
						.getDeclaredField("mShowing");
				field.setAccessible(true);
				field.set(mDialogInterface, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Update TextView for PIN or PUK showing left times for the users to input.
	 * 
	 * @param pinOrPuk
	 * -the PIN or PUK showing on GUI.
	 * @return none
	 */
	public void UpdatePinPukTimes(int pinOrPuk){
		switch(pinOrPuk){
		case SimoInputPinPuk.TIMES_PIN:
			tv_text_pin.setText(mContext.getResources().getString(R.string.pinText)+ SimoMateService.mLeftTimes);
			break;
		case SimoInputPinPuk.TIMES_PUK:
			tv_text_puk.setText(mContext.getResources().getString(R.string.pukText)+ SimoMateService.mLeftTimes);
			break;
		}
	}
	/**
	 * Prompt soft key on the dialog while showing.
	 * 
	 * @param none
	 * @return none
	 */
	private void prompSoftKey(){
		/* toggle the soft keyboard after a delay */
		final Timer timer = new Timer();
		// The one-second delay lets the dialog's window appear before the keyboard is toggled; the
		// task runs on the Timer's own thread.
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				mInputMethodManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
				timer.cancel(); // the one task is done: the Timer's thread ends
			}
		},1000);
	}
	/**
	 * Close soft key on the dialog while dissmissing.
	 * 
	 * @param none
	 * @return none
	 */
	private void closeSoftKey(){
		// The field is null when that kind of dialog was never built, and then nothing is hidden.
		if(currentFlag == FLAG_INPUT_PIN && ed_pin != null){
			mInputMethodManager.hideSoftInputFromWindow(ed_pin.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}else if(currentFlag == FLAG_INPUT_PUK && ed_puk != null){
			mInputMethodManager.hideSoftInputFromWindow(ed_puk.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
