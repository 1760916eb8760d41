/*
 * Backs a settings screen for GPRS over the GMate link: a switch that starts or breaks the
 * connection, an APN dialog, a data-unit list and a reset of the traffic counters. onCreate reads
 * one private SharedPreferences file plus the SimoMateService and PortManager held by SimoApp,
 * fills the preferences from them and attaches listeners, but only when the service exists. The
 * APN dialog checks its fields, writes them back to the same preferences and, when anything
 * differs from what was stored, sends one comma-separated record through PortManager. mReceiver
 * keeps the switch's enabled state and summary in step with broadcasts, and onDestroy unregisters
 * it. setDialogNotShow and closeDialog together keep the APN dialog open after a rejected save.
 */
package com.solbevia.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbevia.simomate.DialogPreference;
import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.simomate.SimoMate;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.SimoTitle;
import com.solbevia.simomate.ToastFactory;
import com.solbevia.stack.port.PortManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

public class SimoSettingsNetwork extends PreferenceActivity {

    private PortManager mPortManager=null;
    private SimoMateService mSimoMateService=null;
    private SharedPreferences mPreferences=null;
    /**
     * Dialog passed to the latest APN dialog button click. setDialogNotShow and closeDialog act on
     * it, and closeDialog sets it back to null once the dialog is dismissed.
     */
    private DialogInterface mDialogInterface=null;
    private CheckBoxPreference gprsSwitch;
    /**
     * Read from key_gprs_swith once in onCreate, only to pick the initial summary. Later taps
     * write the preference but never update this field.
     */
    private boolean mIsGprsOn=false;
    private SimoTitle mSimoTitle=null;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // One unregisterReceiver call removes all three filters that onCreate registered for this
        // same receiver.
        mSimoTitle.cancel();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content exists, so this has to run before
        // super.onCreate and addPreferencesFromResource.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_network);

        mSimoTitle = new SimoTitle(this);//Add simomate title on every activity
        // Every value on this screen, including the apn_* keys that the dialog reads and writes by
        // hand, lives in this one private file.
        mPreferences = getSharedPreferences(getString(R.string.setting_preference_name), MODE_PRIVATE);
        mSimoMateService=((SimoApp)getApplication()).getService();
        mPortManager=((SimoApp)getApplication()).getPortManager();

        // One receiver handles all three actions. It is registered before the service check, so
        // the enabled state still follows link broadcasts when no service was found.
        IntentFilter filter = new IntentFilter("com.solbevia.gmate.CONNECTED");
        this.registerReceiver(mReceiver, filter);

        IntentFilter filter1 = new IntentFilter("com.solbevia.gmate.DISCONNECT");
        this.registerReceiver(mReceiver, filter1);

        IntentFilter filter2=new IntentFilter("com.solbevia.connect_gmate_gprs");
        this.registerReceiver(mReceiver, filter2);

