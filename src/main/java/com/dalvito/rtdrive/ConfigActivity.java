/*
 * Lets the user edit connection settings kept in the private file RtDrive.cfg: a station IPv4
 * address picked octet by octet, a port, two on/off options and a timeout text. onCreate builds
 * the pickers with ranges and defaults, then readData overwrites them from the file if one exists.
 * onPause writes the current values back through saveData, so the file is rewritten each time the
 * screen leaves the foreground. Both methods share the five-line layout and the offset of one on
 * the first and fourth octets.
 */
package com.dalvito.rtdrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;

public class ConfigActivity extends Activity {

	/**
	 * np1 to np4 hold the octets and np5 the port; np1 and np4 store the shown number plus one,
	 * np2 and np3 store it as is.
	 */
	NumberPicker np1, np2, np3, np4, np5;
	EditText timeoutconnection;
	TextView ipinfo;
	String ip[], ipAddress;
	CheckBox cbdisplayimage, cbusemph;
	/**
	 * Shared by all instances; while false, the reflection failures in setNumberPickerTextColor
	 * are dropped without a log line.
	 */
	static Boolean debug=false;
	

	/**
	 * Returns the first direct child of np that is an EditText, or null; onCreate uses it to make
	 * each picker's text field take digits.
	 */
	private EditText findInput(ViewGroup np) {
	    int count = np.getChildCount();
	    for (int i = 0; i < count; i++) {
	        final View child = np.getChildAt(i);
	        if (child instanceof ViewGroup) {
	            findInput((ViewGroup) child);
	        } else if (child instanceof EditText) {
	            return (EditText)child;
	        }
	    }
	    return null;
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		timeoutconnection=(EditText)findViewById(R.id.timeoutcon);
		ipinfo=(TextView)findViewById(R.id.ipaddressinfo);
		ipAddress=Utils.getIPAddress(true);

		cbdisplayimage=(CheckBox)findViewById(R.id.displayimage);
		cbusemph=(CheckBox)findViewById(R.id.usemph);
		// Labels "0" to "254"; a NumberPicker shows displayedValues[value - minValue], so with
		// minValue 1 the value 193 shows "192", while with minValue 0 the value 168 shows "168".
		String[] mValues = new String[255];
	     for (int i = 0; i < mValues.length; i++) {
	        mValues[i] = Integer.toString(i);
	     }
		
		// The port picker has one value, 15471, with minValue equal to maxValue, so the port
		// cannot be changed on this screen.
		String[] mPortValues = new String[1];
		mPortValues[0]="15471";
		
		np1 = (NumberPicker) findViewById(R.id.IP1);
		np1.setMaxValue(254);
		np1.setMinValue(1);
		np1.setWrapSelectorWheel(false);
		np1.setDisplayedValues(mValues);
		np1.setValue(193);
		
		findInput(np1).setInputType(InputType.TYPE_CLASS_NUMBER);
		
		
		np2 = (NumberPicker) findViewById(R.id.IP2);
		np2.setMaxValue(254);
		np2.setMinValue(0);
		np2.setWrapSelectorWheel(false);
		np2.setDisplayedValues(mValues);
		np2.setValue(168);
		
		findInput(np2).setInputType(InputType.TYPE_CLASS_NUMBER);
		
		np3 = (NumberPicker) findViewById(R.id.IP3);
		np3.setMaxValue(254);
		np3.setMinValue(0);
		np3.setWrapSelectorWheel(false);
		np3.setDisplayedValues(mValues);
		np3.setValue(1);
		
		findInput(np3).setInputType(InputType.TYPE_CLASS_NUMBER);
		
		
		np4 = (NumberPicker) findViewById(R.id.IP4);
		np4.setMaxValue(254);
		np4.setMinValue(1);
		np4.setWrapSelectorWheel(false);
		np4.setDisplayedValues(mValues);
		np4.setValue(3);

		findInput(np4).setInputType(InputType.TYPE_CLASS_NUMBER);
		
		np5 = (NumberPicker) findViewById(R.id.tbPort);
		np5.setMaxValue(15471);
		np5.setMinValue(15471);
		np5.setWrapSelectorWheel(false);
		np5.setDisplayedValues(mPortValues);
		np5.setValue(15471);
		
		findInput(np5).setInputType(InputType.TYPE_CLASS_NUMBER);
		// Runs only after every picker and checkbox is found, since readData writes straight into
		// them; without a file the defaults above stay.
		try {
			readData();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ipinfo.setText(ipAddress);
			
		
	}
	/**
	 * Recolors the selector wheel paint, the private field mSelectorWheelPaint reached by
	 * reflection, and the text of the picker's EditText child, then invalidates to redraw; returns
	 * true on success, false when no EditText child exists or the field cannot be read.
	 */
	public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color)
	{
	    final int count = numberPicker.getChildCount();
	    for(int i = 0; i < count; i++){
	         View child = numberPicker.getChildAt(i);
	         if(child instanceof EditText){
	             try{
	             Field selectorWheelPaintField = numberPicker.getClass()
	                     .getDeclaredField("mSelectorWheelPaint");
	             selectorWheelPaintField.setAccessible(true);
	             ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
	             ((EditText)child).setTextColor(color);
	             numberPicker.invalidate();
	             return true;
	             }
	             catch(NoSuchFieldException e){
	            	 if (debug) Log.i("Rtd2", e.toString());
	             }
	             catch(IllegalAccessException e){
	            	 if (debug) Log.i("Rtd2", e.toString());
	             }
	             catch(IllegalArgumentException e){
	            	 if (debug) Log.i("Rtd2", e.toString());
	             }
	         }
	    }
	    return false;
	}
	
	
	
