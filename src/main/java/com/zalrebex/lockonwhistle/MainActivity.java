/*
 * Main screen with a toggle that grants or revokes device admin and a radio group that picks none
 * or whistle detection, starting or stopping DetectAndLockService to match. Choices live in
 * VariableClass statics; onPause saves them to the activity's private preferences and onResume
 * restores them into the widgets. Setting widgets from code fires their listeners, so
 * notValidToggle and radioChangeOnResume mark those changes to be skipped. The admin request's
 * answer arrives in onActivityResult, which either starts detection or rolls the toggle back.
 */
package com.zalrebex.lockonwhistle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;


public class MainActivity extends Activity {

	ActivityManager activityManager;
	DevicePolicyManager deviceManger;
	ComponentName compName;
	/**
	 * Static pointer to the most recently created instance.
	 */
	static MainActivity mainApp;
	private RadioGroup radioWhistleClap_v;
	private RadioButton radioNone_v;
	private RadioButton radioWhistle_v;
	private TextView detectionOptions_v;
	private View mainView;
    private ToggleButton toggleButton1_v;
    /**
     * Set true just before the toggle is changed from code; the next toggle callback then does
     * nothing except clear it.
     */
    private boolean notValidToggle = false;
    private boolean radioChangeOnResume = false;
    private boolean radioChangeOnPause = false;

	/**
	 * Keys in this activity's private preferences, separate from the service's default
	 * preferences.
	 */
	public static final String LOCK_ENABLE_STATUS = "android.demo.musicg.com.lock_enable_status";
	public static final String RADIO_STATUS = "android.demo.musicg.com.radio_status";
    public static final String DETECTION_RUNNING = "android.demo.musicg.com.detection_running";

	
	static final int RESULT_ENABLE = 1;
	static final int ACTIVATION_REQUEST = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mainApp = this;
		mainView = LayoutInflater.from(this).inflate(R.layout.main, null);
		setContentView(mainView);

		deviceManger = (DevicePolicyManager) 
				getSystemService(Context.DEVICE_POLICY_SERVICE);
		activityManager = (ActivityManager) getSystemService(
				Context.ACTIVITY_SERVICE);
		compName = new ComponentName(this, MyAdmin.class);

		// setup the toggle button
		toggleButton1_v=(ToggleButton)findViewById(R.id.toggleButton1);
		setToggleChangeListner();

		// limited radio selector	
		radioWhistleClap_v = (RadioGroup) findViewById(R.id.radioWhistleClap);

		radioNone_v = (RadioButton)findViewById(R.id.radioNone);
		radioWhistle_v = (RadioButton)findViewById(R.id.radioWhistle);

		setUnitRadioButtonListner();

		detectionOptions_v = (TextView) findViewById(R.id.detectionOptions);