        // Without a service, none of the listeners below are attached and every preference keeps
        // the state the XML resource gives it.
        if (mSimoMateService != null) {
            gprsSwitch= (CheckBoxPreference) findPreference(getResources().getString(R.string.gprs));
            mIsGprsOn=mPreferences.getBoolean(getString(R.string.key_gprs_swith), false);
            gprsSwitch.setChecked(mIsGprsOn);
            // Off shows gprs_alert_msg. On maps gprsConState 3, 2 and 1 to the disconnected,
            // connected and connecting texts, and any other value leaves the summary as it was.
            if(!mIsGprsOn){
                gprsSwitch.setSummary(getResources().getString(R.string.gprs_alert_msg));
            }else{
                if(mSimoMateService.mSimoNetwork.gprsConState==3){
                    gprsSwitch.setSummary(getResources().getString(R.string.notify_gmate_disconnected));
                }else if (mSimoMateService.mSimoNetwork.gprsConState==2){
                    gprsSwitch.setSummary(getResources().getString(R.string.notify_connected));
                }else if (mSimoMateService.mSimoNetwork.gprsConState==1){
                    gprsSwitch.setSummary(getResources().getString(R.string.connectingGprs));
                }
            }
            gprsSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick( Preference preference) {
                    // Root is checked on every tap. Without su, the stored flag is forced to false
                    // and the box is unchecked again. isChecked() already holds the state the tap
                    // switched to, so setChecked(false) undoes it.
                    if(!hasRootPermission()){
                        ToastFactory.showToastById(SimoSettingsNetwork.this, R.string.no_root);
                        mPreferences.edit().putBoolean(getResources().getString(R.string.key_gprs_swith), false).commit();
                        ((CheckBoxPreference) preference).setChecked(false);
                        return false;
                    }
                    // Turning on is refused while apn_name is empty, so an APN must first be saved
                    // through the dialog below.
                    if (((CheckBoxPreference) preference).isChecked()) {
                        String name=mPreferences.getString("apn_name", "");
                        if("".equals(name)){
                            ToastFactory.showToastById(SimoSettingsNetwork.this, R.string.no_apnName);
                            ((CheckBoxPreference) preference).setChecked(false);
                            return false;
                        }
                        // The true flag is stored and a connection started only when the GMate is
                        // connected and no network link exists yet. Otherwise the box stays
                        // checked, but nothing is written or started.
                        if(mSimoMateService.isGMateConnected()) {
                            if(!mSimoMateService.mSimoNetwork.isConnected2NetWork()){
                                mPreferences.edit().putBoolean(getResources().getString(R.string.key_gprs_swith), true).commit();
                                mSimoMateService.mSimoNetwork.beginConnectGprs();
                            }
                        }
                    } else {
                        // Turning off always stores false and breaks the link, whatever the
                        // current connection state.
                        mPreferences.edit().putBoolean(getResources().getString(R.string.key_gprs_swith), false).commit();
                        mSimoMateService.mSimoNetwork.breakGPRS();
                    }
                    return true;
                }


            });

            // The dialog's fields are refilled from the stored preferences on each tap, so edits
            // left unsaved last time are discarded.
            final DialogPreference gprsSetting= (DialogPreference) findPreference(getText(R.string.vpn_setting));
            gprsSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // Held as fields so that the two checkbox listeners created inside
                // onPreferenceClick can reach the views they show and hide.
                private EditText apnName;
                private TextView username_title;
                private TextView password_title;
                private EditText username;
                private EditText password;
                private TextView proxyip_title;
                private LinearLayout proxyip;
                private TextView proxyport_title;
                private EditText proxyport;

                public boolean onPreferenceClick(Preference preference) {
                    ((TextView)gprsSetting.getDialog().findViewById(R.id.tv_apn_name)).getPaint().setFakeBoldText(true);
                    ((TextView)gprsSetting.getDialog().findViewById(R.id.tv_apn_proxy)).getPaint().setFakeBoldText(true);
                    ((TextView)gprsSetting.getDialog().findViewById(R.id.tv_apn_certification)).getPaint().setFakeBoldText(true);

                    apnName=((EditText)gprsSetting.getDialog().findViewById(R.id.ed_vpn_name));
                    username_title=((TextView)gprsSetting.getDialog().findViewById(R.id.tv_username_title));
                    password_title=((TextView)gprsSetting.getDialog().findViewById(R.id.tv_password_title));
                    username=((EditText)gprsSetting.getDialog().findViewById(R.id.ed_vpn_username));
                    password=((EditText)gprsSetting.getDialog().findViewById(R.id.ed_vpn_password));
                    proxyip_title=((TextView)gprsSetting.getDialog().findViewById(R.id.tv_proxy_ip));
                    proxyip=((LinearLayout)gprsSetting.getDialog().findViewById(R.id.ed_proxy_ip));
                    proxyport_title=((TextView)gprsSetting.getDialog().findViewById(R.id.tv_proxy_port));
                    proxyport=((EditText)gprsSetting.getDialog().findViewById(R.id.ed_proxy_port));

                    String apnNameStr=mPreferences.getString("apn_name", "");
                    String isauth=mPreferences.getString("apn_auth_switch", "0");
                    String usernameStr=mPreferences.getString("apn_auth_username", "");
                    String passwordStr=mPreferences.getString("apn_auth_password", "");
                    // "..." is the stored form of no proxy address: four empty octets joined by
                    // dots. The save path writes exactly this whenever any octet field is blank.
                    String proxyIpStr=mPreferences.getString("apn_proxy_ip", "...");
                    // 0 is the stored port when none was entered, and it is shown in the field as
                    // the text "0".
                    int port=mPreferences.getInt("apn_proxy_port", 0);
                    apnName.setText(apnNameStr);
                    final CheckBox ck_auth=(CheckBox)gprsSetting.getDialog().findViewById(R.id.cb_secure_auth);
                    final CheckBox ck_proxy=(CheckBox)gprsSetting.getDialog().findViewById(R.id.cb_proxy_switch);
                    username.setText(usernameStr);
                    password.setText(passwordStr);
                    // Only the text "0" counts as auth off; any other stored value checks the box
                    // and shows the credential fields.
                    if("0".equals(isauth)){
                        ck_auth.setChecked(false);
                    }else{
                        ck_auth.setChecked(true);
                        username_title.setVisibility(View.VISIBLE);
                        password_title.setVisibility(View.VISIBLE);
                        username.setVisibility(View.VISIBLE);
                        password.setVisibility(View.VISIBLE);
                    }
                    String[] proxyIps = new String[4];
                    if("...".equals(proxyIpStr)){
                        for(int i=0;i<4;i++){
                            proxyIps[i]="";
                        }
                    }else{
                        proxyIps=proxyIpStr.replace(".",",").split(",");
                    }
                    ((EditText)gprsSetting.getDialog().findViewById(R.id.ed_proxy_ip01)).setText(proxyIps[0]);
                    ((EditText)gprsSetting.getDialog().findViewById(R.id.ed_proxy_ip02)).setText(proxyIps[1]);
                    ((EditText)gprsSetting.getDialog().findViewById(R.id.ed_proxy_ip03)).setText(proxyIps[2]);
                    ((EditText)gprsSetting.getDialog().findViewById(R.id.ed_proxy_ip04)).setText(proxyIps[3]);
                    ((EditText)gprsSetting.getDialog().findViewById(R.id.ed_proxy_port)).setText(String.valueOf(port));
                    // As with auth, this branch only shows the proxy fields and never hides them;
                    // the listeners below do that.
                    if(!mPreferences.getBoolean("apn_proxy_switch", false)){
                        ck_proxy.setChecked(false);
                    }else{
                        ck_proxy.setChecked(true);
                        proxyip_title.setVisibility(View.VISIBLE);
                        proxyip.setVisibility(View.VISIBLE);
                        proxyport_title.setVisibility(View.VISIBLE);
                        proxyport.setVisibility(View.VISIBLE);
                    }

                    // setOnCheckedChangeListener keeps a single listener, so reopening the dialog
                    // replaces these listeners instead of stacking them.
                    ck_auth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                        @Override
                        public void onCheckedChanged( CompoundButton buttonView,boolean isChecked) {
                            if(isChecked){
                                username_title.setVisibility(View.VISIBLE);
                                password_title.setVisibility(View.VISIBLE);
                                username.setVisibility(View.VISIBLE);
                                password.setVisibility(View.VISIBLE);
                            }else{
                                username_title.setVisibility(View.GONE);
                                password_title.setVisibility(View.GONE);
                                username.setVisibility(View.GONE);
                                password.setVisibility(View.GONE);
                            }
                        }
                    });
                    ck_proxy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                        @Override
                        public void onCheckedChanged( CompoundButton buttonView,boolean isChecked) {
                            if(isChecked){
                                proxyip_title.setVisibility(View.VISIBLE);
                                proxyip.setVisibility(View.VISIBLE);
                                proxyport_title.setVisibility(View.VISIBLE);
                                proxyport.setVisibility(View.VISIBLE);
                            }else{
                                proxyip_title.setVisibility(View.GONE);
                                proxyip.setVisibility(View.GONE);
                                proxyport_title.setVisibility(View.GONE);
                                proxyport.setVisibility(View.GONE);
                            }
                        }
                    });
                    return true;
                }
            });

            gprsSetting.setOnClickListener(new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Kept in a field so that setDialogNotShow and closeDialog can act on this
                    // dialog.
                    mDialogInterface=dialog;
                    // Marks the dialog as not showing before any check runs. The dismissal that
                    // follows a button click then finds nothing to hide, so each early return
                    // below leaves the dialog open with the user's input; only closeDialog ends
                    // it.
                    setDialogNotShow();
                    boolean isChange=false;
                    // Cancel goes straight to closeDialog, because the dialog was just marked as
                    // not showing and would otherwise stay open.
                    if(which== android.content.DialogInterface.BUTTON_NEGATIVE){
                        closeDialog();
                    }else{
                        String apnNameStrNew=((EditText)gprsSetting.getDialog().findViewById(R.id.ed_vpn_name)).getText().toString().trim();
                        // A name made only of spaces trims to empty and is rejected here, before
                        // any other field is read.
                        if(apnNameStrNew==null || "".equals(apnNameStrNew)){
                            ToastFactory.showToastById(SimoSettingsNetwork.this, R.string.null_apnname);
                            return;
                        }
                        final CheckBox ck_auth=(CheckBox)gprsSetting.getDialog().findViewById(R.id.cb_secure_auth);
                        // Uses the same "1"/"0" text form that the open path compares against.
                        String authNew="";
                        if(ck_auth.isChecked()){
                            authNew="1";
                        }else{
                            authNew="0";
                        }
                        final String usernameStrNew=((EditText)gprsSetting.getDialog().findViewById(R.id.ed_vpn_username)).getText().toString().trim();
                        final String passwordStrNew=((EditText)gprsSetting.getDialog().findViewById(R.id.ed_vpn_password)).getText().toString().trim();
                        final SharedPreferences.Editor editor = mPreferences.edit();
                        final CheckBox ck_proxy=(CheckBox)gprsSetting.getDialog().findViewById(R.id.cb_proxy_switch);
                        boolean isProxy=false;
                        String ip01Str=((EditText)gprsSetting.getDialog().findViewById(R.id.ed_proxy_ip01)).getText().toString().trim();
                        String ip02Str=((EditText)gprsSetting.getDialog().findViewById(R.id.ed_proxy_ip02)).getText().toString().trim();
                        String ip03Str=((EditText)gprsSetting.getDialog().findViewById(R.id.ed_proxy_ip03)).getText().toString().trim();
                        String ip04Str=((EditText)gprsSetting.getDialog().findViewById(R.id.ed_proxy_ip04)).getText().toString().trim();
                        String portStr=((EditText)gprsSetting.getDialog().findViewById(R.id.ed_proxy_port)).getText().toString().trim();
                        int ip01=0;
                        int ip02=0;
                        int ip03=0;
                        int ip04=0;
                        int port=0;
                        // Stays "..." unless all four octet fields are filled. Parsing runs
                        // whether or not the proxy box is checked, so an octet such as "1a" is
                        // rejected even with the proxy off.
                        String proxyIpStr="...";
                        if(!"".equals(ip01Str) && !"".equals(ip02Str) && !"".equals(ip03Str) && !"".equals(ip04Str)){
                            try{
                                ip01=Integer.valueOf(((EditText)gprsSetting.getDialog().findViewById(R.id.ed_proxy_ip01)).getText().toString().trim());
                                ip02=Integer.valueOf(((EditText)gprsSetting.getDialog().findViewById(R.id.ed_proxy_ip02)).getText().toString().trim());
                                ip03=Integer.valueOf(((EditText)gprsSetting.getDialog().findViewById(R.id.ed_proxy_ip03)).getText().toString().trim());
                                ip04=Integer.valueOf(((EditText)gprsSetting.getDialog().findViewById(R.id.ed_proxy_ip04)).getText().toString().trim());
                                proxyIpStr=new StringBuilder().append(ip01).append(".").append(ip02).append(".").append(ip03).append(".").append(ip04).toString();
                            }catch(Exception e){
                                ToastFactory.showToastById(SimoSettingsNetwork.this, R.string.ip_alert);
                                return;
                            }
                        }
                        // The port is checked whenever its field is filled, even with the proxy
                        // off. Text that fails to parse, "70000" and "-1" all give the same port
                        // toast.
                        if(!"".equals(portStr)){
                            try{
                                port=Integer.valueOf(((EditText)gprsSetting.getDialog().findViewById(R.id.ed_proxy_port)).getText().toString().trim());
                            }catch(Exception e){
                                ToastFactory.showToastById(SimoSettingsNetwork.this, R.string.proxy_server_port_beyond);
                                return;
                            }
                            if(port>65535 || port<0){
                                ToastFactory.showToastById(SimoSettingsNetwork.this, R.string.proxy_server_port_beyond);
                                return;
                            }
                        }
                        // With the proxy on, all four octets and the port are required, and each
                        // octet must lie in 0..255; 256 is refused, for example. Octet ranges are
                        // checked only on this branch.
                        if(ck_proxy.isChecked()){
                            isProxy=true;
                            if("".equals(ip01Str) || "".equals(ip02Str) || "".equals(ip03Str) || "".equals(ip04Str)){
                                ToastFactory.showToastById(SimoSettingsNetwork.this, R.string.proxy_ip_null);
                                return;
                            }else{
                                if((ip01<0||ip01 >255) || (ip02<0||ip02 >255)
                                        || (ip03<0||ip03 >255) || (ip04<0||ip04 >255)){
                                    ToastFactory.showToastById(SimoSettingsNetwork.this, R.string.ip_alert);
                                    return;
                                }
                            }
                            if("".equals(portStr)){
                                ToastFactory.showToastById(SimoSettingsNetwork.this, R.string.proxy_port_null);
                                return;
                            }
                        }
                        // Limits count UTF-8 bytes, not characters. A 34-character name in a
                        // 3-byte script is 102 bytes and fails the 100 limit.
                        int lenOfName =0;
                        int lenOfUn =0;
                        int lenOfPw =0;
                        try {
                            lenOfName = apnNameStrNew.getBytes("UTF-8").length;
                            lenOfUn=usernameStrNew.getBytes("UTF-8").length;
                            lenOfPw=passwordStrNew.getBytes("UTF-8").length;
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        if(lenOfName >100){
                            ToastFactory.showToastById(SimoSettingsNetwork.this, R.string.tooLong_apnname);
                            return;
                        }
                        // Username and password must be non-empty and at most 50 bytes, but only
                        // when auth is checked.
                        if(ck_auth.isChecked()){
                            if("".equals(usernameStrNew)){
                                ToastFactory.showToastById(SimoSettingsNetwork.this, R.string.null_username);
                                return;
                            }
                            if(lenOfUn >50){
                                ToastFactory.showToastById(SimoSettingsNetwork.this, R.string.tooLong_apnusername);
                                return;
                            }
                            if("".equals(passwordStrNew)){
                                ToastFactory.showToastById(SimoSettingsNetwork.this, R.string.null_password);
                                return;
                            }
                            if(lenOfPw >50){
                                ToastFactory.showToastById(SimoSettingsNetwork.this, R.string.tooLong_apnpassword);
                                return;
                            }
                        }
                        // Compares against the stored values before the editor commits below.
                        // Committing first would make every comparison equal, and no record would
                        // ever be sent. Username and password count only with auth on, and address
                        // and port only with the proxy on.
                        if(!apnNameStrNew.equals(mPreferences.getString("apn_name", ""))){
                            isChange=true;
                        }else if(!authNew.equals(mPreferences.getString("apn_auth_switch", "0"))){
                            isChange=true;
                        }else if("1".equals(authNew) && !usernameStrNew.equals(mPreferences.getString("apn_auth_username", ""))){
                            isChange=true;
                        }else if("1".equals(authNew) && !passwordStrNew.equals(mPreferences.getString("apn_auth_password", ""))){
                            isChange=true;
                        }else if(isProxy!=mPreferences.getBoolean("apn_proxy_switch", false)){
                            isChange=true;
                        }else if(isProxy && !proxyIpStr.equals(mPreferences.getString("apn_proxy_ip", "..."))){
                            isChange=true;
                        }else if(isProxy && port!=mPreferences.getInt("apn_proxy_port", 0)){
                            isChange=true;
                        }
                        // Every field is saved even when its switch is off, so reopening the
                        // dialog shows what was typed.
                        editor.putString("apn_name", apnNameStrNew);
                        editor.putString("apn_auth_switch", authNew);
                        editor.putString("apn_auth_username", usernameStrNew);
                        editor.putString("apn_auth_password", passwordStrNew);
                        editor.putBoolean("apn_proxy_switch", isProxy);
                        editor.putString("apn_proxy_ip", proxyIpStr);
                        editor.putInt("apn_proxy_port", port);
                        editor.commit();
                        // Reset after the commit, so the record sent below reports no proxy while
                        // the saved address and port are kept for the dialog.
                        if(!isProxy){
                            proxyIpStr="...";
                            port=0;
                        }
                        if(isChange){
                            mPortManager.sendAPNDatas(new StringBuilder().append(apnNameStrNew).append(",").append("0,0,0,0").append(",").append(proxyIpStr.replace(".",",")).append(",").append(port).append(",").append(usernameStrNew).append(",").append(passwordStrNew).append(",").append(authNew).toString(),false);
                        }
                        // Reached after a successful save whether or not anything changed, so an
                        // unchanged save just closes the dialog.
                        closeDialog();
                    }

                }
            });

            ListPreference gprsUnitSettings = (ListPreference) findPreference(getText(R.string.setting_gprsunit_key));
            // The stored unit flag runs 1..3, with 2 as the default. Any value other than 1 or 3
            // selects the middle entry of both arrays.
            int unitflag=mPreferences.getInt("com.solbevia.gprs_data_unit", 2);
            if(unitflag==1){
                gprsUnitSettings.setValue(getResources().getStringArray(R.array.gprsunitvalues)[0]);
                gprsUnitSettings.setSummary(getResources().getStringArray(R.array.gprsunits)[0]);
            }else if(unitflag==3){
                gprsUnitSettings.setValue(getResources().getStringArray(R.array.gprsunitvalues)[2]);
                gprsUnitSettings.setSummary(getResources().getStringArray(R.array.gprsunits)[2]);
            }else{
                gprsUnitSettings.setValue(getResources().getStringArray(R.array.gprsunitvalues)[1]);
                gprsUnitSettings.setSummary(getResources().getStringArray(R.array.gprsunits)[1]);
            }
            gprsUnitSettings
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        public boolean onPreferenceChange(Preference preference,
                                Object newValue) {
                            // The list index arrives as text and is stored plus one. Picking "2"
                            // stores 3 and shows gprsunits[2], which the open path above maps back
                            // to index 2.
                            int value = Integer.valueOf((String) newValue);//0<-KB,1<-MB,2<-GB
                            System.out.println("value------>" + value);

                            SharedPreferences.Editor editor = mPreferences.edit();
                            editor.putInt("com.solbevia.gprs_data_unit", value+1);//1<-KB,2<-MB,3<-GB
                            editor.commit();

                            preference.setSummary(getResources()
                                    .getStringArray(R.array.gprsunits)[value]);
                            // SimoMate is told about the new unit only when its static handler is
                            // set.
                            if(SimoMate.handler!=null){
                                SimoMate.handler.sendEmptyMessage(SimoMate.UNIT_UPDATE);
                            }
                            return true;
                        }
                    });

            //clear gprs data when button "Clear" is clicked
            final DialogPreference clearGprsDig= (DialogPreference) findPreference(getText(R.string.setting_clear_gprs_key));
            clearGprsDig.setOnClickListener(new android.content.DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which) {
                    // Any button other than the negative one counts as confirming the clear.
                    if(which != DialogInterface.BUTTON_NEGATIVE) {
                        SharedPreferences.Editor ed = mPreferences.edit();
                        // Both counters are zeroed through the same editor, each with its own
                        // commit.
                        ed.putLong("com.solbevia.gprs_send_data",0).commit();//set SharedPreferences gprs_send_data 0
                        ed.putLong("com.solbevia.gprs_rev_data",0).commit();//set SharedPreferences gprs_rev_data 0
                        // Copies the service's running byte totals into lastSendBytes and
                        // lastRvBytes and zeroes rsSendBytes and rsRvBytes. The broadcast below
                        // carries those copied totals.
                        SimoMateService.lastSendBytes = SimoMateService.sendBytes;
                        SimoMateService.lastRvBytes = SimoMateService.revBytes;
                        SimoMateService.rsSendBytes=0;
                        SimoMateService.rsRvBytes=0;
                        //send broadcast to SimoPhone to update display gprs data
                        Intent in = new Intent("com.solbevia.phone.action.GET_GPRS_DATA");
                        in.putExtra("com.solbevia.gprs_send_data", SimoMateService.lastSendBytes);
                        in.putExtra("com.solbevia.gprs_rev_data", SimoMateService.lastRvBytes);
                        sendBroadcast(in);
                    }

                }
            });

            // Both GPRS preferences start disabled while the GMate is not connected, until
            // mReceiver sees the CONNECTED action.
            if(!mSimoMateService.isGMateConnected()){
                gprsSwitch.setEnabled(false);
                gprsSetting.setEnabled(false);
            }
        }
    }

    /**
     * Looks up the preferences afresh, as the gprsSwitch field is unset when onCreate() found no
     * service.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // CONNECTED and DISCONNECT only enable or disable the two GPRS preferences. The GPRS
        // action only rewrites the switch summary.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.solbevia.gmate.CONNECTED")) {
                DialogPreference gprsSetting= (DialogPreference) findPreference(getText(R.string.vpn_setting));
                gprsSetting.setEnabled(true);
                CheckBoxPreference gprsSwitch= (CheckBoxPreference) findPreference(getResources().getString(R.string.gprs));
                gprsSwitch.setEnabled(true);
            } else if (action.equals("com.solbevia.gmate.DISCONNECT")) {
                DialogPreference gprsSetting= (DialogPreference) findPreference(getText(R.string.vpn_setting));
                gprsSetting.setEnabled(false);
                CheckBoxPreference gprsSwitch= (CheckBoxPreference) findPreference(getResources().getString(R.string.gprs));
                gprsSwitch.setEnabled(false);
            }else if(action.equals("com.solbevia.connect_gmate_gprs")){//connect to gprs
                CheckBoxPreference gprsSwitch= (CheckBoxPreference) findPreference(getResources().getString(R.string.gprs));
                // A missing extra is treated as 3.
                int gprsConState=intent.getIntExtra("result",3);//3<-unconnected,2<-connected,1<-connecting
                // For state 3, the text depends on the stored switch flag, matching onCreate's
                // choice. Values other than 1, 2 and 3 leave the summary unchanged.
                if(gprsConState==3){
                    if(mPreferences.getBoolean(getString(R.string.key_gprs_swith), false)){
                        gprsSwitch.setSummary(SimoMateService.mresources.getString(R.string.notify_gmate_disconnected));
                    }else{
                        gprsSwitch.setSummary(SimoMateService.mresources.getString(R.string.gprs_alert_msg));
                    }
                }else if(gprsConState==2){
                    gprsSwitch.setSummary(SimoMateService.mresources.getString(R.string.notify_connected));
                }else if(gprsConState==1){
                    gprsSwitch.setSummary(SimoMateService.mresources.getString(R.string.connectingGprs));
                }
            }
        }
    };

    /**
     * Reports root when su exists at either /system/bin/su or /system/xbin/su. A missing file at
     * both paths, or any exception while checking, gives false.
     */
    public boolean hasRootPermission(){
        boolean rooted = true;
        try {
            File su = new File("/system/bin/su");
            if (su.exists() == false) {
                su = new File("/system/xbin/su");
                if (su.exists() == false) {
                    rooted = false;//phone is unrooted
                }
            }
        } catch (Exception e) {
            rooted = false;
        }
        return rooted;
    }

    private void setDialogNotShow(){
        if(mDialogInterface!=null){
            try{
                // mShowing is looked up on the superclass of the dialog's runtime class. If the
                // lookup or the set fails, the exception is only printed and the dialog's ordinary
                // dismissal still happens.
                Field field = mDialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
                field.setAccessible(true);
                field.set(mDialogInterface, false);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets mShowing back to true so that dismiss() really hides the dialog, undoing
     * setDialogNotShow.
     */
    private void closeDialog(){
        if(mDialogInterface!=null){
            try{
                Field field = mDialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
                field.setAccessible(true);
                field.set(mDialogInterface, true);
                mDialogInterface.dismiss();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared even when no dialog was held, so a later click records its own dialog afresh.
        mDialogInterface=null;
    }
}