	@Override
	public void onPause() {
	    super.onPause();
	    // onPause runs whenever the activity leaves the foreground, so saving here keeps the file
	    // current without a save button.
	    try {
	    	saveData();
	    } catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.config, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Writes five CRLF-terminated lines in the order readData expects: address, port, TRUE or
	 * FALSE for each checkbox, then the timeout text as typed. MODE_PRIVATE replaces any earlier
	 * file.
	 */
	private void saveData() throws FileNotFoundException {
		FileOutputStream fos = openFileOutput("RtDrive.cfg", Context.MODE_PRIVATE);

		OutputStreamWriter sw = new OutputStreamWriter(fos);
		try {
			String stationip = String.valueOf(np1.getValue()-1) + "." + String.valueOf(np2.getValue())
					+ "." + String.valueOf(np3.getValue()) + "."
					+ String.valueOf(np4.getValue()-1);
			sw.write(stationip+"\r\n");
			sw.write(String.valueOf(np5.getValue())+"\r\n");
			if (cbdisplayimage.isChecked()) sw.write("TRUE\r\n");
			else sw.write("FALSE\r\n");
			if (cbusemph.isChecked()) sw.write("TRUE\r\n");
			else sw.write("FALSE\r\n");
			
			timeoutconnection.getText().toString();
			sw.write(timeoutconnection.getText().toString()+"\r\n");
			sw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Shows a titled one-button dialog with the given text; the OK button has no listener, so it
	 * only dismisses.
	 */
	private void ShowErrorMessage(String message) {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setTitle("RtDrive Information");
		builderSingle.setMessage(message);
		builderSingle.setNeutralButton("OK",null);
		builderSingle.create().show();
	}

	private void readData() throws IOException {

		int count = 1;

		try {
			@SuppressWarnings("resource")
			FileInputStream fIn = openFileInput("RtDrive.cfg");
			if (fIn != null) {
				InputStreamReader isr = new InputStreamReader(fIn);
				BufferedReader buffreader = new BufferedReader(isr);
				String readString;
				while ((readString = buffreader.readLine()) != null) {
					if (count==1) {
						ip=readString.split("\\.");
						
						// Adds one back for np1 and np4 to match their minValue of 1: "192"
						// becomes value 193, shown again as "192".
						int octet=Integer.parseInt(ip[0]);
						np1.setValue(octet+1);			
						
						octet=Integer.parseInt(ip[1]);
						np2.setValue(octet);
						
						octet=Integer.parseInt(ip[2]);
						np3.setValue(octet);
						
						octet=Integer.parseInt(ip[3]);
						np4.setValue(octet+1);
						
						
					}
					if (count==2) {
						np5.setValue(Integer.parseInt(readString));
				
					}
					
					if (count==3) {
						// contains rather than equals, so a line holding TRUE with extra
						// characters still checks the box; any other line unchecks it.
						if (readString.contains("TRUE")) {
							 cbdisplayimage.setChecked(true);
							 
						 } else {
							 cbdisplayimage.setChecked(false);
						 }
						
					}
					
					if (count==4) {
						
						if (readString.contains("TRUE")) {
							cbusemph.setChecked(true);
	
						} else {
							cbusemph.setChecked(false);
						}
					}
					
					if (count==5) {
						timeoutconnection.setText(readString);
					}
					if (count<5) {
						count++;
					}
				}
				fIn.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}
}
