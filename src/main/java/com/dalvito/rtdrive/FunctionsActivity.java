/*
 * Shows 32 image buttons for the functions of the entry whose id is MainActivity.selectedlocoid,
 * and keeps their tint, icon and enabled state in step with text frames exchanged through
 * MainActivity.networktask. On start every button is untinted and disabled, a view is requested
 * and function descriptions or icons are asked for. analyseCommand cuts received text into blocks
 * ending in an "<END " line, and decodeCommand turns them into per-function moment flags and icon
 * numbers, then asks for the current states, whose lines enable each reported button. Taps toggle
 * normal functions through the click listener, while the touch listener repeats an on command
 * every 100 ms while a momentary function is held and sends off on release.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * Button index, function number, icon number, moment flag and toggle state are kept in parallel
 * fields and arrays indexed 0 to 31, and every lookup below goes through them rather than through
 * the views.
 */
public class FunctionsActivity extends Activity {
	
	/**
	 * Icon number per function number, written by decodeFunctionDesc from the second field of a
	 * description line and read back by findIconeNumber; a function that was never described keeps
	 * the int default 0, which changeImageButton draws as i00.
	 */
	private int tab0, tab1, tab2, tab3, tab4, tab5, tab6, tab7;
	private int tab8, tab9, tab10, tab11, tab12, tab13, tab14, tab15;
	private int tab16, tab17, tab18, tab19, tab20, tab21, tab22, tab23;
	private int tab24, tab25, tab26, tab27, tab28, tab29, tab30, tab31;
	
	/**
	 * Button views found once in onCreate; the number in each field name equals the button index
	 * used by tf, ti, ts and btpressed.
	 */
	private ImageButton btF0, btF1, btF2, btF3, btF4, btF5, btF6, btF7;
	private ImageButton btF8, btF9, btF10, btF11, btF12, btF13, btF14, btF15;
	private ImageButton btF16, btF17, btF18, btF19, btF20, btF21, btF22, btF23;
	private ImageButton btF24, btF25, btF26, btF27, btF28, btF29, btF30, btF31;
	
	/**
	 * Moment flag per function number: 1 when its description line had three fields and one
	 * contained "moment", otherwise 0, including before any description arrives; findMoment and
	 * findMomentFunction read these.
	 */
	private int m0, m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12, m13, m14, m15;
	private int m16, m17, m18, m19, m20, m21, m22, m23, m24, m25, m26, m27, m28, m29, m30, m31;
	/**
	 * Index of the button the touch listener last saw, shared between onTouch and mAction; it
	 * starts at 0, so it points at button 0 until a touch arrives.
	 */
	private int btpressed = 0;
	
