/*
 * Shows a grid of up to 32 function buttons and returns the one the user taps. onCreate disables
 * all buttons, reads the icon list, the active-slot list and a button number from the launching
 * Intent, finds the last active slot, and setFunctionsIcones draws an icon through
 * changeImageButton for each active slot up to that one. A tap on any button ends the activity
 * with RESULT_OK and that button's index, as a decimal string, in the "result" extra.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class ConfigPreferredActivity extends Activity {

	/**
	 * btF0 to btF31 map to indices 0 to 31 in changeImageButton and the click listener; the fields
	 * are set in onCreate, but the other methods look buttons up again by id.
	 */
	private ImageButton btF0, btF1, btF2, btF3, btF4, btF5, btF6, btF7, btF8, btF9, btF10, btF11,
			btF12, btF13, btF14, btF15, btF16, btF17, btF18, btF19, btF20, btF21, btF22, btF23, 
			btF24, btF25, btF26, btF27, btF28, btF29, btF30, btF31; 
	private TextView tvButtonName, tvLocoName;
	/**
	 * btnumber only feeds the heading text; numberfunctions ends up holding the last active index
	 * computed in onCreate.
	 */
	private int btnumber=0, numberfunctions=0;
	/**
	 * Icon number per function slot from the "ListFuncIcones" extra; its size also decides which
	 * drawn buttons are enabled.
	 */
	private ArrayList<Integer> listiconefonction = new ArrayList<Integer>();
	/**
	 * Per-slot marker from "listfonctionactive"; -1 means the slot gets no icon and stays
	 * disabled.
	 */
	private ArrayList<Integer> listactivefonction= new ArrayList<Integer>();
	private String nameofloco;



	protected void changeImageButton(int iconnumber, int buttonnumber) {

		String fallbackname, drawableName;

		if (MainActivity.checkVersion("4.2.10")){
			drawableName="@drawable/i"+String.valueOf(iconnumber)+"_2";
		} else {
			if (MainActivity.checkVersion("4.2.6")){
				drawableName="@drawable/i"+String.valueOf(iconnumber)+"_1";
			} else {
				drawableName="@drawable/i"+String.valueOf(iconnumber);
			}
		}
		
		// Icon 0 always uses i00, whatever name the version branch chose.
		if (iconnumber==0) drawableName="@drawable/i00";
		Resources res=getResources();
		int imageresource = res.getIdentifier(drawableName, "drawable", getPackageName());
		// getIdentifier returns 0 when no such drawable exists; the fallback is i60 when neither
		// version check holds and i00 otherwise, so icon 75 with no i75_1 resource shows i00.
		if (imageresource==0){
			if (!MainActivity.checkVersion("4.2.10") && !MainActivity.checkVersion("4.2.6")){
				fallbackname="@drawable/i60";
			}
			else {
				fallbackname="@drawable/i00";
			}
			imageresource = res.getIdentifier(fallbackname, "drawable", getPackageName());
		}
		Drawable drawable = getResources().getDrawable(imageresource);

		ImageButton button = null;

		if (buttonnumber == 0) {
			button = (ImageButton) findViewById(R.id.btF0);
		}

		if (buttonnumber == 1) {
			button = (ImageButton) findViewById(R.id.btF1);
		}

		if (buttonnumber == 2) {
			button = (ImageButton) findViewById(R.id.btF2);
		}


		if (buttonnumber == 3) {
			button = (ImageButton) findViewById(R.id.btF3);
		}

		if (buttonnumber == 4) {
			button = (ImageButton) findViewById(R.id.btF4);
		}

		if (buttonnumber == 5) {
			button = (ImageButton) findViewById(R.id.btF5);
		}

		if (buttonnumber == 6) {
			button = (ImageButton) findViewById(R.id.btF6);
		}

		if (buttonnumber == 7) {
			button = (ImageButton) findViewById(R.id.btF7);
		}

		if (buttonnumber == 8) {
			button = (ImageButton) findViewById(R.id.btF8);
		}


		if (buttonnumber == 9) {
			button = (ImageButton) findViewById(R.id.btF9);
		}

		if (buttonnumber == 10) {
			button = (ImageButton) findViewById(R.id.btF10);
		}

		if (buttonnumber == 11) {
			button = (ImageButton) findViewById(R.id.btF11);
		}


		if (buttonnumber == 12) {
			button = (ImageButton) findViewById(R.id.btF12);
		}

		if (buttonnumber == 13) {
			button = (ImageButton) findViewById(R.id.btF13);
		}

		if (buttonnumber == 14) {
			button = (ImageButton) findViewById(R.id.btF14);
		}

		if (buttonnumber == 15) {
			button = (ImageButton) findViewById(R.id.btF15);
		}

		if (buttonnumber == 16) {
			button = (ImageButton) findViewById(R.id.btF16);
		}

		if (buttonnumber == 17) {
			button = (ImageButton) findViewById(R.id.btF17);
		}

		if (buttonnumber == 18) {
			button = (ImageButton) findViewById(R.id.btF18);
		}

		if (buttonnumber == 19) {
			button = (ImageButton) findViewById(R.id.btF19);
		}

		if (buttonnumber == 20) {
			button = (ImageButton) findViewById(R.id.btF20);
		}

		if (buttonnumber == 21) {
			button = (ImageButton) findViewById(R.id.btF21);
		}

		if (buttonnumber == 22) {
			button = (ImageButton) findViewById(R.id.btF22);
		}

		if (buttonnumber == 23) {
			button = (ImageButton) findViewById(R.id.btF23);
		}

		if (buttonnumber == 24) {
			button = (ImageButton) findViewById(R.id.btF24);
		}

		if (buttonnumber == 25) {
			button = (ImageButton) findViewById(R.id.btF25);
		}

		if (buttonnumber == 26) {
			button = (ImageButton) findViewById(R.id.btF26);
		}

		if (buttonnumber == 27) {
			button = (ImageButton) findViewById(R.id.btF27);
		}

		if (buttonnumber == 28) {
			button = (ImageButton) findViewById(R.id.btF28);
		}

		if (buttonnumber == 29) {
			button = (ImageButton) findViewById(R.id.btF29);
		}

		if (buttonnumber == 30) {
			button = (ImageButton) findViewById(R.id.btF30);
		}

		if (buttonnumber == 31) {
			button = (ImageButton) findViewById(R.id.btF31);
		}
		
		// Enabled only when the index lies inside the icon list: with 5 icons, buttons 0 to 4 can
		// be tapped, while button 5 gets its image but stays disabled.
		if (buttonnumber<listiconefonction.size()){
			button.setEnabled(true);
		} else {
			button.setEnabled(false);
		}
		
		button.setImageDrawable(drawable);

	}



	/**
	 * One listener shared by all 32 buttons; it turns the clicked view id back into a button
	 * index.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// An id not matched by the switch leaves 0.
			int response=0;
			switch (v.getId()) {
			case R.id.btF0: response=0; break;
				
			case R.id.btF1: response=1; break;
			case R.id.btF2: response=2; break;
			case R.id.btF3: response=3; break;
			case R.id.btF4: response=4; break;
			case R.id.btF5: response=5; break;
			case R.id.btF6: response=6; break;
			case R.id.btF7: response=7; break;
			case R.id.btF8: response=8; break;
			case R.id.btF9: response=9; break;
			case R.id.btF10: response=10; break;
			case R.id.btF11: response=11; break;
			case R.id.btF12: response=12; break;
			case R.id.btF13: response=13; break;
			case R.id.btF14: response=14; break;
			case R.id.btF15: response=15; break;
			case R.id.btF16: response=16; break;
			case R.id.btF17: response=17; break;
			case R.id.btF18: response=18; break;
			case R.id.btF19: response=19; break;
			case R.id.btF20: response=20; break;
			case R.id.btF21: response=21; break;
			case R.id.btF22: response=22; break;
			case R.id.btF23: response=23; break;
			case R.id.btF24: response=24; break;
			case R.id.btF25: response=25; break;
			case R.id.btF26: response=26; break;
			case R.id.btF27: response=27; break;
			case R.id.btF28: response=28; break;
			case R.id.btF29: response=29; break;
			case R.id.btF30: response=30; break;
			case R.id.btF31: response=31; break;
			
			}
		
			// The caller receives the index as a String, for example "7" for btF7, under "result";
			// finish closes this screen right after the result is set.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("result",String.valueOf(response));
			setResult(RESULT_OK,returnIntent);     
			finish();
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config_preferred);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Every button starts disabled; only slots drawn later by setFunctionsIcones can become
		// enabled again.
		btF0 = (ImageButton) findViewById(R.id.btF0);
		btF0.setOnClickListener(onClickListener);
		btF0.setEnabled(false);
		
		btF1 = (ImageButton) findViewById(R.id.btF1);
		btF1.setOnClickListener(onClickListener);
		btF1.setEnabled(false);
		
		btF2 = (ImageButton) findViewById(R.id.btF2);
		btF2.setOnClickListener(onClickListener);
		btF2.setEnabled(false);
		
		btF3 = (ImageButton) findViewById(R.id.btF3);
		btF3.setOnClickListener(onClickListener);
		btF3.setEnabled(false);
		
		btF4 = (ImageButton) findViewById(R.id.btF4);
		btF4.setOnClickListener(onClickListener);
		btF4.setEnabled(false);
		
		btF5 = (ImageButton) findViewById(R.id.btF5);
		btF5.setOnClickListener(onClickListener);
		btF5.setEnabled(false);
		
		btF6 = (ImageButton) findViewById(R.id.btF6);
		btF6.setOnClickListener(onClickListener);
		btF6.setEnabled(false);
		
		btF7 = (ImageButton) findViewById(R.id.btF7);
		btF7.setOnClickListener(onClickListener);
		btF7.setEnabled(false);
		
		btF8 = (ImageButton) findViewById(R.id.btF8);
		btF8.setOnClickListener(onClickListener);
		btF8.setEnabled(false);
		
		btF9 = (ImageButton) findViewById(R.id.btF9);
		btF9.setOnClickListener(onClickListener);
		btF9.setEnabled(false);
		
		btF10 = (ImageButton) findViewById(R.id.btF10);
		btF10.setOnClickListener(onClickListener);
		btF10.setEnabled(false);
		
		btF11 = (ImageButton) findViewById(R.id.btF11);
		btF11.setOnClickListener(onClickListener);
		btF11.setEnabled(false);
		
		btF12 = (ImageButton) findViewById(R.id.btF12);
		btF12.setOnClickListener(onClickListener);
		btF12.setEnabled(false);
		
		btF13 = (ImageButton) findViewById(R.id.btF13);
		btF13.setOnClickListener(onClickListener);
		btF13.setEnabled(false);
		
		btF14 = (ImageButton) findViewById(R.id.btF14);
		btF14.setOnClickListener(onClickListener);
		btF14.setEnabled(false);
		
		btF15 = (ImageButton) findViewById(R.id.btF15);
		btF15.setOnClickListener(onClickListener);
		btF15.setEnabled(false);
		
		btF16 = (ImageButton) findViewById(R.id.btF16);
		btF16.setOnClickListener(onClickListener);
		btF16.setEnabled(false);
		
		btF17 = (ImageButton) findViewById(R.id.btF17);
		btF17.setOnClickListener(onClickListener);
		btF17.setEnabled(false);
		
		btF18 = (ImageButton) findViewById(R.id.btF18);
		btF18.setOnClickListener(onClickListener);
		btF18.setEnabled(false);
		
		btF19 = (ImageButton) findViewById(R.id.btF19);
		btF19.setOnClickListener(onClickListener);
		btF19.setEnabled(false);
		
		btF20 = (ImageButton) findViewById(R.id.btF20);
		btF20.setOnClickListener(onClickListener);
		btF20.setEnabled(false);
		
		btF21 = (ImageButton) findViewById(R.id.btF21);
		btF21.setOnClickListener(onClickListener);
		btF21.setEnabled(false);
		
		btF22 = (ImageButton) findViewById(R.id.btF22);
		btF22.setOnClickListener(onClickListener);
		btF22.setEnabled(false);
		
		btF23 = (ImageButton) findViewById(R.id.btF23);
		btF23.setOnClickListener(onClickListener);
		btF23.setEnabled(false);
		
		btF24 = (ImageButton) findViewById(R.id.btF24);
		btF24.setOnClickListener(onClickListener);
		btF24.setEnabled(false);
		
		btF25 = (ImageButton) findViewById(R.id.btF25);
		btF25.setOnClickListener(onClickListener);
		btF25.setEnabled(false);
		
		btF26 = (ImageButton) findViewById(R.id.btF26);
		btF26.setOnClickListener(onClickListener);
		btF26.setEnabled(false);
		
		btF27 = (ImageButton) findViewById(R.id.btF27);
		btF27.setOnClickListener(onClickListener);
		btF27.setEnabled(false);
		
		btF28 = (ImageButton) findViewById(R.id.btF28);
		btF28.setOnClickListener(onClickListener);
		btF28.setEnabled(false);
		
		btF29 = (ImageButton) findViewById(R.id.btF29);
		btF29.setOnClickListener(onClickListener);
		btF29.setEnabled(false);
		
		btF30 = (ImageButton) findViewById(R.id.btF30);
		btF30.setOnClickListener(onClickListener);
		btF30.setEnabled(false);
		
		btF31 = (ImageButton) findViewById(R.id.btF31);
		btF31.setOnClickListener(onClickListener);
		btF31.setEnabled(false);
		
		tvButtonName = (TextView) findViewById(R.id.tvbutton22);
		// The title comes from the static MainActivity.designationLoc, not from the "LocoName"
		// extra read below.
		getActionBar().setTitle(MainActivity.designationLoc);
		// Keeps the display on while this screen is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent intt = getIntent();
		
		
		
		// Both lists must be present in the Intent; setFunctionsIcones indexes them by slot, so
		// the icon list needs an entry for every slot up to the last active one.
		listiconefonction=intt.getIntegerArrayListExtra("ListFuncIcones");
		
		listactivefonction=intt.getIntegerArrayListExtra("listfonctionactive");
		// Defaults to 0 when the caller passes no button number; the value is only shown in the
		// heading.
		btnumber=intt.getIntExtra("ButtonName", 0);
		nameofloco=intt.getStringExtra("LocoName");
		numberfunctions=intt.getIntExtra("numberoffunctions", 0); 
		tvButtonName.setText(getResources().getString(R.string.message_button) + " "
				+ String.valueOf(btnumber));
		// Index of the last entry other than -1, or -1 if there is none, so no slot is drawn; for
		// example [4, -1, 7, -1] gives 2. This replaces the "numberoffunctions" extra.
		int lastfunction=-1;
		
		for (int i1=0;i1<listactivefonction.size();i1++){
			if (listactivefonction.get(i1)!= -1){
				lastfunction=i1;
			}
		}
		numberfunctions=lastfunction;
		// Must run after both lists are loaded, since it reads them by index.
		setFunctionsIcones();
		
	}
	
	/**
	 * Turns the last active index into a slot count capped at MainActivity.maxnumberfunctions:
	 * index 2 gives 3 slots, index -1 gives 0, and an index at or past the cap gives the cap. For
	 * each slot whose active marker is not -1 it draws the icon with the same index; -1 slots are
	 * skipped and keep the disabled state set in onCreate.
	 */
	private void setFunctionsIcones() {

		int numberfunc;
		if (numberfunctions<MainActivity.maxnumberfunctions) numberfunc=numberfunctions+1;
		else numberfunc=MainActivity.maxnumberfunctions;
		
		for (int ii=0;ii<numberfunc;ii++){
			// Skipping here leaves gaps: with [4, -1, 7], slots 0 and 2 get icons and slot 1 is
			// not touched.
			if(listactivefonction.get(ii)!=-1){
				changeImageButton(listiconefonction.get(ii), ii);
			}
			
		}
		
	}
}
