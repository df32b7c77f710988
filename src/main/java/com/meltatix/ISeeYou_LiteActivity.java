/*
 * Keeps the app's settings in a private comma-separated file and shows them as controls. onCreate
 * reads the file once into the settings array. If the file is missing, or has fewer than ten
 * fields, it is written with defaults. onResume then looks up every widget, fills each one from
 * settings and attaches listeners; each listener changes one field through WriteSettings, which
 * rewrites the whole file. The service check box starts or stops ISeeYouService_Lite. That choice,
 * and the running check at the end of onResume, decide which controls are enabled. settings must
 * be loaded before onResume reads it, and the widget fields are null until onResume assigns them.
 */
package com.meltatix;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Settings screen for ISeeYouService_Lite. Settings live in the private file "Settings" as ten
 * comma-separated fields, mirrored in settings: 0 start at boot, 1 scan rate ms, 2 polling rate ms, 3
 * screen timeout ms, 4 notifications, 5 keep on, 6 smart timeout, 7 and 8 portrait and landscape
 * spinner positions, 9 prevent dimming. Flags are "1" or "0".
 */
public class ISeeYou_LiteActivity extends Activity {
	/**
	 * Widget references are looked up again on every onResume and are null before the first one.
	 */
	EditText txtScanRate, txtPollingRate, txtScreenTimeoutBefore;
	/**
	 * The watchers attached on the most recent resume; they are null until the first resume
	 * assigns them.
	 */
	TextWatcher txtScanRateWatcher, txtPollingRateWatcher, txtScreenTimeoutBeforeWatcher;
	CheckBox btnStartService, btnStartBoot, btnNotifications, chkKeepOn, chkSmartTimeout, chkPreventDimming;
	Button btnExceptions1, btnPortraitTest, btnLandscapeTest;
	Spinner cmbPortraitOrientation, cmbLandscapeOrientation;
	/**
	 * The ten fields as strings. onCreate fills it and WriteSettings updates it in place.
	 */
	String[] settings = null;
	TextView lblScreenTimeout, lblScreenTimeoutBefore, lblPollingTimeout, lblPollingRate, lblScanRate; 
	/**
	 * The system screen-off timeout in milliseconds, read on each resume and used only for the
	 * label text.
	 */
	long defTimeOut;
	/**
	 * Lets the anonymous listeners reach the activity, since inside them this refers to the
	 * listener.
	 */
	Context appContext = this;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);        

  
		// All lines of the file are joined with nothing between them, so a line break inside the
		// file does not act as a field separator.
		String res="";
		  FileInputStream fin;

  		try {
			try{
				
			  // openFileInput throws FileNotFoundException when the file does not exist yet, which
			  // leads into the default-writing branch.
			  fin = openFileInput("Settings"); 
			}catch (java.io.FileNotFoundException io) {
				// no settings file yet: create one with the defaults
				FileOutputStream fout=openFileOutput("Settings",MODE_PRIVATE);
				OutputStreamWriter output=new OutputStreamWriter(fout);
				// Same ten values as the reset below: boot off, 5000 ms scan, 10000 ms polling and
				// timeout, notifications on, keep on off, smart timeout on, both spinner positions
				// 0, prevent dimming on.
				String str="0,"+5*1000+","+10*1000+","+10*1000+","+1+","+0+","+1+","+0+","+0+","+1;
				output.write(str);
				output.flush(); 
				output.close();
				
				// Opened again so the reading code below gets the defaults that were just written.
				fin = openFileInput("Settings"); 
	
			}
		  
		  InputStreamReader input = new InputStreamReader(fin);
		  BufferedReader buffreader = new BufferedReader(input);
		  String s="";
	
			while ((s=buffreader.readLine())!= null)
			{
			res+=s;
			}
			// String.split drops trailing empty strings, so an empty file gives one empty field
			// and "1,2,," gives two; both lead to the reset below.
			settings=res.split(",");

		  fin.close();
		  
		  // onResume reads up to settings[9], so any shorter array is replaced with defaults and
		  // saved. Files with more than ten fields are kept as read.
		  if(settings.length<10)
		  {
			  settings=new String[] {"0","5000","10000","10000","1","0","1","0","0","1"};
			  String line="";
			  // Joins with commas and no trailing one, giving "0,5000,10000,10000,1,0,1,0,0,1",
			  // the same text the default branch writes.
			  for(int i=0;i<settings.length;i++){
				  if(i<settings.length-1)
					  line+=settings[i]+",";
				  else
					  line+=settings[i];
			  }
			  
			  FileOutputStream fout;
				try {
					fout = openFileOutput("Settings",MODE_PRIVATE);
					OutputStreamWriter output=new OutputStreamWriter(fout);
					output.write(line);
					output.flush(); 
					output.close();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		  }
		} catch (FileNotFoundException e) {
		
		  // Failures are only logged. settings keeps whatever was assigned before the failure, and
		  // stays null if nothing was read.
		  e.printStackTrace();
		} catch (IOException e) {

		  e.printStackTrace();
		}
    }
    
 /**
  * Runs when the user toggles the service box. Starting disables every settings control. Stopping
  * re-enables the orientation spinners, the exceptions button, smart timeout and both test
  * buttons.
  */
 CompoundButton.OnCheckedChangeListener btnStartServiceCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked == true)
		{
			// start service
			if(!isMyServiceRunning())
			{
			Intent i = new Intent(appContext, ISeeYouService_Lite.class);                    
	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startService(i);                       
			}
			cmbPortraitOrientation.setEnabled(false);
			cmbLandscapeOrientation.setEnabled(false);
			txtScreenTimeoutBefore.setEnabled(false);
			
			txtPollingRate.setEnabled(false);
			txtScanRate.setEnabled(false);
            
			btnStartBoot.setEnabled(false);
			btnNotifications.setEnabled(false);
			btnExceptions1.setEnabled(false);
			chkKeepOn.setEnabled(false);
			chkSmartTimeout.setEnabled(false);
			chkPreventDimming.setEnabled(false);
			btnPortraitTest.setEnabled(false);
			btnLandscapeTest.setEnabled(false);
		}
		else
		{
			// The toast is shown after stopService whether or not the service had been running.
			stopService (new Intent(appContext, ISeeYouService_Lite.class)); 
			Toast.makeText(appContext, "ISeeYouService_Lite Stopped!", Toast.LENGTH_LONG).show();
			
			cmbPortraitOrientation.setEnabled(true);
			cmbLandscapeOrientation.setEnabled(true);
			txtScreenTimeoutBefore.setEnabled(false);
			
			txtPollingRate.setEnabled(false);
			txtScanRate.setEnabled(false);
            
			btnStartBoot.setEnabled(false);
			btnNotifications.setEnabled(false);
			btnExceptions1.setEnabled(true);
			chkKeepOn.setEnabled(false);
			chkSmartTimeout.setEnabled(true);
			chkPreventDimming.setEnabled(false);
			btnPortraitTest.setEnabled(true);
			btnLandscapeTest.setEnabled(true);
		}
	}
    };
    
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// On the first resume this box is set from the live service state before its listener is
    	// attached below, so restoring the check does not start or stop the service.
    	btnStartService = (CheckBox)findViewById(R.id.btnServiceStatus);
        if(isMyServiceRunning()==true)
        btnStartService.setChecked(true);
        else btnStartService.setChecked(false);
        
        
        
        btnStartService.setOnCheckedChangeListener( btnStartServiceCheckedListener);
        lblScreenTimeout = (TextView)findViewById(R.id.lblScreenTimeout);
    	cmbPortraitOrientation = (Spinner)findViewById(R.id.cmbPortraitOrientation);
    	cmbLandscapeOrientation = (Spinner)findViewById(R.id.cmbLandscapeOrientation);
    	txtScreenTimeoutBefore = (EditText)findViewById(R.id.txtScreenTimeoutBefore);
    	lblScreenTimeoutBefore = (TextView)findViewById(R.id.lblScreenTimeoutBefore);
    	lblPollingTimeout = (TextView)findViewById(R.id.lblPollingTimeout);
    	lblPollingRate = (TextView)findViewById(R.id.lblPollingRate);
    	lblScanRate = (TextView)findViewById(R.id.lblScanRate);
        txtPollingRate = (EditText)findViewById(R.id.txtPollingRate);
        txtScanRate = (EditText)findViewById(R.id.txtScanRate);
        btnStartBoot = (CheckBox)findViewById(R.id.btnStartBoot);
        btnNotifications = (CheckBox)findViewById(R.id.btnNotifications);
        btnExceptions1 = (Button)findViewById(R.id.btnExceptions1);
        chkKeepOn = (CheckBox)findViewById(R.id.chkKeepOn);
        chkSmartTimeout = (CheckBox)findViewById(R.id.chkSmartTimeout);
        chkPreventDimming = (CheckBox)findViewById(R.id.chkPreventDimming);
        btnPortraitTest = (Button)findViewById(R.id.btnPortraitTest);
	btnLandscapeTest = (Button)findViewById(R.id.btnLandscapeTest);
        
        // Falls back to 15000 ms when the system setting is absent. A value of 30000 is shown as
        // "30 seconds".
        defTimeOut = Settings.System.getInt(getContentResolver(), 
                Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        
        lblScreenTimeout.setText("Screen timeout is set to "+ String.valueOf(defTimeOut/1000) + " seconds");

    	// One adapter built from the orientationarray resource backs both spinners.
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.orientationarray, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cmbPortraitOrientation.setAdapter(adapter);
		// Stored positions are restored. settings[7] and settings[8] must hold integer text within
		// the array's range.
		cmbPortraitOrientation.setSelection(Integer.valueOf(settings[7]));
		cmbPortraitOrientation.setOnItemSelectedListener( cmbPortraitItemSelected);
				
		cmbLandscapeOrientation.setAdapter(adapter);
		cmbLandscapeOrientation.setSelection(Integer.valueOf(settings[8]));
		cmbLandscapeOrientation.setOnItemSelectedListener( cmbLandscapeItemSelected);
		
		
		// Stored milliseconds are shown as whole seconds. Integer division drops the rest, so 1500
		// shows as 1. The last resume's watchers are removed first, so setText does not write back.
		txtScreenTimeoutBefore.removeTextChangedListener(txtScreenTimeoutBeforeWatcher);
		txtPollingRate.removeTextChangedListener(txtPollingRateWatcher);
		txtScanRate.removeTextChangedListener(txtScanRateWatcher);
		txtScreenTimeoutBefore.setText(String.valueOf(Long.valueOf(settings[3])/1000));
		txtPollingRate.setText(String.valueOf(Long.valueOf(settings[2])/1000));
		txtScanRate.setText(String.valueOf(Long.valueOf(settings[1])/1000));
		
		if(settings[0].equals("1"))
			btnStartBoot.setChecked(true);
		else btnStartBoot.setChecked(false);
		
		if(settings[4].equals("1"))
			btnNotifications.setChecked(true);
		else btnNotifications.setChecked(false);
		
		// Each check box listener writes 1 when checked and 0 when not into its own field;
		// notifications use field 4.
		btnNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				int val = isChecked == true? 1: 0;
				WriteSettings(4, val);
			}
			
		});
				
		// The watcher is added after setText above, so the restored value is not written back.
		txtScreenTimeoutBefore.addTextChangedListener(txtScreenTimeoutBeforeWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text is skipped, so clearing the box leaves the stored value as it was.
				// Text that is not an integer is logged and also changes nothing.
				if(!s.toString().equals(""))
				try{
				// Seconds become milliseconds: typing 12 stores 12000 in field 3.
				int val = Integer.valueOf(s.toString())*1000;
				
				WriteSettings(3, val);
				}
				catch(NumberFormatException e){
					e.printStackTrace();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		txtPollingRate.addTextChangedListener(txtPollingRateWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!s.toString().equals(""))
					try{
				// Polling rate goes to field 2 in milliseconds; 7 becomes 7000.
				int val = Integer.valueOf(s.toString())*1000;
				
				WriteSettings(2, val);
					}
				catch(NumberFormatException e){
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		

		
		txtScanRate.addTextChangedListener(txtScanRateWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!s.toString().equals(""))
				try{
				// Scan rate goes to field 1 in milliseconds; 5 becomes 5000.
				int val = Integer.valueOf(s.toString())*1000;
				
				WriteSettings(1, val);
				}catch(NumberFormatException e){
					e.printStackTrace();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		
		
		btnStartBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				int val = isChecked == true? 1: 0;
				// Start-at-boot flag goes to field 0.
				WriteSettings(0, val);
			}
			
		});
		btnExceptions1.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Opens the exception list screen.
				startActivity(new Intent(getApplicationContext(), ExceptionListActivity.class));
			}
		});
		
		 View.OnClickListener portraitTestClick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// The two test listeners differ only in the value set in the static
					// TestCamera.isPortrait before TestCamera is started.
					TestCamera.isPortrait = true;
					ISeeYou_LiteActivity.this.startActivity(new Intent(ISeeYou_LiteActivity.this.getApplicationContext(), TestCamera.class));
					
				}

		};
		
		 View.OnClickListener landscapeTestClick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					TestCamera.isPortrait = false;
					ISeeYou_LiteActivity.this.startActivity(new Intent(ISeeYou_LiteActivity.this.getApplicationContext(), TestCamera.class));
					
				}

		        };
		
		
		btnPortraitTest.setOnClickListener(portraitTestClick);
		btnLandscapeTest.setOnClickListener(landscapeTestClick);
		
		// The check state is restored before the listener is attached below, so on the first
		// resume field 5 is not rewritten.
		if(settings[5].equals("1"))
			chkKeepOn.setChecked(true);
		else chkKeepOn.setChecked(false);
		
		if(settings[9].equals("1"))
			chkPreventDimming.setChecked(true);
		else chkPreventDimming.setChecked(false);
		
		chkPreventDimming.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				int val = isChecked==true? 1: 0;
				// Prevent-dimming flag goes to field 9.
				WriteSettings(9, val);
				
			}
		});
		
		chkKeepOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				int val = isChecked==true? 1: 0;
				// Keep-on flag goes to field 5.
				WriteSettings(5, val);
				
			}
		});
		
		if(settings[6].equals("1"))
			chkSmartTimeout.setChecked(true);
		else chkSmartTimeout.setChecked(false);
		
		// Both branches disable the same timeout and rate labels and fields; only the stored flag
		// differs. Calling setChecked with the state the box already has does not call this
		// listener again.
		chkSmartTimeout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				int val;
				if(isChecked == true)
				{
				val=1;	
				chkSmartTimeout.setChecked(true);
				
				lblScreenTimeout.setEnabled(false);
				lblScreenTimeoutBefore.setEnabled(false);
				txtScreenTimeoutBefore.setEnabled(false);
				
				lblPollingTimeout.setEnabled(false);
				lblPollingRate.setEnabled(false);
				lblScanRate.setEnabled(false);
	            
				txtPollingRate.setEnabled(false);
				txtScanRate.setEnabled(false);
				
				}
				else
				{
				val=0;	
				chkSmartTimeout.setChecked(false);
				
				
				lblScreenTimeout.setEnabled(false);
				lblScreenTimeoutBefore.setEnabled(false);
				txtScreenTimeoutBefore.setEnabled(false);
				
				lblPollingTimeout.setEnabled(false);
				lblPollingRate.setEnabled(false);
				lblScanRate.setEnabled(false);
	            
				txtPollingRate.setEnabled(false);
				txtScanRate.setEnabled(false);
				}
				WriteSettings(6, val);
			}
		});
		
        // Sets the final enabled state from the live service state, the same states the service
        // toggle listener sets for start and stop.
        if(isMyServiceRunning()==false)
		{
			cmbPortraitOrientation.setEnabled(true);
			cmbLandscapeOrientation.setEnabled(true);
			txtScreenTimeoutBefore.setEnabled(false);
			
			txtPollingRate.setEnabled(false);
			txtScanRate.setEnabled(false);
            
			btnStartBoot.setEnabled(false);
			btnNotifications.setEnabled(false);
			btnExceptions1.setEnabled(true);
			chkKeepOn.setEnabled(false);
			chkSmartTimeout.setEnabled(true);
			chkPreventDimming.setEnabled(false);
			btnPortraitTest.setEnabled(true);
			btnLandscapeTest.setEnabled(true);
		}
		else
		{
			cmbPortraitOrientation.setEnabled(false);
			cmbLandscapeOrientation.setEnabled(false);
			txtScreenTimeoutBefore.setEnabled(false);
			
			txtPollingRate.setEnabled(false);
			txtScanRate.setEnabled(false);
            
			btnStartBoot.setEnabled(false);
			btnNotifications.setEnabled(false);
			btnExceptions1.setEnabled(false);
			chkKeepOn.setEnabled(false);
			chkSmartTimeout.setEnabled(false);
			chkPreventDimming.setEnabled(false);
			btnPortraitTest.setEnabled(false);
			btnLandscapeTest.setEnabled(false);
		}
		
    }
    
    /**
     * Saves the chosen portrait position as field 7. The landscape listener below does the same
     * with field 8.
     */
    AdapterView.OnItemSelectedListener cmbPortraitItemSelected = new AdapterView.OnItemSelectedListener()
	    {
	    	@Override
	    	public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
	    		WriteSettings(7,position);
			
		}
	
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			}
		
    };
    
    AdapterView.OnItemSelectedListener cmbLandscapeItemSelected = new AdapterView.OnItemSelectedListener()
    {
    	@Override
    	public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
    		WriteSettings(8,position);
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		}
	
    };
    
    /**
     * Asks for every running service and matches the class name as a string, so moving or renaming
     * the service class means changing this string too.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.meltatix.ISeeYouService_Lite".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Updates one field in memory and rewrites the whole file. MODE_PRIVATE replaces
     * the old contents. settingId must be 0 to 9, and settings must already be loaded. Failures are
     * only logged, so memory and file can end up out of step.
     */
    private void WriteSettings(int settingId, int val)
	{
    	// The value is stored as text, so passing 12000 for id 3 stores "12000". An id outside 0
    	// to 9 throws ArrayIndexOutOfBoundsException.
    	settings[settingId]=String.valueOf(val);
    	// Rebuilds the file text from all fields, for example {"0","5000"} becomes "0,5000" with
    	// no trailing comma.
    	String line="";
		  for(int i=0;i<settings.length;i++){
			  if(i<settings.length-1)
				  line+=settings[i]+",";
			  else
				  line+=settings[i];
		  }
		  
		  FileOutputStream fout;
			try {
				fout = openFileOutput("Settings",MODE_PRIVATE);
				OutputStreamWriter output=new OutputStreamWriter(fout);
				output.write(line);
				output.flush(); 
				output.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}    
    
}