	/**
	 * Maps button index to function number and is the identity here, so button 7 drives function
	 * 7; every command sends tf[i] and findPosition inverts it, so changing an entry remaps a
	 * button without touching the rest.
	 */
	private int tf[] = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31};
	/**
	 * Icon number per button index, filled by associateButtonIcone from the per-function icon
	 * fields and drawn by setFunctionsIcones.
	 */
	private int ti[] = new int[32];
	/**
	 * Toggle state per button index, 1 on and 0 off; onClick flips it for normal functions and
	 * decodeFunctionStatus overwrites it from the state the other end reports.
	 */
	private int ts[] = new int[32];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_functions);
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //impede automatic screen rotation
			
			// Each button gets both listeners: the touch listener drives momentary functions while
			// held and the click listener toggles normal ones, and both check the moment flag so
			// only one of them sends for a given function.
			btF0 = (ImageButton) findViewById(R.id.btF0);
			btF0.setOnClickListener(onClickListener);
			btF0.setOnTouchListener(onTouchListener);
			btF1 = (ImageButton) findViewById(R.id.btF1);
			btF1.setOnClickListener(onClickListener);
			btF1.setOnTouchListener(onTouchListener);
			btF2 = (ImageButton) findViewById(R.id.btF2);
			btF2.setOnClickListener(onClickListener);
			btF2.setOnTouchListener(onTouchListener);
			btF3 = (ImageButton) findViewById(R.id.btF3);
			btF3.setOnClickListener(onClickListener);
			btF3.setOnTouchListener(onTouchListener);
			btF4 = (ImageButton) findViewById(R.id.btF4);
			btF4.setOnClickListener(onClickListener);
			btF4.setOnTouchListener(onTouchListener);
			btF5 = (ImageButton) findViewById(R.id.btF5);
			btF5.setOnClickListener(onClickListener);
			btF5.setOnTouchListener(onTouchListener);
			btF6 = (ImageButton) findViewById(R.id.btF6);
			btF6.setOnClickListener(onClickListener);
			btF6.setOnTouchListener(onTouchListener);
			btF7 = (ImageButton) findViewById(R.id.btF7);
			btF7.setOnClickListener(onClickListener);
			btF7.setOnTouchListener(onTouchListener);
			btF8 = (ImageButton) findViewById(R.id.btF8);
			btF8.setOnClickListener(onClickListener);
			btF8.setOnTouchListener(onTouchListener);
			btF9 = (ImageButton) findViewById(R.id.btF9);
			btF9.setOnClickListener(onClickListener);
			btF9.setOnTouchListener(onTouchListener);
			btF10 = (ImageButton) findViewById(R.id.btF10);
			btF10.setOnClickListener(onClickListener);
			btF10.setOnTouchListener(onTouchListener);
			btF11 = (ImageButton) findViewById(R.id.btF11);
			btF11.setOnClickListener(onClickListener);
			btF11.setOnTouchListener(onTouchListener);
			btF12 = (ImageButton) findViewById(R.id.btF12);
			btF12.setOnClickListener(onClickListener);
			btF12.setOnTouchListener(onTouchListener);
			btF13 = (ImageButton) findViewById(R.id.btF13);
			btF13.setOnClickListener(onClickListener);
			btF13.setOnTouchListener(onTouchListener);
			btF14 = (ImageButton) findViewById(R.id.btF14);
			btF14.setOnClickListener(onClickListener);
			btF14.setOnTouchListener(onTouchListener);
			btF15 = (ImageButton) findViewById(R.id.btF15);
			btF15.setOnClickListener(onClickListener);
			btF15.setOnTouchListener(onTouchListener);
			btF16 = (ImageButton) findViewById(R.id.btF16);
			btF16.setOnClickListener(onClickListener);
			btF16.setOnTouchListener(onTouchListener);
			btF17 = (ImageButton) findViewById(R.id.btF17);
			btF17.setOnClickListener(onClickListener);
			btF17.setOnTouchListener(onTouchListener);
			btF18 = (ImageButton) findViewById(R.id.btF18);
			btF18.setOnClickListener(onClickListener);
			btF18.setOnTouchListener(onTouchListener);
			btF19 = (ImageButton) findViewById(R.id.btF19);
			btF19.setOnClickListener(onClickListener);
			btF19.setOnTouchListener(onTouchListener);
			btF20 = (ImageButton) findViewById(R.id.btF20);
			btF20.setOnClickListener(onClickListener);
			btF20.setOnTouchListener(onTouchListener);
			btF21 = (ImageButton) findViewById(R.id.btF21);
			btF21.setOnClickListener(onClickListener);
			btF21.setOnTouchListener(onTouchListener);
			btF22 = (ImageButton) findViewById(R.id.btF22);
			btF22.setOnClickListener(onClickListener);
			btF22.setOnTouchListener(onTouchListener);
			btF23 = (ImageButton) findViewById(R.id.btF23);
			btF23.setOnClickListener(onClickListener);
			btF23.setOnTouchListener(onTouchListener);
			btF24 = (ImageButton) findViewById(R.id.btF24);
			btF24.setOnClickListener(onClickListener);
			btF24.setOnTouchListener(onTouchListener);
			btF25 = (ImageButton) findViewById(R.id.btF25);
			btF25.setOnClickListener(onClickListener);
			btF25.setOnTouchListener(onTouchListener);
			btF26 = (ImageButton) findViewById(R.id.btF26);
			btF26.setOnClickListener(onClickListener);
			btF26.setOnTouchListener(onTouchListener);
			btF27 = (ImageButton) findViewById(R.id.btF27);
			btF27.setOnClickListener(onClickListener);
			btF27.setOnTouchListener(onTouchListener);
			btF28 = (ImageButton) findViewById(R.id.btF28);
			btF28.setOnClickListener(onClickListener);
			btF28.setOnTouchListener(onTouchListener);
			btF29 = (ImageButton) findViewById(R.id.btF29);
			btF29.setOnClickListener(onClickListener);
			btF29.setOnTouchListener(onTouchListener);
			btF30 = (ImageButton) findViewById(R.id.btF30);
			btF30.setOnClickListener(onClickListener);
			btF30.setOnTouchListener(onTouchListener);
			btF31 = (ImageButton) findViewById(R.id.btF31);
			btF31.setOnClickListener(onClickListener);
			btF31.setOnTouchListener(onTouchListener);
			
			// Both static links to this activity are set before the first SendDataToNetwork call
			// below.
			MainActivity.activityName = "FUNCTIONS";
			MainActivity.networktask.mParentActivity = this;
			
			// Clearing every tint first and then disabling all buttons leaves each one untouchable
			// until decodeFunctionStatus sees a state line for its position and enables it.
			initButtons();
			disableButtons();
			// Starts the request chain: the description or icon reply is decoded, then
			// getFunctions asks for the states, and only the state lines enable buttons.
			getFunctionsDesc();
			// With selectedlocoid 3 this sends "request(3,view)"; onBackPressed sends the matching
			// "release(3,view)".
			MainActivity.networktask.SendDataToNetwork("request("+MainActivity.selectedlocoid+",view)");
			
			// The title comes from MainActivity.designationLoc, and FLAG_KEEP_SCREEN_ON keeps the
			// display on while this window is shown.
			getActionBar().setTitle(MainActivity.designationLoc);
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onBackPressed() {
	   // The release goes out before super.onBackPressed finishes the activity.
	   MainActivity.networktask.SendDataToNetwork("release("+MainActivity.selectedlocoid+",view)"); //release view
	   super.onBackPressed();
	}
	
	/**
	 * Handles press and hold for momentary functions: a press schedules mAction, which sends an on
	 * command every 100 ms, and release or cancel stops it and sends a single off command.
	 */
	private View.OnTouchListener 
	onTouchListener = new View.OnTouchListener() 
	{
		// Null while no hold is in progress and set from ACTION_DOWN until ACTION_UP or
		// ACTION_CANCEL, so it works as the in-progress flag as well as the scheduler.
		private Handler mHandler;
		
	  	@Override 
	  	public boolean onTouch(View v, MotionEvent event) 
	  	{
	  		// Actions other than down, up and cancel, such as ACTION_MOVE, skip this switch and
	  		// only refresh btpressed below.
	  		switch (event.getAction()) 
	  		{
	    		case MotionEvent.ACTION_DOWN: 
	    		{
	    			// A second down while a hold is running is consumed and leaves the running
	    			// hold and btpressed untouched.
	    			if (mHandler != null) return true;
	    			// The no-argument Handler binds to the looper of the calling thread, here the
	    			// UI thread that delivers touches, so mAction may change the views.
	    			mHandler = new Handler();
	        		// The first on command waits 100 ms; a tap released sooner is cancelled by
	        		// removeCallbacks before any on is sent.
	        		mHandler.postDelayed(mAction, 100);
                 	break;
               	}
               	// Cancel is treated like a release, so a gesture taken away from the button still
               	// stops the repeat and sends off.
               	case MotionEvent.ACTION_CANCEL:
               	case MotionEvent.ACTION_UP: {
	        		// An up without a matching down that started a hold is consumed and sends
	        		// nothing.
	        		if (mHandler == null) return true;
	        		// The repeat is stopped before off is sent, so no queued on command can follow
	        		// the off.
	        		mHandler.removeCallbacks(mAction);
  					// Only momentary functions send from here; a normal function gives 0 and is
  					// left to onClick. Example: btpressed 4 with m4 = 1 clears the tint of btF4
  					// and sends "set(id, func[4,0])".
  					int moment = findMomentFunction(tf[btpressed]);
					// Exactly one of these 32 blocks can match, since btpressed holds a single
					// index from 0 to 31.
					if (btpressed == 0 && moment == 1){ //F0
						changeButtonColor(R.id.btF0,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[0])+",0])");
					}
					if (btpressed == 1 && moment == 1){ //F1
						changeButtonColor(R.id.btF1,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[1])+",0])");
					}
					if (btpressed == 2 && moment == 1){ //F2
						changeButtonColor(R.id.btF2,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[2])+",0])");
					}
					if (btpressed == 3 && moment == 1){ //F3
						changeButtonColor(R.id.btF3,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[3])+",0])");
					}
					if (btpressed == 4 && moment == 1){ //F4
						changeButtonColor(R.id.btF4,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[4])+",0])");
					}
					if (btpressed == 5 && moment == 1){ //F5
						changeButtonColor(R.id.btF5,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[5])+",0])");
					}
					if (btpressed == 6 && moment == 1){
						changeButtonColor(R.id.btF6,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[6])+",0])");
					}
					if (btpressed == 7 && moment == 1){
						changeButtonColor(R.id.btF7,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[7])+",0])");
					}
					if (btpressed == 8 && moment == 1){
						changeButtonColor(R.id.btF8,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[8])+",0])");
					}
					if (btpressed == 9 && moment == 1){
						changeButtonColor(R.id.btF9,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[9])+",0])");
					}
					if (btpressed == 10 && moment == 1){
						changeButtonColor(R.id.btF10,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[10])+",0])");
					}
					if (btpressed == 11 && moment == 1){
						changeButtonColor(R.id.btF11,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[11])+",0])");
					}
					if (btpressed == 12 && moment == 1){
						changeButtonColor(R.id.btF12,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[12])+",0])");
					}
					if (btpressed == 13 && moment == 1){
						changeButtonColor(R.id.btF13,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[13])+",0])");
					}
					if (btpressed == 14 && moment == 1){
						changeButtonColor(R.id.btF14,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[14])+",0])");
					}
					if (btpressed == 15 && moment == 1){
						changeButtonColor(R.id.btF15,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[15])+",0])");
					}
					if (btpressed == 16 && moment == 1){
						changeButtonColor(R.id.btF16,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[16])+",0])");
					}
					if (btpressed == 17 && moment == 1){
						changeButtonColor(R.id.btF17,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[17])+",0])");
					}
					if (btpressed == 18 && moment == 1){ 
						changeButtonColor(R.id.btF18,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[18])+",0])");
					}
					if (btpressed == 19 && moment == 1){
						changeButtonColor(R.id.btF19,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[19])+",0])");
					}
					if (btpressed == 20 && moment == 1){
						changeButtonColor(R.id.btF20,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[20])+",0])");
					}
					if (btpressed == 21 && moment == 1){
						changeButtonColor(R.id.btF21,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[21])+",0])");
					}
					if (btpressed == 22 && moment == 1){
						changeButtonColor(R.id.btF22,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[22])+",0])");
					}
					if (btpressed == 23 && moment == 1){
						changeButtonColor(R.id.btF23,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[23])+",0])");
					}
					if (btpressed == 24 && moment == 1){ 
						changeButtonColor(R.id.btF24,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[24])+",0])");
					}
					if (btpressed == 25 && moment == 1){
						changeButtonColor(R.id.btF25,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[25])+",0])");
					}
					if (btpressed == 26 && moment == 1){ 
						changeButtonColor(R.id.btF26,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[26])+",0])");
					}
					if (btpressed == 27 && moment == 1){
						changeButtonColor(R.id.btF27,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[27])+",0])");
					}
					if (btpressed == 28 && moment == 1){
						changeButtonColor(R.id.btF28,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[28])+",0])");
					}
					if (btpressed == 29 && moment == 1){
						changeButtonColor(R.id.btF29,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[29])+",0])");
					}
					if (btpressed == 30 && moment == 1){
						changeButtonColor(R.id.btF30,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[30])+",0])");
					}
					if (btpressed == 31 && moment == 1){
						changeButtonColor(R.id.btF31,false);
						MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[31])+",0])");
					}
        			// Clearing the handler lets the next ACTION_DOWN start a new hold.
        			mHandler = null;
        			break;
               	}
	  		} // switch

  			// The button index is set after the action switch, yet mAction still sees it, because
  			// its first run is 100 ms after this call returns.
  			switch (v.getId()) 
  			{
  				case R.id.btF0:
  					btpressed = 0;
  					break;
  				case R.id.btF1:
  					btpressed = 1;
  					break;
  				case R.id.btF2:
  					btpressed = 2;
  					break;
  				case R.id.btF3:
  					btpressed = 3;
  					break;
  				case R.id.btF4:
  					btpressed = 4;
  					break;
  				case R.id.btF5:
  					btpressed = 5;
  					break;
  				case R.id.btF6:
  					btpressed = 6;
  					break;
  				case R.id.btF7:
  					btpressed = 7;
  					break;
  				case R.id.btF8:
  					btpressed = 8;
  					break;
  				case R.id.btF9:
  					btpressed = 9;
  					break;
  				case R.id.btF10: 
  					btpressed = 10;
					break;
  				case R.id.btF11:
  					btpressed = 11;
  					break;
  				case R.id.btF12:
  					btpressed = 12;
  					break;
  				case R.id.btF13:
  					btpressed = 13;
  					break;
  				case R.id.btF14:
  					btpressed = 14;
  					break;
  				case R.id.btF15:
  					btpressed = 15;
  					break;
  				case R.id.btF16:
  					btpressed = 16;
  					break;
  				case R.id.btF17:
  					btpressed = 17;
  					break;
  				case R.id.btF18:
  					btpressed = 18;
  					break;
  				case R.id.btF19:	
  					btpressed = 19;
  					break;
  				case R.id.btF20:
  					btpressed = 20;
  					break;
  				case R.id.btF21:
  					btpressed = 21;
  					break;
  				case R.id.btF22:
					btpressed = 22;
  					break;
  				case R.id.btF23:
  					btpressed = 23;
					break;
  				case R.id.btF24:
  					btpressed = 24;
  					break;
  				case R.id.btF25:
  					btpressed = 25;
  					break;
  				case R.id.btF26:
  					btpressed = 26;
  					break;
  				case R.id.btF27:
  					btpressed = 27;
  					break;
  				case R.id.btF28:
  					btpressed = 28;
  					break;
  				case R.id.btF29:
  					btpressed = 29;
  					break;
  				case R.id.btF30:
  					btpressed = 30;
  					break;
  				case R.id.btF31:
  					btpressed = 31;
  					break;
  			}				
	  		// Returning false leaves the event unconsumed, so the view still performs its click
	  		// and onClick runs after each release.
	  		return false;
	  	}
	  	
	  	// Runs on mHandler while the button is held and reschedules itself, so a momentary
	  	// function receives a fresh on command every 100 ms until release.
	  	Runnable mAction = new Runnable() {
	  		@Override 
	  		public void run() {
	  			// Reads btpressed at run time; for a normal function moment is 0, no block below
	  			// matches, and the runnable only keeps rescheduling until release.
	  			int moment = findMomentFunction(tf[btpressed]);
	  			// Example: holding btF0 with m0 = 1 tints it and sends "set(id, func[0,1])" at 100
	  			// ms, 200 ms and so on.
	  			if (btpressed == 0 && moment == 1){ //F0
					changeButtonColor(R.id.btF0,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[0])+",1])");
				}	
				if (btpressed == 1 && moment == 1){ //F1
					changeButtonColor(R.id.btF1,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[1])+",1])");
				}
				if (btpressed == 2 && moment == 1){ //F2
					changeButtonColor(R.id.btF2,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[2])+",1])");
				}
				if (btpressed == 3 && moment == 1){ //F3
					changeButtonColor(R.id.btF3,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[3])+",1])");
				}
				if (btpressed == 4 && moment == 1){ //F4
					changeButtonColor(R.id.btF4,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[4])+",1])");
				}
				if (btpressed == 5 && moment == 1){
					changeButtonColor(R.id.btF5,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[5])+",1])");
				}
				if (btpressed == 6 && moment == 1){
					changeButtonColor(R.id.btF6,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[6])+",1])");
				}
				if (btpressed == 7 && moment == 1){
					changeButtonColor(R.id.btF7,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[7])+",1])");	
				}
				if (btpressed == 8 && moment == 1){
					changeButtonColor(R.id.btF8,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[8])+",1])");
				}
				if (btpressed == 9 && moment == 1){
					changeButtonColor(R.id.btF9,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[9])+",1])");
				}
				if (btpressed == 10 && moment == 1){
					changeButtonColor(R.id.btF10,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[10])+",1])");
				}
				if (btpressed == 11 && moment == 1){
					changeButtonColor(R.id.btF11,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[11])+",1])");
				}
				if (btpressed == 12 && moment == 1){
					changeButtonColor(R.id.btF12,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[12])+",1])");
				}
				if (btpressed == 13 && moment == 1){
					changeButtonColor(R.id.btF13,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[13])+",1])");
				}
				if (btpressed == 14 && moment == 1){
					changeButtonColor(R.id.btF14,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[14])+",1])");
				}
				if (btpressed == 15 && moment == 1){
					changeButtonColor(R.id.btF15,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[15])+",1])");
				}
				if (btpressed == 16 && moment == 1){
					changeButtonColor(R.id.btF16,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[16])+",1])");
				}
				if (btpressed == 17 && moment == 1){ 
					changeButtonColor(R.id.btF17,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[17])+",1])");
				}
				if (btpressed == 18 && moment == 1){
					changeButtonColor(R.id.btF18,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[18])+",1])"); //F18
				}
				if (btpressed == 19 && moment == 1){
					changeButtonColor(R.id.btF19,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[19])+",1])");
				}
				if (btpressed == 20 && moment == 1){
					changeButtonColor(R.id.btF20,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[20])+",1])");
				}
				if (btpressed == 21 && moment == 1){
					changeButtonColor(R.id.btF21,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[21])+",1])");
				}
				if (btpressed == 22 && moment == 1){
					changeButtonColor(R.id.btF22,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[22])+",1])");
				}
				if (btpressed == 23 && moment == 1){
					changeButtonColor(R.id.btF23,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[23])+",1])");
				}
				if (btpressed == 24 && moment == 1){
					changeButtonColor(R.id.btF24,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[24])+",1])");
				}
				if (btpressed == 25 && moment == 1){ 
					changeButtonColor(R.id.btF25,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[25])+",1])");
				}
				if (btpressed == 26 && moment == 1){
					changeButtonColor(R.id.btF26,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[26])+",1])");
				}
				if (btpressed == 27 && moment == 1){
					changeButtonColor(R.id.btF27,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[27])+",1])");
				}
				if (btpressed == 28 && moment == 1){
					changeButtonColor(R.id.btF28,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[28])+",1])");
				}
				if (btpressed == 29 && moment == 1){
					changeButtonColor(R.id.btF29,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[29])+",1])");
				}
				if (btpressed == 30 && moment == 1){
					changeButtonColor(R.id.btF30,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[30])+",1])");
				}
				if (btpressed == 31 && moment == 1){
					changeButtonColor(R.id.btF31,true);
					MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[31])+",1])");
				}
	  			// Reposting this runnable makes the repeat; the removeCallbacks call on release is
	  			// the only thing that ends it.
	  			mHandler.postDelayed(this, 100);
	  		}
	  	};
	};
	
	// toggles non-momentary functions on click
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		// Runs after each release, since onTouch does not consume events. For a normal function it
		// flips ts, sends the new state and tints to match; for a momentary one it only clears the
		// tint.
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btF0:
					// Every branch below acts only while MainActivity.isconnected is true.
					if (MainActivity.isconnected){
						// findMomentFunction returns 0 for a normal function; momentary ones were
						// already handled by the touch listener.
						if (findMomentFunction(tf[0]) == 0){
							// Example: ts[0] = 0 becomes 1 and "set(id, func[0,1])" is sent; a
							// second click sends "set(id, func[0,0])".
							if (ts[0] == 1) ts[0] = 0; else ts[0] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[0])+","+String.valueOf(ts[0])+"])");
							// changeButtonColor takes the inverse of the on state, so ts 1 passes
							// false and tints the button.
							if (ts[0] == 1) changeButtonColor(R.id.btF0,false);
							else changeButtonColor(R.id.btF0,true);
						} else {
							// A momentary function is off again after release, so the tint the
							// touch listener set is cleared here.
							changeButtonColor(R.id.btF0,true);
						}
					}
					break;
				case R.id.btF1:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[1]) == 0){
							if (ts[1] == 1) ts[1] = 0; else ts[1] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[1])+","+String.valueOf(ts[1])+"])");
							if (ts[1] == 1) changeButtonColor(R.id.btF1,false);
							else changeButtonColor(R.id.btF1,true);
						} else {
							changeButtonColor(R.id.btF1,true);
						}
					} else {
						// Shows the not-connected text from resources in a dialog titled
						// "WARNING".
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF2:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[2]) == 0){
							if (ts[2] == 1) ts[2] = 0; else ts[2] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[2])+","+String.valueOf(ts[2])+"])");
							if (ts[2] == 1) changeButtonColor(R.id.btF2,false);
							else changeButtonColor(R.id.btF2,true);
						} else {
							changeButtonColor(R.id.btF2,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF3:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[3]) == 0){
							if (ts[3] == 1) ts[3] = 0; else ts[3] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[3])+","+String.valueOf(ts[3])+"])");
							if (ts[3] == 1) changeButtonColor(R.id.btF3,false);
							else changeButtonColor(R.id.btF3,true);
						} else {
							changeButtonColor(R.id.btF3,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF4:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[4]) == 0){
							if (ts[4] == 1) ts[4] = 0; else ts[4] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[4])+","+String.valueOf(ts[4])+"])");
							if (ts[4] == 1) changeButtonColor(R.id.btF4,false);
							else changeButtonColor(R.id.btF4,true);
						} else {
							changeButtonColor(R.id.btF4,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF5:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[5]) == 0){
							if (ts[5] == 1) ts[5] = 0; else ts[5] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[5])+","+String.valueOf(ts[5])+"])");
							if (ts[5] == 1) changeButtonColor(R.id.btF5,false);
							else changeButtonColor(R.id.btF5,true);
						} else {
							changeButtonColor(R.id.btF5,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF6:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[6]) == 0){
							if (ts[6] == 1) ts[6] = 0; else ts[6] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[6])+","+String.valueOf(ts[6])+"])");
							if (ts[6] == 1) changeButtonColor(R.id.btF6,false);
							else changeButtonColor(R.id.btF6,true);
						} else {
							changeButtonColor(R.id.btF6,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF7:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[7]) == 0){
							if (ts[7] == 1) ts[7] = 0; else ts[7] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[7])+","+String.valueOf(ts[7])+"])");
							if (ts[7] == 1) changeButtonColor(R.id.btF7,false);
							else changeButtonColor(R.id.btF7,true);
						} else {
							changeButtonColor(R.id.btF7,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF8:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[8]) == 0){
							if (ts[8] == 1) ts[8] = 0; else ts[8] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[8])+","+String.valueOf(ts[8])+"])");
							if (ts[8] == 1) changeButtonColor(R.id.btF8,false);
							else changeButtonColor(R.id.btF8,true);
						} else {
							changeButtonColor(R.id.btF8,true);
						}
					}
					break;
				case R.id.btF9:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[9]) == 0){
							if (ts[9] == 1) ts[9] = 0; else ts[9] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[9])+","+String.valueOf(ts[9])+"])");
							if (ts[9] == 1) changeButtonColor(R.id.btF9,false);
							else changeButtonColor(R.id.btF9,true);
						} else {
							changeButtonColor(R.id.btF9,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF10:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[10]) == 0){
							if (ts[10] == 1) ts[10] = 0; else ts[10] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[10])+","+String.valueOf(ts[10])+"])");
							if (ts[10] == 1) changeButtonColor(R.id.btF10,false);
							else changeButtonColor(R.id.btF10,true);
						} else {
							changeButtonColor(R.id.btF10,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF11:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[11]) == 0){
							if (ts[11] == 1) ts[11] = 0; else ts[11] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[11])+","+String.valueOf(ts[11])+"])");
							if (ts[11] == 1) changeButtonColor(R.id.btF11,false);
							else changeButtonColor(R.id.btF11,true);
						} else {
							changeButtonColor(R.id.btF11,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF12:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[12]) == 0){
							if (ts[12] == 1) ts[12] = 0; else ts[12] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[12])+","+String.valueOf(ts[12])+"])");
							if (ts[12] == 1) changeButtonColor(R.id.btF12,false);
							else changeButtonColor(R.id.btF12,true);
						} else {
							changeButtonColor(R.id.btF12,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF13:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[13]) == 0){
							if (ts[13] == 1) ts[13] = 0; else ts[13] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[13])+","+String.valueOf(ts[13])+"])");
							if (ts[13] == 1) changeButtonColor(R.id.btF13,false);
							else changeButtonColor(R.id.btF13,true);
						} else {
							changeButtonColor(R.id.btF13,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF14:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[14]) == 0){
							if (ts[14] == 1) ts[14] = 0; else ts[14] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[14])+","+String.valueOf(ts[14])+"])");
							if (ts[14] == 1) changeButtonColor(R.id.btF14,false);
							else changeButtonColor(R.id.btF14,true);
						} else {
							changeButtonColor(R.id.btF14,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF15:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[15]) == 0){
							if (ts[15] == 1) ts[15] = 0; else ts[15] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[15])+","+String.valueOf(ts[15])+"])");
							if (ts[15] == 1) changeButtonColor(R.id.btF15,false);
							else changeButtonColor(R.id.btF15,true);
						} else {
							changeButtonColor(R.id.btF15,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF16:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[16]) == 0){
							if (ts[16] == 1) ts[16] = 0; else ts[16] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[16])+","+String.valueOf(ts[16])+"])");
							if (ts[16] == 1) changeButtonColor(R.id.btF16,false);
							else changeButtonColor(R.id.btF16,true);
						} else {
							changeButtonColor(R.id.btF16,true);
						}
					}
					break;
				case R.id.btF17:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[17]) == 0){
							if (ts[17] == 1) ts[17] = 0; else ts[17] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[17])+","+String.valueOf(ts[17])+"])");
							if (ts[17] == 1) changeButtonColor(R.id.btF17,false);
							else changeButtonColor(R.id.btF17,true);
						} else {
							changeButtonColor(R.id.btF17,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF18:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[18]) == 0){
							if (ts[18] == 1) ts[18] = 0; else ts[18] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[18])+","+String.valueOf(ts[18])+"])");
							if (ts[18] == 1) changeButtonColor(R.id.btF18,false);
							else changeButtonColor(R.id.btF18,true);
						} else {
							changeButtonColor(R.id.btF18,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF19:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[19]) == 0){
							if (ts[19] == 1) ts[19] = 0; else ts[19] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[19])+","+String.valueOf(ts[19])+"])");
							if (ts[19] == 1) changeButtonColor(R.id.btF19,false);
							else changeButtonColor(R.id.btF19,true);
						} else {
							changeButtonColor(R.id.btF19,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF20:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[20]) == 0){
							if (ts[20] == 1) ts[20] = 0; else ts[20] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[20])+","+String.valueOf(ts[20])+"])");
							if (ts[20] == 1) changeButtonColor(R.id.btF20,false);
							else changeButtonColor(R.id.btF20,true);
						} else {
							changeButtonColor(R.id.btF20,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF21:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[21]) == 0){
							if (ts[21] == 1) ts[21] = 0; else ts[21] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[21])+","+String.valueOf(ts[21])+"])");
							if (ts[21] == 1) changeButtonColor(R.id.btF21,false);
							else changeButtonColor(R.id.btF21,true);
						} else {
							changeButtonColor(R.id.btF21,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF22:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[22]) == 0){
							if (ts[22] == 1) ts[22] = 0; else ts[22] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[22])+","+String.valueOf(ts[22])+"])");
							if (ts[22] == 1) changeButtonColor(R.id.btF22,false);
							else changeButtonColor(R.id.btF22,true);
						} else {
							changeButtonColor(R.id.btF22,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF23:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[23]) == 0){
							if (ts[23] == 1) ts[23] = 0; else ts[23] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[23])+","+String.valueOf(ts[23])+"])");
							if (ts[23] == 1) changeButtonColor(R.id.btF23,false);
							else changeButtonColor(R.id.btF23,true);
						} else {
							changeButtonColor(R.id.btF23,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF24:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[24]) == 0){
							if (ts[24] == 1) ts[24] = 0; else ts[24] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[24])+","+String.valueOf(ts[24])+"])");
							if (ts[24] == 1) changeButtonColor(R.id.btF24,false);
							else changeButtonColor(R.id.btF24,true);
						} else {
							changeButtonColor(R.id.btF24,true);
						}
					}
					break;
				case R.id.btF25:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[25]) == 0){
							if (ts[25] == 1) ts[25] = 0; else ts[25] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[25])+","+String.valueOf(ts[25])+"])");
							if (ts[25] == 1) changeButtonColor(R.id.btF25,false);
							else changeButtonColor(R.id.btF25,true);
						} else {
							changeButtonColor(R.id.btF25,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF26:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[26]) == 0){
							if (ts[26] == 1) ts[26] = 0; else ts[26] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[26])+","+String.valueOf(ts[26])+"])");
							if (ts[26] == 1) changeButtonColor(R.id.btF26,false);
							else changeButtonColor(R.id.btF26,true);
						} else {
							changeButtonColor(R.id.btF26,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF27:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[27]) == 0){
							if (ts[27] == 1) ts[27] = 0; else ts[27] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[27])+","+String.valueOf(ts[27])+"])");
							if (ts[27] == 1) changeButtonColor(R.id.btF27,false);
							else changeButtonColor(R.id.btF27,true);
						} else {
							changeButtonColor(R.id.btF27,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF28:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[28]) == 0){
							if (ts[28] == 1) ts[28] = 0; else ts[28] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[28])+","+String.valueOf(ts[28])+"])");
							if (ts[28] == 1) changeButtonColor(R.id.btF28,false);
							else changeButtonColor(R.id.btF28,true);
						} else {
							changeButtonColor(R.id.btF28,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF29:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[29]) == 0){
							if (ts[29] == 1) ts[29] = 0; else ts[29] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[29])+","+String.valueOf(ts[29])+"])");
							if (ts[29] == 1) changeButtonColor(R.id.btF29,false);
							else changeButtonColor(R.id.btF29,true);
						} else {
							changeButtonColor(R.id.btF29,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btF30:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[30]) == 0){
							if (ts[30] == 1) ts[30] = 0; else ts[30] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[30])+","+String.valueOf(ts[30])+"])");
							if (ts[30] == 1) changeButtonColor(R.id.btF30,false);
							else changeButtonColor(R.id.btF30,true);
						} else {
							changeButtonColor(R.id.btF30,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				// The last case follows the same toggle pattern with index 31.
				case R.id.btF31:
					if (MainActivity.isconnected){
						if (findMomentFunction(tf[31]) == 0){
							if (ts[31] == 1) ts[31] = 0; else ts[31] = 1;
							MainActivity.networktask.SendDataToNetwork("set("+MainActivity.selectedlocoid+", func["+String.valueOf(tf[31])+","+String.valueOf(ts[31])+"])");
							if (ts[31] == 1) changeButtonColor(R.id.btF31,false);
							else changeButtonColor(R.id.btF31,true);
						} else {
							changeButtonColor(R.id.btF31,true);
						}
					} else {
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
			}
		}
	};
	
	/**
	 * Disables every button; decodeFunctionStatus re-enables them one at a time as state lines
	 * arrive.
	 */
	private void disableButtons() {
		btF0.setEnabled(false); 
		btF1.setEnabled(false);
		btF2.setEnabled(false);
		btF3.setEnabled(false);
		btF4.setEnabled(false);
		btF5.setEnabled(false); 
		btF6.setEnabled(false);
		btF7.setEnabled(false);
		btF8.setEnabled(false);
		btF9.setEnabled(false); 
		btF10.setEnabled(false); 
		btF11.setEnabled(false);
		btF12.setEnabled(false);
		btF13.setEnabled(false); 
		btF14.setEnabled(false); 
		btF15.setEnabled(false);
		btF16.setEnabled(false);
		btF17.setEnabled(false);
		btF18.setEnabled(false);
		btF19.setEnabled(false); 
		btF20.setEnabled(false); 
		btF21.setEnabled(false);
		btF22.setEnabled(false);
		btF23.setEnabled(false);
		btF24.setEnabled(false);
		btF25.setEnabled(false); 
		btF26.setEnabled(false); 
		btF27.setEnabled(false);
		btF28.setEnabled(false);
		btF29.setEnabled(false);
		btF30.setEnabled(false);
		btF31.setEnabled(false);
	};
	
	
	/**
	 * Passing true clears any colour filter, so every button starts without the on tint.
	 */
	private void initButtons() {
		changeButtonColor(R.id.btF0,true);	
		changeButtonColor(R.id.btF1,true);
		changeButtonColor(R.id.btF2,true);
		changeButtonColor(R.id.btF3,true);
		changeButtonColor(R.id.btF4,true);
		changeButtonColor(R.id.btF5,true);
		changeButtonColor(R.id.btF6,true);
		changeButtonColor(R.id.btF7,true);
		changeButtonColor(R.id.btF8,true);
		changeButtonColor(R.id.btF9,true); //F9.
		changeButtonColor(R.id.btF10,true); //F10
		changeButtonColor(R.id.btF11,true);
		changeButtonColor(R.id.btF12,true);
		changeButtonColor(R.id.btF13,true); //F13
		changeButtonColor(R.id.btF14,true); //F14
		changeButtonColor(R.id.btF15,true); //F15
		changeButtonColor(R.id.btF16,true);
		changeButtonColor(R.id.btF17,true);
		changeButtonColor(R.id.btF18,true);
		changeButtonColor(R.id.btF19,true); //F19
		changeButtonColor(R.id.btF20,true); //F20
		changeButtonColor(R.id.btF21,true);
		changeButtonColor(R.id.btF22,true);
		changeButtonColor(R.id.btF23,true);
		changeButtonColor(R.id.btF24,true); //F24
		changeButtonColor(R.id.btF25,true); //F25
		changeButtonColor(R.id.btF26,true);
		changeButtonColor(R.id.btF27,true);
		changeButtonColor(R.id.btF28,true);
		changeButtonColor(R.id.btF29,true); //F29
		changeButtonColor(R.id.btF30,true); //F30
		changeButtonColor(R.id.btF31,true);
	}
	
	
	/**
	 * Chooses which list is asked for using MainActivity.checkVersion: either of the two checks
	 * sends a funcicon request, otherwise funcdesc is requested. Both replies are decoded line by
	 * line by decodeFunctionDesc.
	 */
	private void getFunctionsDesc() {
		if (MainActivity.checkVersion("4.2.10")){ //icons
			MainActivity.networktask.SendDataToNetwork("get("+MainActivity.selectedlocoid+", funcicon)");
		}
		else if(MainActivity.checkVersion("4.2.6")){ //icons
			MainActivity.networktask.SendDataToNetwork("get("+MainActivity.selectedlocoid+", funcicon)");
		} else{ //descriptions
			MainActivity.networktask.SendDataToNetwork("get("+MainActivity.selectedlocoid+", funcdesc)");
		}
	}
	
	/**
	 * Asks for the current function states; it is sent after the descriptions are decoded, so
	 * moment flags are set when the state lines are handled.
	 */
	private void getFunctions() {
		MainActivity.networktask.SendDataToNetwork("get("+MainActivity.selectedlocoid+", func)");
	}
	
	
	/**
	 * Shows message in a MessageBox dialog with stitle as its title.
	 */
	private void ShowErrorMessage(String message,String stitle) {
		MessageBox msgbox = new MessageBox();
		msgbox.showDialog(this,message,stitle);
	}
	
	/**
	 * Returns the text between the first "[" and the first "]", so "func[5, 12]" gives "5, 12". A
	 * line without "]" makes the end index -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private String extractValue(String msg){
		return msg.substring(msg.indexOf("[")+1,msg.indexOf("]"));
	}
	
	/**
	 * Returns the button index whose tf entry equals f, scanning MainActivity.maxnumberfunctions
	 * entries, or -1 when none matches; with the identity tf, f 9 gives 9.
	 */
	private int findPosition(int f){
		for(int i=0; i< MainActivity.maxnumberfunctions; i++){
			if ( tf[i] == f){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Fills ti for each button from the icon number of the function that tf assigns to it.
	 */
	private void associateButtonIcone(){ //atribuir cada botão a função i
		for(int i=0; i< MainActivity.maxnumberfunctions; i++){
			ti[i] = findIconeNumber(tf[i]);
		}
	}
	
	/**
	 * Redraws the icon of each button index below MainActivity.maxnumberfunctions from ti.
	 */
	private void setFunctionsIcones(){
		for(int i=0; i< MainActivity.maxnumberfunctions; i++){
			changeImageButton(ti[i],i);
		}	
	}
	
	
	/**
	 * Builds a drawable name from the icon number with a suffix chosen by
	 * MainActivity.checkVersion, falls back to i00 or i60 when no such drawable exists, and sets
	 * the result on the button at the given index.
	 */
	protected void changeImageButton(int iconenumber, int button) {
	    // Example: icon 7 gives "@drawable/i7_2" when the first check passes, "@drawable/i7_1"
	    // when only the second does, and "@drawable/i7" otherwise.
	    String drawableName = "@drawable/i";
	    if  (MainActivity.checkVersion("4.2.10")){
	    	drawableName += String.valueOf(iconenumber) + "_2";
	    } else if (MainActivity.checkVersion("4.2.6")){
	    	drawableName += String.valueOf(iconenumber) + "_1";
	    }else {
	    	drawableName += String.valueOf(iconenumber);
	    }
		// Icon number 0, which is also what an undescribed function keeps, always maps to i00
		// whatever the checks say.
		if (iconenumber == 0) drawableName="@drawable/i00";
		
	    Resources res = this.getResources();
	    // getIdentifier returns 0 when no resource of that name and type exists in this package.
	    int imgid = res.getIdentifier(drawableName,"drawable", getPackageName());
	    if (imgid == 0){ // fallback icon when the drawable does not exist
	    	// The fallback uses the same checks as the suffix above: i00 when either passes, i60
	    	// otherwise.
	    	if  (MainActivity.checkVersion("4.2.10") || MainActivity.checkVersion("4.2.6"))
	    		drawableName = "@drawable/i00";
	    	else 
	    		drawableName = "@drawable/i60";
	    	imgid = res.getIdentifier(drawableName,"drawable", getPackageName());
	    }
	    
	    Drawable drawable = getResources().getDrawable(imgid);
	    
	    // button is an index from 0 to 31, matched to its view by the chain below.
	    ImageButton ib = null;
	    if (button == 0) ib = (ImageButton) findViewById(R.id.btF0);
	    if (button == 1) ib = (ImageButton) findViewById(R.id.btF1);
	    if (button == 2) ib = (ImageButton) findViewById(R.id.btF2);
	    if (button == 3) ib = (ImageButton) findViewById(R.id.btF3);
	    if (button == 4) ib = (ImageButton) findViewById(R.id.btF4);
	    if (button == 5) ib = (ImageButton) findViewById(R.id.btF5);
	    if (button == 6) ib = (ImageButton) findViewById(R.id.btF6);
	    if (button == 7) ib = (ImageButton) findViewById(R.id.btF7);
	    if (button == 8) ib = (ImageButton) findViewById(R.id.btF8);
	    if (button == 9) ib = (ImageButton) findViewById(R.id.btF9);
	    if (button == 10) ib = (ImageButton) findViewById(R.id.btF10);
	    if (button == 11) ib = (ImageButton) findViewById(R.id.btF11);
	    if (button == 12) ib = (ImageButton) findViewById(R.id.btF12);
	    if (button == 13) ib = (ImageButton) findViewById(R.id.btF13);
	    if (button == 14) ib = (ImageButton) findViewById(R.id.btF14);
	    if (button == 15) ib = (ImageButton) findViewById(R.id.btF15);
	    if (button == 16) ib = (ImageButton) findViewById(R.id.btF16);
	    if (button == 17) ib = (ImageButton) findViewById(R.id.btF17);
	    if (button == 18) ib = (ImageButton) findViewById(R.id.btF18);
	    if (button == 19) ib = (ImageButton) findViewById(R.id.btF19);
	    if (button == 20) ib = (ImageButton) findViewById(R.id.btF20);
	    if (button == 21) ib = (ImageButton) findViewById(R.id.btF21);
	    if (button == 22) ib = (ImageButton) findViewById(R.id.btF22);
	    if (button == 23) ib = (ImageButton) findViewById(R.id.btF23);
	    if (button == 24) ib = (ImageButton) findViewById(R.id.btF24);
	    if (button == 25) ib = (ImageButton) findViewById(R.id.btF25);
	    if (button == 26) ib = (ImageButton) findViewById(R.id.btF26);
	    if (button == 27) ib = (ImageButton) findViewById(R.id.btF27);
	    if (button == 28) ib = (ImageButton) findViewById(R.id.btF28);
	    if (button == 29) ib = (ImageButton) findViewById(R.id.btF29);
	    if (button == 30) ib = (ImageButton) findViewById(R.id.btF30);
	    if (button == 31) ib = (ImageButton) findViewById(R.id.btF31);
	    
	    ib.setImageDrawable(drawable);
	}
	
	
	/**
	 * Parses one description or icon line. For example, "func[5, 12, moment]" gives f=5, t=12 and
	 * m=1, and "func[5, 12]" gives m=0. At least two comma-separated fields are required, or fields[1]
	 * throws. m starts at 0, so a line without "moment" clears a flag set by an earlier reply.
	 */
	private void decodeFunctionDesc(String frame){
		// Splits the bracket content on commas; the first field must be bare digits, because only
		// the second field has its whitespace removed before parsing, so " 5" in fields[0] would
		// throw NumberFormatException.
		String[] fields = extractValue(frame).split(",");
		String iconfield = fields[1].replaceAll("\\s","");
		int m = 0; //moment
		int f = Integer.parseInt(fields[0]);
		int t = Integer.parseInt(iconfield);
		
		// The moment marker is looked for only when there are exactly three fields; a line with
		// four or more fields keeps m at 0.
		if  (fields.length == 3){
			for( int x = 0; x < fields.length; x++) {
				if (fields[x].contains("moment")) m = 1 ; 
			}
		}
		
		// Function numbers outside 0 to 31 store nothing, but the icons are still redrawn below.
		switch(f){
			case 0: m0 = m; tab0 = t; break;
			case 1: m1 =m; tab1 = t; break;
			case 2: m2 =m; tab2 = t; break;
			case 3: m3 =m; tab3 = t; break;
			case 4: m4 =m; tab4 = t; break;
			case 5: m5 =m; tab5 = t; break;
			case 6: m6 =m; tab6 = t; break;
			case 7: m7 =m; tab7 = t; break;
			case 8: m8 =m; tab8 = t; break;
			case 9: m9 =m; tab9 = t; break;
			case 10: m10 =m; tab10 = t; break;
			case 11: m11 =m; tab11 =t; break;
			case 12: m12 =m; tab12 = t; break;
			case 13: m13 =m; tab13 = t; break;
			case 14: m14 =m; tab14 = t; break;
			case 15: m15 =m; tab15 = t; break;
			case 16: m16 =m; tab16 = t; break;
			case 17: m17 =m; tab17 = t; break;
			case 18: m18 =m; tab18 = t; break;
			case 19: m19 =m; tab19 = t; break;
			case 20: m20 =m; tab20 = t; break;
			case 21: m21 =m; tab21 = t; break;
			case 22: m22 =m; tab22 = t; break;
			case 23: m23 =m; tab23 = t; break;
			case 24: m24 =m; tab24 = t; break;
			case 25: m25 =m; tab25 = t; break;
			case 26: m26 =m; tab26 = t; break;
			case 27: m27 =m; tab27 = t; break;
			case 28: m28 =m; tab28 = t; break;
			case 29: m29 =m; tab29 = t; break;
			case 30: m30 =m; tab30 = t; break;
			case 31: m31 =m; tab31 = t; break;
		}
		// Every decoded line rebuilds ti and redraws all buttons, so a reply with n lines redraws
		// the grid n times and the last pass shows the full result.
		associateButtonIcone();
		setFunctionsIcones();
	}
	
	/**
	 * Applies one state line such as "func[3, 1]": the matching button is enabled and tinted when
	 * s is 1, and for a normal function ts records the state so the next click toggles from it.
	 */
	private void decodeFunctionStatus(String frame) {
		String[] fields = extractValue(frame).split(",");
		String statefield = fields[1].replaceAll("\\s","");
		int f = Integer.parseInt(fields[0]);
		int s = Integer.parseInt(statefield);
		// With the identity tf, function 3 gives position 3; an unknown function gives -1 and no
		// case below matches.
		int pos = findPosition(f);
		// findMoment returns 0 for normal and 1 for momentary, so the branch with ts updates is
		// the normal one despite the wording of the comment below.
		int moment = findMoment(f);
		
		switch(pos){
			case 0:
				// The state line is what enables a button, so functions the other end never
				// reports stay disabled.
				btF0.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					// Any value other than 1 counts as off.
					if (s == 1){
						changeButtonColor(R.id.btF0,false);
						ts[0]=1;
					}
					else {
						changeButtonColor(R.id.btF0,true);
						ts[0]=0;
					}
				} else {
					// For a momentary function only the tint follows the reported state; ts is
					// left alone because onClick never toggles it.
					if (s == 1)
						changeButtonColor(R.id.btF0,false);
					else
						changeButtonColor(R.id.btF0,true);
				}
				break;
			case 1: 
				btF1.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF1,false);
						ts[1]=1;
					}
					else {
						changeButtonColor(R.id.btF1,true);
						ts[1]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF1,false);
					else
						changeButtonColor(R.id.btF1,true);
				}
				break;
			case 2: 
				btF2.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF2,false);
						ts[2]=1;
					}
					else {
						changeButtonColor(R.id.btF2,true);
						ts[2]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF2,false);
					else
						changeButtonColor(R.id.btF2,true);
				}
				break;
			case 3: 
				btF3.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF3,false);
						ts[3]=1;
					}
					else {
						changeButtonColor(R.id.btF3,true);
						ts[3]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF3,false);
					else
						changeButtonColor(R.id.btF3,true);
				}
				break;
			case 4: 
				btF4.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF4,false);
						ts[4]=1;
					}
					else {
						changeButtonColor(R.id.btF4,true);
						ts[4]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF4,false);
					else
						changeButtonColor(R.id.btF4,true);
				}
				break;
			case 5: 
				btF5.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF5,false);
						ts[5]=1;
					}
					else {
						changeButtonColor(R.id.btF5,true);
						ts[5]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF5,false);
					else
						changeButtonColor(R.id.btF5,true);
				}
				break;
			case 6: 
				btF6.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF6,false);
						ts[6]=1;
					}
					else {
						changeButtonColor(R.id.btF6,true);
						ts[6]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF6,false);
					else
						changeButtonColor(R.id.btF6,true);
				}
				break;
			case 7: 
				btF7.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF7,false);
						ts[7]=1;
					}
					else {
						changeButtonColor(R.id.btF7,true);
						ts[7]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF7,false);
					else
						changeButtonColor(R.id.btF7,true);
				}
				break;
			case 8: 
				btF8.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF8,false);
						ts[8]=1;
					}
					else {
						changeButtonColor(R.id.btF8,true);
						ts[8]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF8,false);
					else
						changeButtonColor(R.id.btF8,true);
				}
				break;
			case 9: 
				btF9.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF9,false);
						ts[9]=1;
					}
					else {
						changeButtonColor(R.id.btF9,true);
						ts[9]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF9,false);
					else
						changeButtonColor(R.id.btF9,true);
				}
				break;
			case 10: 
				btF10.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF10,false);
						ts[10]=1;
					}
					else {
						changeButtonColor(R.id.btF10,true);
						ts[10]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF10,false);
					else
						changeButtonColor(R.id.btF10,true);
				}
				break;
			case 11: 
				btF11.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF11,false);
						ts[11]=1;
					}
					else {
						changeButtonColor(R.id.btF11,true);
						ts[11]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF11,false);
					else
						changeButtonColor(R.id.btF11,true);
				}
				break;
			case 12: 
				btF12.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF12,false);
						ts[12]=1;
					}
					else {
						changeButtonColor(R.id.btF12,true);
						ts[12]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF12,false);
					else
						changeButtonColor(R.id.btF12,true);
				}
				break;
			case 13: 
				btF13.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF13,false);
						ts[13]=1;
					}
					else {
						changeButtonColor(R.id.btF13,true);
						ts[13]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF13,false);
					else
						changeButtonColor(R.id.btF13,true);
				}
				break;
			case 14: 
				btF14.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF14,false);
						ts[14]=1;
					}
					else {
						changeButtonColor(R.id.btF14,true);
						ts[14]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF14,false);
					else
						changeButtonColor(R.id.btF14,true);
				}
				break;
			case 15: 
				btF15.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF15,false);
						ts[15]=1;
					}
					else {
						changeButtonColor(R.id.btF15,true);
						ts[15]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF15,false);
					else
						changeButtonColor(R.id.btF15,true);
				}
				break;
			case 16: 
				btF16.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF16,false);
						ts[16]=1;
					}
					else {
						changeButtonColor(R.id.btF16,true);
						ts[16]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF16,false);
					else
						changeButtonColor(R.id.btF16,true);
				}
				break;
			case 17: 
				btF17.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF17,false);
						ts[17]=1;
					}
					else {
						changeButtonColor(R.id.btF17,true);
						ts[17]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF17,false);
					else
						changeButtonColor(R.id.btF17,true);
				}
				break;
			case 18: 
				btF18.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF18,false);
						ts[18]=1;
					}
					else {
						changeButtonColor(R.id.btF18,true);
						ts[18]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF18,false);
					else
						changeButtonColor(R.id.btF18,true);
				}
				break;
			case 19: 
				btF19.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF19,false);
						ts[19]=1;
					}
					else {
						changeButtonColor(R.id.btF19,true);
						ts[19]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF19,false);
					else
						changeButtonColor(R.id.btF19,true);
				}
				break;
			case 20: 
				btF20.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF20,false);
						ts[20]=1;
					}
					else {
						changeButtonColor(R.id.btF20,true);
						ts[20]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF20,false);
					else
						changeButtonColor(R.id.btF20,true);
				}
				break;
			case 21: 
				btF21.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF21,false);
						ts[21]=1;
					}
					else {
						changeButtonColor(R.id.btF21,true);
						ts[21]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF21,false);
					else
						changeButtonColor(R.id.btF21,true);
				}
				break;
			case 22: 
				btF22.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF22,false);
						ts[22]=1;
					}
					else {
						changeButtonColor(R.id.btF22,true);
						ts[22]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF22,false);
					else
						changeButtonColor(R.id.btF22,true);
				}
				break;
			case 23: 
				btF23.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF23,false);
						ts[23]=1;
					}
					else {
						changeButtonColor(R.id.btF23,true);
						ts[23]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF23,false);
					else
						changeButtonColor(R.id.btF23,true);
				}
				break;
			case 24: 
				btF24.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF24,false);
						ts[24]=1;
					}
					else {
						changeButtonColor(R.id.btF24,true);
						ts[24]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF24,false);
					else
						changeButtonColor(R.id.btF24,true);
				}
				break;
			case 25: 
				btF25.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF25,false);
						ts[25]=1;
					}
					else {
						changeButtonColor(R.id.btF25,true);
						ts[25]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF25,false);
					else
						changeButtonColor(R.id.btF25,true);
				}
				break;
			case 26: 
				btF26.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF26,false);
						ts[26]=1;
					}
					else {
						changeButtonColor(R.id.btF26,true);
						ts[26]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF26,false);
					else
						changeButtonColor(R.id.btF26,true);
				}
				break;
			case 27: 
				btF27.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF27,false);
						ts[27]=1;
					}
					else {
						changeButtonColor(R.id.btF27,true);
						ts[27]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF27,false);
					else
						changeButtonColor(R.id.btF27,true);
				}
				break;
			case 28: 
				btF28.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF28,false);
						ts[28]=1;
					}
					else {
						changeButtonColor(R.id.btF28,true);
						ts[28]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF28,false);
					else
						changeButtonColor(R.id.btF28,true);
				}
				break;
			case 29: 
				btF29.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF29,false);
						ts[29]=1;
					}
					else {
						changeButtonColor(R.id.btF29,true);
						ts[29]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF29,false);
					else
						changeButtonColor(R.id.btF29,true);
				}
				break;
			case 30: 
				btF30.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF30,false);
						ts[30]=1;
					}
					else {
						changeButtonColor(R.id.btF30,true);
						ts[30]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF30,false);
					else
						changeButtonColor(R.id.btF30,true);
				}
				break;
			case 31: 
				btF31.setEnabled(true);
				if (moment == 0){ //Momentary function. 0-Normal / 1-Momentary
					if (s == 1){
						changeButtonColor(R.id.btF31,false);
						ts[31]=1;
					}
					else {
						changeButtonColor(R.id.btF31,true);
						ts[31]=0;
					}
				} else {
					if (s == 1)
						changeButtonColor(R.id.btF31,false);
					else
						changeButtonColor(R.id.btF31,true);
				}
				break;
		}
	}
	
	/**
	 * Takes received text that may hold several replies, cuts it into blocks each ending with a
	 * line starting "<END ", and decodes each block in order.
	 */
	public void analyseCommand(String frame){
		// Lines keep no trailing newline after the split, so one is appended back as each line is
		// collected.
		String[] frameArray = frame.split("\n");
		String frameToProcess = "";
		for( int x = 0; x < frameArray.length; x++) {
			// Lines before an end marker accumulate in frameToProcess.
			if ( !((frameArray[x]).startsWith("<END "))){
				frameToProcess+= frameArray[x]+"\n";
			}else{ 
				if ((frameArray[x]).startsWith("<END ")){
					frameToProcess+= frameArray[x]+"\n";
					// The end line is kept in the block because decodeCommand reads its last line
					// to decide whether the block succeeded.
					decodeCommand(frameToProcess);
					frameToProcess ="";
				}
			}
		}
		// Clears networktask.receiveframe after the loop; lines after the last end marker are in
		// neither decoded block. Example: "A\n<END 0 (OK)\nB" decodes "A\n<END 0 (OK)\n" and drops
		// "B".
		MainActivity.networktask.receiveframe ="";
	}
	
	/**
	 * The first line of a block names it, the last is the end marker and the lines between hold
	 * the data, so the loops run from 1 to length minus 2.
	 */
	private void decodeCommand(String frame){
		// Reset on every block, whether or not it succeeded.
		MainActivity.watchdog = false;
		String[] frameArray = frame.split("\n");	
		// Blocks whose end line does not start "<END 0 (OK)" are ignored entirely.
		if (frameArray[frameArray.length-1].startsWith("<END 0 (OK)")) { //VERIFICA SE FOI BEM SUCEDIDO => <END 0 (OK)
			/******<EVENT ******/
			if(frameArray[0].startsWith("<EVENT ")){
				// Event lines without "func[" are skipped, so other events in the same block
				// change nothing here.
				for( int x = 1; x < frameArray.length-1; x++) {
					if(frameArray[x].contains("func[")){
						decodeFunctionStatus(frameArray[x]);
					}
				}
			}
			
			/***** <REPLY get(id, funcdesc) *****/
			if(frameArray[0].startsWith("<REPLY get("+MainActivity.selectedlocoid+", funcdesc)")){
				// Each body line of the description reply is decoded in turn, then the states are
				// requested.
				for( int x = 1; x < frameArray.length-1; x++) {
					decodeFunctionDesc(frameArray[x]);	
				}
				// Asking for states only after the moment flags are stored lets
				// decodeFunctionStatus pick the right branch for each function.
				getFunctions();
			}
			
			/***** <REPLY get(id, funcicon) *****/
			if(frameArray[0].startsWith("<REPLY get("+MainActivity.selectedlocoid+", funcicon)")){
				for( int x = 1; x < frameArray.length-1; x++) {
					decodeFunctionDesc(frameArray[x]);
				}
				// Same follow-up as for descriptions, since both replies fill the same fields.
				getFunctions();
			}
			
			/***** <REPLY get(id, func) *****/
			if(frameArray[0].startsWith("<REPLY get("+MainActivity.selectedlocoid+", func)")){
				for( int x = 1; x < frameArray.length-1; x++) {
					decodeFunctionStatus(frameArray[x]);
				}
			}
		}
	} 
	
	/**
	 * off false applies a cyan SRC_ATOP tint that marks the function as on. true removes the
	 * tint. The argument is therefore the inverse of the on state.
	 */
	protected void changeButtonColor(int button, boolean off) {
		// The tint goes on the button background drawable, so it stays separate from the icon set
		// by changeImageButton.
		View b = findViewById(button);
		Drawable d = b.getBackground();
				
		// Example: after a state line "func[2, 1]" this branch runs for btF2 and shows it in the
		// cyan tint.
		if (off == false){ // highlighted color
			d.setColorFilter(new PorterDuffColorFilter((Color.parseColor("#8DFEFB")), PorterDuff.Mode.SRC_ATOP)); 
			
		}else{
			// The view is invalidated before the filter is cleared, then the filter removal leaves
			// the plain background.
			b.invalidateDrawable(d);
			d.clearColorFilter();
		}
	}
	
	/**
	 * Returns the stored icon number for function f, which is 0 if no description for it has been
	 * decoded.
	 */
	private int findIconeNumber(int f){
		switch(f){
			case 0: return tab0;
			case 1: return tab1;
			case 2: return tab2;
			case 3: return tab3;
			case 4: return tab4;
			case 5: return tab5;
			case 6: return tab6;
			case 7: return tab7;
			case 8: return tab8;
			case 9: return tab9;
			case 10: return tab10;
			case 11: return tab11;
			case 12: return tab12;
			case 13: return tab13;
			case 14: return tab14;
			case 15: return tab15;
			case 16: return tab16;
			case 17: return tab17;
			case 18: return tab18;
			case 19: return tab19;
			case 20: return tab20;
			case 21: return tab21;
			case 22: return tab22;
			case 23: return tab23;
			case 24: return tab24;
			case 25: return tab25;
			case 26: return tab26;
			case 27: return tab27;
			case 28: return tab28;
			case 29: return tab29;
			case 30: return tab30;
			case 31: return tab31;
		}
		// Function numbers outside 0 to 31 give -1.
		return -1;	
	}
	/**
	 * Returns 0 when the function's moment flag is 0 and 1 for any other value, so a stored 2
	 * would also count as momentary.
	 */
	private int findMoment(int f){
		switch(f){
			case 0: 
				if (m0 ==0 ) return 0; else return 1;
			case 1: 
				if (m1 ==0 ) return 0; else return 1;
			case 2: 
				if (m2 ==0 ) return 0; else return 1;
			case 3: 
				if (m3 ==0 ) return 0; else return 1;
			case 4: 
				if (m4 ==0 ) return 0; else return 1;
			case 5: 
				if (m5 ==0 ) return 0; else return 1;
			case 6: 
				if (m6 ==0 ) return 0; else return 1;
			case 7: 
				if (m7 ==0 ) return 0; else return 1;
			case 8: 
				if (m8 ==0 ) return 0; else return 1;
			case 9: 
				if (m9 ==0 ) return 0; else return 1;
			case 10: 
				if (m10 ==0 ) return 0; else return 1;
			case 11:
				if (m11 ==0 ) return 0; else return 1;
			case 12: 
				if (m12 ==0 ) return 0; else return 1;
			case 13: 
				if (m13 ==0 ) return 0; else return 1;
			case 14: 
				if (m14 ==0 ) return 0; else return 1;
			case 15: 
				if (m15 ==0 ) return 0; else return 1;
			case 16: 
				if (m16 ==0 ) return 0; else return 1;
			case 17: 
				if (m17 ==0 ) return 0; else return 1;
			case 18: 
				if (m18 ==0 ) return 0; else return 1;
			case 19: 
				if (m19 ==0 ) return 0; else return 1;
			case 20: 
				if (m20 ==0 ) return 0; else return 1;
			case 21: 
				if (m21 ==0 ) return 0; else return 1;
			case 22: 
				if (m22 ==0 ) return 0; else return 1;
			case 23: 
				if (m23 ==0 ) return 0; else return 1;
			case 24: 
				if (m24 ==0 ) return 0; else return 1;
			case 25: 
				if (m25 ==0 ) return 0; else return 1;
			case 26: 
				if (m26 ==0 ) return 0; else return 1;
			case 27: 
				if (m27 ==0 ) return 0; else return 1;
			case 28: 
				if (m28 ==0 ) return 0; else return 1;
			case 29: 
				if (m29 ==0 ) return 0; else return 1;
			case 30: 
				if (m30 ==0 ) return 0; else return 1;
			case 31: 
				if (m31 ==0 ) return 0; else return 1;
		}
		// Function numbers outside 0 to 31 give -1.
		return -1;
	}
	
	/**
	 * Same answer as findMoment by a different route: a zero flag returns 0 at once, a non-zero
	 * one breaks out of the switch to the final return 1.
	 */
	private int findMomentFunction(int f){
		switch(f){
			// break leaves the switch rather than falling into the next case, so control reaches
			// return 1 below.
			case 0:  if (m0 ==0 ) return 0; else break;
			case 1:  if (m1 ==0 ) return 0; else break;
			case 2:  if (m2 ==0 ) return 0; else break;
			case 3:  if (m3 ==0 ) return 0; else break;
			case 4:  if (m4 ==0 ) return 0; else break;
			case 5:  if (m5 ==0 ) return 0; else break;
			case 6:  if (m6 ==0 ) return 0; else break;
			case 7:  if (m7 ==0 ) return 0; else break;
			case 8:  if (m8 ==0 ) return 0; else break;
			case 9:  if (m9 ==0 ) return 0; else break;
			case 10: if (m10 ==0 ) return 0; else break;
			case 11: if (m11 ==0 ) return 0; else break;
			case 12: if (m12 ==0 ) return 0; else break;
			case 13: if (m13 ==0 ) return 0; else break;
			case 14: if (m14 ==0 ) return 0; else break;
			case 15: if (m15 ==0 ) return 0; else break;
			case 16: if (m16 ==0 ) return 0; else break;
			case 17: if (m17 ==0 ) return 0; else break;
			case 18: if (m18 ==0 ) return 0; else break;
			case 19: if (m19 ==0 ) return 0; else break;
			case 20: if (m20 ==0 ) return 0; else break;
			case 21: if (m21 ==0 ) return 0; else break;
			case 22: if (m22 ==0 ) return 0; else break;
			case 23: if (m23 ==0 ) return 0; else break;
			case 24: if (m24 ==0 ) return 0; else break;
			case 25: if (m25 ==0 ) return 0; else break;
			case 26: if (m26 ==0 ) return 0; else break;
			case 27: if (m27 ==0 ) return 0; else break;
			case 28: if (m28 ==0 ) return 0; else break;
			case 29: if (m29 ==0 ) return 0; else break;
			case 30: if (m30 ==0 ) return 0; else break;
			case 31: if (m31 ==0 ) return 0; else break;
			// Only numbers outside 0 to 31 reach default; callers pass tf entries, which lie in
			// that range.
			default: return -1;
		}
		// Reached only through a break, that is, for a function whose moment flag is non-zero.
		return 1;
	}
}