		// ADvert Service code
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

	}

	public void setToggleChangeListner(){

		toggleButton1_v.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, 
					boolean isChecked) {
				if(!notValidToggle){
					if (isChecked) {
						Intent intent = new Intent(
								DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
						intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
								compName);
						intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
								"Additional text explaining why this needs to be added.");
						// The user's answer comes back through onActivityResult under
						// ACTIVATION_REQUEST. The lock status is set true before that, and a
						// refusal sets it back to false there.
						startActivityForResult(intent,ACTIVATION_REQUEST);

						VariableClass.set_lock_enable_status(true);
						enableDisableRadioOptions();
					} else {
						//already enabled, disable it
						deviceManger.removeActiveAdmin(compName);

						// save state for later retrieval
						VariableClass.set_lock_enable_status(false);
						enableDisableRadioOptions();

						// turn off the detection service
						RadioButton radioUnitButton = (RadioButton) findViewById(radioWhistleClap_v.getCheckedRadioButtonId());
						String sRadioOption = String.valueOf(radioUnitButton.getText());
						if (sRadioOption.equals(getString(R.string.whistle_option))) {
							stopDetectAndLockService();
						}

					}
				}
				else{
					notValidToggle = false;
				}
			}});

	}

	// Create Option button option 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one onOptionsItemSelected matches to finish the activity.
		menu.add(0, 0, 0, getResources().getString(R.string.quit));
		return super.onCreateOptionsMenu(menu);
	}

	// Close the app when the quit option is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
		case ACTIVATION_REQUEST: 
			// RESULT_OK means the user granted admin, so detection starts if whistle is selected.
			if(resultCode == Activity.RESULT_OK){
				RadioButton radioUnitButton = (RadioButton) findViewById(radioWhistleClap_v.getCheckedRadioButtonId());
				String sRadioOption = String.valueOf(radioUnitButton.getText());
				if (sRadioOption.equals(getString(R.string.whistle_option))) {
					startDetectAndLockService();
				}
			}else{
				SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
			    SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean(LOCK_ENABLE_STATUS, false);
			    editor.commit();
				VariableClass.set_lock_enable_status(false);
				// setChecked(false) fires the toggle listener; with this flag set, that callback
				// only clears the flag, so it neither removes admin nor stops the service.
				notValidToggle = true;
				toggleButton1_v.setChecked(false);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		break;
		}

	}
	
	// handle the unit switch event
	private void setUnitRadioButtonListner(){
		radioWhistleClap_v.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {  
			public void onCheckedChanged(RadioGroup group, int checkedId) {  

				// Options are identified by the button's label, compared against the string
				// resources.
				RadioButton radioUnitButton = (RadioButton) findViewById(radioWhistleClap_v.getCheckedRadioButtonId());
				String sRadioOption = String.valueOf(radioUnitButton.getText());

				// when the radio changes onResume radio needs to be reset
				if (radioChangeOnResume)  {
					radioChangeOnResume = false;
				}
				else {
	
					if (sRadioOption.equals(getString(R.string.none_option))) { 
						VariableClass.set_radio_status(0);
	
						stopDetectAndLockService();
	
					} else if (sRadioOption.equals(getString(R.string.whistle_option))) {	// whistle radio button is selected
	
						VariableClass.set_radio_status(1);
						// Starting goes through a guard on detection_running, so choosing whistle
						// again does not send a second start.
						startDetectAndLockService();
					}
				}
			}});  
	}

	// save all the data when it pauses 
	@Override
	public void onPause(){
		super.onPause();
		// getPreferences uses a file private to this activity.
		SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(LOCK_ENABLE_STATUS, VariableClass.get_lock_enable_status());
		editor.putInt(RADIO_STATUS, VariableClass.get_radio_status());
		editor.putBoolean(DETECTION_RUNNING, VariableClass.get_detection_running());

		editor.commit();
	}


	// retrieve saved values and initialize the UI
	@Override
	public void onResume(){
		super.onResume();
		SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);

		boolean lockEnableStatus = sharedPref.getBoolean(LOCK_ENABLE_STATUS, false);

		VariableClass.set_lock_enable_status(lockEnableStatus);

		// setChecked fires the listener only when the state changes, so the skip flag is set only
		// in that case; this stops a restore from requesting admin again.
		if(toggleButton1_v.isChecked() != lockEnableStatus) {
			notValidToggle = true;
		}

		toggleButton1_v.setChecked(sharedPref.getBoolean(LOCK_ENABLE_STATUS, false));

		int radioStatus = sharedPref.getInt(RADIO_STATUS, 0);

		VariableClass.set_radio_status(radioStatus);
		radioChangeOnResume = true;

		// A saved value other than 0 or 1 leaves the radios as they are.
		if (radioStatus == 0){

			radioNone_v.setChecked(true);
			radioWhistle_v.setChecked(false);

		}else if (radioStatus == 1){

			radioNone_v.setChecked(false);
			radioWhistle_v.setChecked(true);

		}
		radioChangeOnResume = false;
		enableDisableRadioOptions();
		VariableClass.set_detection_running(sharedPref.getBoolean(DETECTION_RUNNING, false));

	}

	/**
	 * An enabled toggle shows white labels with a navy toggle and enabled radios; otherwise the
	 * labels go grey, the toggle cornflower blue, and the radios are disabled.
	 */
	public void enableDisableRadioOptions(){
		if(toggleButton1_v.isChecked()){
			radioNone_v.setTextColor(Color.rgb(255, 255, 255));
			radioWhistle_v.setTextColor(Color.rgb(255, 255, 255));
			detectionOptions_v.setTextColor(Color.rgb(255, 255, 255));
			toggleButton1_v.setTextColor(Color.rgb(0, 0, 139));

			radioNone_v.setEnabled(true);
			radioWhistle_v.setEnabled(true);
		}else{
			radioNone_v.setTextColor(Color.rgb(169,169,169));
			radioWhistle_v.setTextColor(Color.rgb(169,169,169));
			detectionOptions_v.setTextColor(Color.rgb(169,169,169));
			toggleButton1_v.setTextColor(Color.rgb(100, 149,237));

			radioNone_v.setEnabled(false);
			radioWhistle_v.setEnabled(false);
		}

	}
    // helper service handlers
    private void startDetectAndLockService() {
        // detection_running is set only here and in stopDetectAndLockService, and restored in
        // onResume.
        if (!VariableClass.get_detection_running()) {
            Intent detectAndLockIntent = new Intent(getApplicationContext(), DetectAndLockService.class);
            getApplicationContext().startService(detectAndLockIntent);
            VariableClass.set_detection_running(true);
        }
    }

    private void stopDetectAndLockService() {
        Intent detectAndLockIntent = new Intent(getApplicationContext(), DetectAndLockService.class);
        // stopService on a service that is not running has no effect, so this is called
        // unconditionally.
        getApplicationContext().stopService(detectAndLockIntent);
        VariableClass.set_detection_running(false);

    }
}
