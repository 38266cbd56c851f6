/*
 * Runs the main throttle screen. It sends text commands such as set(id, speedstep[n]) through the
 * shared NetworkTask, and analyseCommand and decodeCommand turn the server's replies back into
 * widget state. Connecting asks for status, whose reply triggers the loco list query that fills
 * the spinner. Choosing a loco asks for its speedindicator, and that reply selects speed mode 1 or
 * step mode 0 and chains the protocol, direction, speed, control and function-icon requests. The
 * seek bar, up/down buttons, triangle bar, keys and MobileControl2 throttle all end in speedstep
 * commands, and a 250 ms timer copies event speeds onto the seek bar.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import eu.esu.mobilecontrol2.sdk.MobileControl2;
import eu.esu.mobilecontrol2.sdk.StopButtonFragment;
import eu.esu.mobilecontrol2.sdk.ThrottleFragment;
import eu.esu.mobilecontrol2.sdk.ThrottleScale;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.codeandmagic.android.gauge.GaugeView;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The activity is its own spinner and seek bar listener, so onItemSelected serves sploco and the
 * SeekBar callbacks serve cranVitesse.
 */
public class MainActivity extends FragmentActivity implements AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Single connection used for every command. It is static so other screens reuse it, it is
	 * created in onCreate when null, and it is replaced by a new task on each press of the connect
	 * toggle.
	 */
	public static NetworkTask networktask;
	/**
	 * Set true when the connect toggle is pressed and false just before a child screen is opened.
	 */
	public static Boolean btConnectUsed = false;
	/**
	 * Non-null only while the 250 ms polling runs. Callers test it for null before calling
	 * startTimer, so a second Timer is not started on top of a running one.
	 */
	Timer timer;
	TimerTask timerTask;

	/**
	 * Server object id of the loco under control, or "-1" when none is chosen. It is embedded in
	 * every per-loco command and compared with reply headers in decodeCommand.
	 */
	public static String selectedlocoid = "-1";
	/**
	 * Id that was selected before the current choice, captured in onItemSelected and released once
	 * forced control of the new loco is granted.
	 */
	private String selectedlocoidtorelease;
	/**
	 * Spinner text of the chosen loco, in the "name (address)" form built by extractLocoName.
	 */
	public static String designationLoc;
	public static String ipaddressofserver;
	/**
	 * Taken from the third line of RtDrive.cfg; when false the loco image view is hidden and no
	 * image is looked up.
	 */
	public static boolean displayimagelocomotive = false;
	/**
	 * Server version parsed from the status reply. Until that reply arrives, "0.0.0" fails every
	 * checkVersion threshold used here, so the oldest command and icon forms are chosen.
	 */
	public static String version = "0.0.0";
	/**
	 * Taken from the second-to-last line of the status reply, and set to "0" when that line yields
	 * nothing.
	 */
	public static String railcom = "0";
	private String designationLoc1, designationLoc2, identityLoc1,
			identityLoc2;
	/**
	 * Tested by nearly every handler before it sends anything, and cleared here when the connect
	 * toggle disconnects.
	 */
	public static boolean isconnected = false;
	public static int port;
	/**
	 * Cleared at the start of every decodeCommand call.
	 */
	public static boolean watchdog = false;
	public static String activityName = "MAIN";
	/**
	 * Upper function count, replaced by findMaxNumberFunctions (29 or 32) once the version is
	 * known.
	 */
	public static int maxnumberfunctions = 29;
	/**
	 * Counts timer ticks and wraps to 0 after nbtimewd ticks, that is every 8 × 250 ms = 2 s.
	 */
	public static int timewd = 0;
	/**
	 * Read from the fifth line of RtDrive.cfg.
	 */
	public static int timeoutconnection = 750;
	/**
	 * All four flags start false and only gate logging: debug is general, debugmode1 covers
	 * loco-list parsing, debugmode2 the hardware throttle and debugmode3 funcicon replies.
	 */
	Boolean debug=false;
	Boolean debugmode1=false;
	Boolean debugmode2=false;
	Boolean debugmode3=false;

	private GaugeView gauge;
	/**
	 * Which of screen1..screen3 is shown. btLoc advances it 1 → 2 → 3, and the third step stores 0
	 * so the next press lands on 1 again.
	 */
	int defaultscreen=1;

	/**
	 * Main speed seek bar. Its max is speedstep in step mode and speedmaxi in speed mode, so its
	 * progress is either a step number or a speed value.
	 */
	private SeekBar cranVitesse = null;

	private TextView tvSpeed;
	private TextView tvSpeedUnit;
	/**
	 * Decremented by the down button with a floor of 0.
	 */
	private int vit = 0;
	private TriangleSeekBar triangleSeekBar;
	private TextView tvSpeedTriangle;
	private TextView tvSpeedUnitTriangle;
	public static boolean usemph;

	/* Loc Selection */
	private int selectedloco = 1;
	/* Loc Selection */

	private int display = 1;
	private boolean swpmaxi = false;
	private boolean swpmini = false;

	/**
	 * This instance, handed to NetworkTask as its parent so replies come back to analyseCommand.
	 */
	static Activity activity = null;

	/**
	 * Set when an EVENT reports the selected loco's speedstep. The timer then moves the seek bar
	 * to eventvalue and clears it. A drag start also clears it so a pending event cannot pull the
	 * bar away from the finger.
	 */
	private boolean eventid = false;
	/**
	 * Latest speed as text, written by onProgressChanged and by speed events, which convert steps
	 * to speed in speed mode.
	 */
	private String eventvalue = "0";
	/**
	 * Set when a key or button sends a speedstep in speed mode. The matching set reply then sends
	 * one request(id, view) and clears the flag.
	 */
	private boolean fromvolume = false;

	/**
	 * Value the keys, buttons and triangle bar step from. onProgressChanged copies the seek bar's
	 * progress into it so the two stay aligned.
	 */
	private int progressbarvalue = 0;

	/**
	 * True only while the seek bar is being dragged.
	 */
	private Boolean blockenginestatus = false;

	/**
	 * Top speed from the speedindicator reply, or 0 for a loco driven by steps. Key and button
	 * handlers test this value rather than speedmode.
	 */
	private int speedmaxi=0;
	/**
	 * Number of speed steps, set from the protocol reply. The default of 28 applies until that
	 * reply arrives.
	 */
	private int speedstep=28;
	/**
	 * -1 after each selection until the speedindicator reply, then 1 (speed values) or 0 (speed
	 * steps). While it is -1, the throttle and seek bar send no speed.
	 */
	private int speedmode = -1;

	/**
	 * Per button slot 0..7: the loco function number it sends, the icon number it shows, and the
	 * 0/1 toggle state used for latching functions.
	 */
	private int[] functionNumbers = new int[8];
	private int[] iconNumbers = new int[8];
	private int[] functionStates = new int[8];
	/**
	 * Slot index of the last touched function button, read by the momentary-function touch
	 * listener and its repeating runnable.
	 */
	private int btpressed=0;
	/**
	 * Parallel lists filled by extractLocoName in reply order. Index i of listlocosaddress,
	 * listlocodesc and listlocosesunumber describes the same loco.
	 */
	List<String> listlocos = new ArrayList<String>();
	List<String> listlocosaddress =new ArrayList<String>();
	List<String> listlocodesc =new ArrayList<String>();
	List<String> listlocosesunumber =new ArrayList<String>();
	/**
	 * splistlocos holds the spinner items. splistlocosesunumber holds "address;id;name" and
	 * splistlocosname holds "id;name", both in the same order as listlocosaddress, which
	 * onItemSelected relies on.
	 */
	private ArrayList<String> splistlocos;
	private ArrayList<String> splistlocosesunumber;
	private ArrayList<String> splistlocosname;
	 /**
	  * Icon number and momentary flag of each function, in reply order. Both lists are rebuilt for
	  * every funcdesc or funcicon reply and passed to ConfigTouchesActivity.
	  */
	 private ArrayList<Integer> listiconefonction;
	 private ArrayList<Integer> listtypefonction;
	 /**
	  * Number of data lines in the last func reply, passed to ConfigTouchesActivity.
	  */
	 int numberoffunctions=0;

	private int watchdogfunctions = 1;
	/**
	 * Throttles speed-mode sends from keys and buttons to one command in flight. A send clears it,
	 * and a speed or release reply, or reaching either end of the range, sets it again.
	 */
	private boolean oktosend = true;
	/**
	 * getFunctionsType sends only while this is true and clears it on sending. It becomes true
	 * again at the end of every decoded reply block and when a screen is left or a loco chosen.
	 */
	private boolean oktosendfunctions= true;
	/**
	 * True while the loco list is rebuilt from a queryObjects reply. While it is true,
	 * onItemSelected skips its speedindicator and view requests.
	 */
	private boolean initlistlocos = true;
	/**
	 * False from a new selection until a reply for that loco is handled. onProgressChanged sends
	 * no speed while it is false.
	 */
	private boolean endrequeststatus=false;
	/**
	 * Set by readDataSelLoc when connected; it re-enables the seek bar and triggers a
	 * speedindicator refresh on return from child screens.
	 */
	private boolean selectionlocomotive=false;
	/**
	 * True here, so control is always requested with the force form.
	 */
	private boolean forcecontrolecos=true;
	/**
	 * Set by the speedindicator reply so that the following dir/speed reply calls getFunctionsType
	 * once.
	 */
	private boolean functionstyperequested=false;
	/**
	 * True while the seek bar is dragged. Speed events are then ignored and the timer leaves the
	 * bar alone.
	 */
	private boolean useraction=false;
	/**
	 * Set at drag start so the first user progress change sends one release(id, view) before its
	 * speed.
	 */
	private boolean isthefirsttime=false;
	
	private int swppointvalue;

	ArrayAdapter<String> adapter;
	
	/**
	 * Keys and values for the loco image: the cache is keyed by address and internal number, and
	 * the remote lookup uses imageloconumber and imagelocotype taken from locodesc.
	 */
	Integer ecosinternalnumberforimage;
	Integer locoaddressforimage;
	String imageloconumber ="0";
	String imagelocotype="IMAGE_TYPE_USER";
	private ImageView imagelocoView;
	private ImageView imled1;
	private ImageView imled2;
	private ImageView imled3;

	/**
	 * Timer ticks per watchdog cycle.
	 */
	private int nbtimewd = 8;

   /* Function buttons */
    private int moment0=0,moment1=0,moment2=0,moment3=0,moment4=0,moment5=0,moment6=0,moment7=0,moment8=0,moment9=0,moment10=0,moment11=0,moment12=0,moment13=0,moment14=0,moment15=0,moment16=0,moment17=0,moment18=0,moment19=0,moment20=0,moment21=0;
    private int moment22=0,moment23=0,moment24=0,moment25=0,moment26=0,moment27=0,moment28=0,moment29=0,moment30=0,moment31=0;
    /**
     * Icon number per function number 0..31, taken from funcdesc/funcicon replies and used as
     * default button icons by associateButtonIcone.
     */
    private int icon0;
    private int icon1;
    private int icon2;
    private int icon3;
    private int icon4;
    private int icon5;
    private int icon6;
    private int icon7;
    private int icon8;
    private int icon9;
    private int icon10;
    private int icon11;
    private int icon12;
    private int icon13;
    private int icon14;
    private int icon15;
    private int icon16;
    private int icon17;
    private int icon18;
    private int icon19;
    private int icon20;
    private int icon21;
    private int icon22;
    private int icon23;
    private int icon24;
    private int icon25;
    private int icon26;
    private int icon27;
    private int icon28;
    private int icon29;
    private int icon30;
    private int icon31;
   /* Function buttons */
   
   
    /* Layout design variables */
	private ImageButton btAcc, btItineraire, btLoc, btFunctions, btUp, btDown;
	/**
	 * Checked state mirrors the connection; showToast sets it from the text of the connection
	 * messages.
	 */
	private ToggleButton btConnect;
	private Button btFunc, btDirection, btStopRun;
	private ImageButton  btF0,btF1,btF2,btF3,btF4,btF5,btF6,btF7;
	
	private Spinner sploco;
	ThrottleFragment mThrottleFragment;
	ThrottleScale mThrottleScale = new ThrottleScale(0, 255);
	/**
	 * Set in onCreate from MobileControl2.isMobileControl2(). Every hardware LED, throttle and
	 * layout call is guarded by it.
	 */
	boolean runsOnMc2;   
    /**
     * Receives hardware throttle positions 0..255. Both branches forward to
     * setMobileControl2Progress; speedmode only decides whether the position is logged.
     */
    private ThrottleFragment.OnThrottleListener mOnThrottleListener = new ThrottleFragment.OnThrottleListener() {
        @Override
        public void onPositionChanged(int position) {
            if(speedmode==1){
                if(runsOnMc2==true){
                    setMobileControl2Progress(position);
                }
            }
            else{
                if(runsOnMc2==true){
                    if(debugmode2){
                        Log.i("[RTDrive Info]","SpeedStep Calcule1 = "+String.valueOf(position));
                    }
                    setMobileControl2Progress(position);
                }
            }
        }

        @Override
        public void onButtonDown() {
        }

        @Override
        public void onButtonUp() {
        }
    };
    /**
     * Hardware stop key. The button label holds the state: "Stop" switches track power to go and
     * shows "Go", otherwise it switches to stop, just as the btStopRun click does.
     */
    private StopButtonFragment.OnStopButtonListener mOnStopButtonListener = new StopButtonFragment.OnStopButtonListener() {
        @Override
        public void onStopButtonDown() {
            if (isconnected==true) {
                if (btStopRun.getText().toString().startsWith("Stop")) {
                    changeButtonPowerColor(R.id.btStopRun, true);
                    btStopRun.setText("Go");
                    if(runsOnMc2==true){
                        // LED 1 lit means stop and LED 2 lit means go, the same pairing
                        // decodeCommand uses for status replies.
                        MobileControl2.setLedState(1, false);
                        MobileControl2.setLedState(2, true);
                        networktask.SendDataToNetwork("request(1,view)");
                        networktask.SendDataToNetwork("set(1,go)");
                    }
                } else {
                    changeButtonPowerColor(R.id.btStopRun, false);
                    btStopRun.setText("Stop");
                    if(runsOnMc2==true){
                        MobileControl2.setLedState(1, true);
                        MobileControl2.setLedState(2, false);
                        networktask.SendDataToNetwork("request(1,view)");
                        networktask.SendDataToNetwork("set(1,stop)");
                    }
                }
            }
            else{
                ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
            }
        }

        @Override
        public void onStopButtonUp() {
        }
    };
    /**
     * Converts a hardware throttle position 0..255 into a speedstep command. Positions near either
     * end snap to 0 or to the top so the lever reaches the limits. The snap zones are ≤9 and ≥246
     * for up to 28 steps and ≤5 and ≥250 otherwise. Nothing is sent while speedmode is -1.
     */
    void setMobileControl2Progress(int progress) {
    	if(speedmode==1){
    	// Speed mode, example with speedmaxi 200 and position 128: 128 × 200 / 255 = 100, then
    	// findStepValue(100, 200, 28) = 14 sends speedstep[14].
    	int newSpeedValue=findMobileControl2SpeedValue(progress,speedmaxi,255);
    	if(speedstep<=28){
    		if(progress<=9){
    			newSpeedValue=0;
    		}
    		if(progress >=246){
    			newSpeedValue=speedmaxi;
    		}
    	}
    	else
    	{
    		if(progress<=5){
    			newSpeedValue=0;
    		}
    		if(progress >=250){
    			newSpeedValue=speedmaxi;
    		}
    	}
    	
		int newProgress;
		// With usemph, both the speed and its maximum are divided by 1.61 before the step is
		// found, so the ratio, and with it the step, stays close to the undivided one.
		if(usemph==true){
			int newMphSpeed = (int) Math.round(newSpeedValue / 1.61);
			gauge.setTargetValue(newMphSpeed);
			int newMphSpeedMax = (int) Math.round(speedmaxi / 1.61);
			newProgress = findStepValue(newMphSpeed,newMphSpeedMax,speedstep);
		}
		else{
			gauge.setTargetValue(newSpeedValue);
			newProgress = findStepValue(newSpeedValue,speedmaxi,speedstep);
		}
		networktask.SendDataToNetwork("set(" + selectedlocoid + ", speedstep[" + String.valueOf(newProgress) + "])");
    	}
		
    	// Step mode maps the position straight onto steps: with 28 steps, position 128 gives 128 ×
    	// 28 / 255 = 14.
    	if(speedmode==0){
    		int newSpeedStepValue=findMobileControl2SpeedValue(progress,speedstep,255);
    	if(speedstep<=28){
    		if(progress<=9){
    			newSpeedStepValue=0;
    		}
    		if(progress >=246){
    			newSpeedStepValue=speedstep;
    		}
    	}
    	else
    	{
    		if(progress<=5){
    			newSpeedStepValue=0;
    		}
    		if(progress >=250){
    			newSpeedStepValue=speedstep;
    		}
    	}
			networktask.SendDataToNetwork("set(" + selectedlocoid + ", speedstep[" + String.valueOf(newSpeedStepValue) + "])");
			gauge.setTargetValue(newSpeedStepValue);
    	}
    
    }


    
	@Override
	protected void onStart() {
		// On MobileControl2 hardware the four navigation buttons are fixed at 85 × 85 px. The
		// casts require FrameLayout parents in the layout.
		super.onStart();
		
	if(runsOnMc2==true){
	    	FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) btLoc.getLayoutParams();
	    	   layoutParams.height = 85;
	    	   layoutParams.width = 85;
	    	   btLoc.setLayoutParams(layoutParams);
			FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) btFunctions.getLayoutParams();
	    	   layoutParams1.height = 85;
	    	   layoutParams1.width = 85;
	    	   btFunctions.setLayoutParams(layoutParams1);
			FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) btAcc.getLayoutParams();
	    	   layoutParams2.height = 85;
	    	   layoutParams2.width = 85;
	    	   btAcc.setLayoutParams(layoutParams2);
			FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) btItineraire.getLayoutParams();
	    	   layoutParams3.height = 85;
	    	   layoutParams3.width = 85;
	    	   btItineraire.setLayoutParams(layoutParams3);

	}
			
	}

	/**
	 * Stores a bitmap as a full-quality PNG under the loco's address and internal number, with the
	 * four extra fields empty. getImagesFromDatabase reads it back and updateLocoImageHandler
	 * deletes it.
	 */
	public void setImagesToDatabase(Integer paddress, Integer pinternalnumber,Bitmap bm) {
		SQLiteDatabaseHandler db = new SQLiteDatabaseHandler(getApplicationContext());
	 	LocomotiveExt locoExt = new LocomotiveExt();
	 	locoExt.setAddress(paddress);
     	locoExt.setInternalNumber(pinternalnumber);
     	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	 	bm.compress(Bitmap.CompressFormat.PNG, 100, stream);  
	 	byte[] image = stream.toByteArray();
     	locoExt.setImgLoco(image);
     	locoExt.setField1("");
     	locoExt.setField2("");
     	locoExt.setField3("");
     	locoExt.setField4("");
     	db.addOneExt(locoExt);
    	db.close();
		}
	
	/**
	 * Returns 1 and shows the cached image when a row with a nonzero internal number and the same
	 * address is found, otherwise 0. The 0 tells onItemSelected to fetch the image remotely.
	 */
	public int getImagesFromDatabase(Integer paddress, Integer ptinternalnumber) {
		int resultfromdatabase=0;
		SQLiteDatabaseHandler db = new SQLiteDatabaseHandler(getApplicationContext());
	 	LocomotiveExt locoExt = new LocomotiveExt();
	 	locoExt=db.showOneInternalLocExt(ptinternalnumber,paddress);
	 	if(locoExt.getInternalNumber()!=0 && locoExt.getAddress()==paddress.intValue()){
	 		byte[] outImage=locoExt.getImgLoco();
	    	Bitmap theImage = BitmapFactory.decodeByteArray(outImage, 0, outImage.length);
	        imagelocoView.setVisibility(View.VISIBLE);
	        imagelocoView.setImageBitmap(theImage);
	        resultfromdatabase=1;
	    	}
     	db.close();
		return resultfromdatabase;
		}
		
	/**
	 * Fetches a loco image in two asynchronous steps. The first call returns markup, and the first
	 * <img ...> tag in it gives the image name. The second call downloads that image, shows it and
	 * caches it. Type names other than IMAGE_TYPE_USER and IMAGE_TYPE_INT pass through unchanged.
	 */
	public void getImages(String imageid,String imagetype){
		if(imagetype.equals("IMAGE_TYPE_USER")){
			imagetype="user";
		}
		if(imagetype.equals("IMAGE_TYPE_INT")){
			imagetype="system";
		}
		
		final GetImageDataServices api=RetrofitInstance.getRetrofitImage();
	
		Call<String> call = api.getResults("en", imageid, "1",imagetype);
		call.enqueue(new retrofit2.Callback<String>() {
	            @Override
	            public void onResponse(Call<String> call, Response<String> response) {
	                String resultxml = response.body();
	                // An empty body or one without an <img tag ends the lookup silently.
	                if(resultxml == null || resultxml.isEmpty()){
	                	return;
	                }
	        		 int beginofsearch=0;
	        		if(resultxml.toLowerCase().contains("<img")){
	        		 // Traced for a tag <img src="pics/abc.png">: cutting at the first '>' keeps
	        		 // the tag, the text after the first quote is pics/abc.png">, dropping two
	        		 // characters leaves pics/abc.png, and the text after the first '/' gives
	        		 // abc.png.
	        		 int beginofimgurl=resultxml.toLowerCase().indexOf("<img", beginofsearch);
	        		 String imgurl=resultxml.substring(beginofimgurl,resultxml.length());
	        		 int beginofimgurl1=imgurl.indexOf('>');
	        		 imgurl=imgurl.substring(0,beginofimgurl1+1);
	        		 int beginofimgurl2=imgurl.indexOf('\"');
	        		 imgurl=imgurl.substring(beginofimgurl2+1,imgurl.length());
	        		 imgurl=imgurl.substring(0,imgurl.length()-2);
	        		 int beginofimgurl3=imgurl.indexOf('/');
	        		 String imgname=imgurl.substring(beginofimgurl3+1,imgurl.length());

	        		Call<ResponseBody> call2 = api.getLocoImage(imgname);
	        		call2.enqueue(new retrofit2.Callback<ResponseBody>(){
						@Override
						public void onResponse(Call<ResponseBody> call,Response<ResponseBody> response) {
							
							// Only a 200 response is decoded; every response code is logged.
							if(response.code()==200){
							InputStream inputStream = response.body().byteStream();
					    	Bitmap theImage = BitmapFactory.decodeStream(inputStream);
							
					        try {
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
					        imagelocoView.setImageBitmap(theImage);
					        imagelocoView.setVisibility(View.VISIBLE);
					        // Caches under the image fields current when the response arrives, so
					        // a selection change during the download files the image under the
					        // newer loco.
					        setImagesToDatabase(locoaddressforimage,ecosinternalnumberforimage,theImage);
					        response.body().close();
						}
							Log.i("RETURN CODE",String.valueOf(response.code()));
					}

						@Override
						public void onFailure(Call<ResponseBody> call, Throwable t) {
							Log.i("ERROR RTDRIVE API REST ",t.getMessage());
						}
	        			
	        		});
	        		}
	            }
				@Override
	            public void onFailure(Call<String> call, Throwable t) {
					Log.i("ERROR RTDRIVE API REST ",t.getMessage());
				}
	        });		
		
	}
	 @Override
	    public void onProgressChanged(SeekBar seekBar, int progress,  boolean fromUser) {
		 progressbarvalue=progress;
	        new Thread() {
				public void run() {
		          try {
		            runOnUiThread(new Runnable() {
					  public void run() {
		  				if (display == 1) {
		  					gauge.setTargetValue(gaugevalue);
							if(speedmode==1){
		  					/* MC2 speed */
		  					if(runsOnMc2==true){
								// Keeps the hardware throttle in line with the bar: position =
								// value × 255 / max, so step 14 of 28 gives 127.
								int newSpeed = findMobileControl2PositionValue(
										progress, speedmaxi, 255);
								mThrottleFragment.moveThrottle(newSpeed);}
		  					}
		  					else{
		  						if(runsOnMc2==true){
		  							int newSpeed = findMobileControl2PositionValue(cranVitesse.getProgress(),speedstep,255);
		  							mThrottleFragment.moveThrottle(newSpeed);
		  							}
		  					}

		  				}
		  				if (display == 2) {
		  					changeDisplay(String.valueOf(gaugevalue));
		  				}
		  				if (display == 3) {
		  					changeDisplay(String.valueOf(gaugevalue));
		  				}
		              }
		            });
		          }
		          catch (Exception e) {
		            Log.i("---","Exception in thread");
		          }
		        }
		      }.start();
			
	        gaugevalue = progress;
			eventvalue = String.valueOf(progress);
			
            if(speedmode==1){
			if(debug){
			Log.i("[RtD Info]","Speed Maxi ==> "+String.valueOf(speedmaxi));
			}
			// Speed mode, example with speedmaxi 200 and progress 100: 100 × 127 / 200 = 63, sent
			// as speed[63]. The result is capped at 127.
			int newSpeedValue=findSpeedValue(progress, speedmaxi);
			
			if(debug){
			Log.i("[RtD Info]","Speed Step Calculated ==> "+String.valueOf(newSpeedValue));}
				if(endrequeststatus){
					if(newSpeedValue>127){
						newSpeedValue=127;
					}
					if(debug){
						Log.i("[RtD Info]","Speed OnProgress SeekBar ==> "+String.valueOf(newSpeedValue));
					}
					if (fromUser) {
						if(debug){
							Log.i("[RtD Info]","Speed FromUser");
						}
						// The first user change of each drag sends release(id, view) once before
						// the speed.
						if(isthefirsttime==true){
				        networktask.SendDataToNetwork("release(" + selectedlocoid + ", view)");
				        isthefirsttime=false;
						}
						networktask.SendDataToNetwork("set(" + selectedlocoid + ", speed[" + String.valueOf(newSpeedValue)	+ "])");
						}
				}
        }
			if(speedmode==0){
				if(endrequeststatus){
						if(debug){
							Log.i("[RtD Info]","SpeedStep OnProgress SeekBar ==> "+String.valueOf(progress));
						}
					    if (fromUser) {
					    	if(debug){
								Log.i("[RtD Info]","SpeedStep FromUser");
							}	
							if(isthefirsttime==true){
						        networktask.SendDataToNetwork("release(" + selectedlocoid + ", view)");
						        isthefirsttime=false;
								}
					    	// Step mode sends the bar's progress directly as the step number.
					    	networktask.SendDataToNetwork("set(" + selectedlocoid + ", speedstep["
							+ String.valueOf(progress) + "])");
						
					    }
				}
			}
	    }

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
	    	blockenginestatus = true;
	    	useraction=true;
	    	eventid=false;
	    	isthefirsttime=true;
			if(debug){
				Log.i("[RtD Info]","OktoSend ==> True");
			}
	    }

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
	        // After the drag, re-requests view so the server's view of the loco resumes and events
	        // flow again.
	        blockenginestatus = false;
	        useraction=false;
			if(debug){
				Log.i("[RtD Info]","SpeedIndicator is requested");	
			}
	        networktask.SendDataToNetwork("request(" + selectedlocoid	+ ", view)");
	        
	    }
		
	/**
	 * Asks for function icons with get(id, funcicon) from server version 4.2.6 on, and with
	 * funcdesc before that. oktosendfunctions keeps a second request from going out until the
	 * reply has been decoded.
	 */
	private void getFunctionsType() {
		if (oktosendfunctions) {
			watchdogfunctions = 0;
			oktosendfunctions = false;
			if(checkVersion("4.2.10")){
				networktask.SendDataToNetwork("get(" + selectedlocoid + ", funcicon)");
			}else if(checkVersion("4.2.6")){
				networktask.SendDataToNetwork("get(" + selectedlocoid + ", funcicon)");
			}
			else
			{
			networktask.SendDataToNetwork("get(" + selectedlocoid + ", funcdesc)");
			}
		}
	}

	/**
	 * Applies iconNumbers to the eight function buttons.
	 */
	private void setFunctionsIcones() {
		int i = 0;
		for (i = 0; i < 8; i++) {
			changeImageButton(iconNumbers[i],i);
		}
	}

	private void getFunctionsStatus() {
		functionNumbers[0] = 0;
	}

	/**
	 * Asks for speed (speed mode) or speedstep (other modes) plus direction when withspeed is
	 * true, and then function icons, while connected.
	 */
	public void EngineStatus(String locoid, Boolean withspeed) {
		if (isconnected && locoid != "-1") {
			if (withspeed) {
				if (speedmode == 1) {
					networktask.SendDataToNetwork("get(" + locoid + ", speed)");
					networktask.SendDataToNetwork("get(" + locoid + ", dir)");
				} else {
					networktask.SendDataToNetwork("get(" + locoid + ", speedstep)");
					networktask.SendDataToNetwork("get(" + locoid + ", dir)");
				}
			}
			getFunctionsType();
		}
	}

	/**
	 * Shows the message and, on the UI thread, syncs the connect toggle with it. A connected
	 * message checks it, and the unavailable or not-connected messages uncheck it and disable the
	 * seek bar.
	 */
	public void showToast(final String toast) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (toast.contains(getResources().getString(R.string.message_connected))) {
					btConnect.setChecked(true);
				} else if (toast.contains(getResources().getString(R.string.message_notavalaible))) {
					btConnect.setChecked(false);
					cranVitesse.setEnabled(false);
				} else if (toast.contains(getResources().getString(R.string.message_notconnected))) {
					btConnect.setChecked(false);
					cranVitesse.setEnabled(false);
				}
				Toast.makeText(MainActivity.this, toast, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    int action = event.getAction();
	    int keyCode = event.getKeyCode();
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_VOLUME_UP:
	            if (action == KeyEvent.ACTION_DOWN && isconnected==true) {
					// Step mode (speedmaxi 0) adds one step, capped at speedstep, and sends it at
					// once.
					if(speedmaxi==0){
						progressbarvalue++;
						if(progressbarvalue>speedstep){
							progressbarvalue=speedstep;
						}
		    			cranVitesse.setProgress(progressbarvalue);
						networktask.SendDataToNetwork("set(" + selectedlocoid + ", speedstep["
								+ String.valueOf(progressbarvalue) + "])");	
					}
					else{
						// in speed indicator mode each press moves three units
						progressbarvalue=progressbarvalue+3;
						if(progressbarvalue>speedmaxi){
							progressbarvalue=speedmaxi;
						}
						// Sends only when oktosend allows. The step comes from the speed value:
						// with speedmaxi 200 and 28 steps, 102 × 28 / 200 = 14 gives
						// speedstep[14], preceded by release(id, view).
						if(oktosend==true){
							oktosend=false;
		    				cranVitesse.setProgress(progressbarvalue);
							networktask.SendDataToNetwork("release(" + selectedlocoid + ", view)");
							fromvolume=true;
							int newSpeedvalue = speedStepFromSpeedValue(progressbarvalue,speedmaxi);
							networktask.SendDataToNetwork("set(" + selectedlocoid + ", speedstep["
									+ String.valueOf(newSpeedvalue) + "])");	
						}

					}
					
	    			cranVitesse.setProgress(progressbarvalue);
					// Reaching the top re-opens the gate so a further press at the limit still
					// sends.
					if(speedmaxi==0){
						if(progressbarvalue>=speedstep){
							oktosend=true;
						}
					}
					else{
						if(progressbarvalue>=speedmaxi){
							oktosend=true;
						}
					}
	
	            }
	            return true;
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	            if (action == KeyEvent.ACTION_DOWN && isconnected==true) {
											// Lowering moves one unit in both modes, unlike the
											// three-unit rise in speed mode, and stops at 0.
											progressbarvalue--;
						if(progressbarvalue<0){
							progressbarvalue=0;
						}
						if(speedmaxi==0){
		    			cranVitesse.setProgress(progressbarvalue);
						networktask.SendDataToNetwork("set(" + selectedlocoid + ", speedstep["
								+ String.valueOf(progressbarvalue) + "])");	
						}
						else{
							if(oktosend==true){
								oktosend=false;
			    				cranVitesse.setProgress(progressbarvalue);
								networktask.SendDataToNetwork("release(" + selectedlocoid + ", view)");
								fromvolume=true;
								int newSpeedvalue = speedStepFromSpeedValue(progressbarvalue,speedmaxi);
								networktask.SendDataToNetwork("set(" + selectedlocoid + ", speedstep["
										+ String.valueOf(newSpeedvalue) + "])");	
							}
						}
						// At 0 the gate re-opens so a stop can always be sent.
						if(progressbarvalue<=0){
							oktosend=true;
						}
	            }
	 
	            return true;
	        case KeyEvent.KEYCODE_BUTTON_2:
	        	
	        	
	            if (action == KeyEvent.ACTION_DOWN && isconnected==true) {
	    			if(speedmaxi==0){
						progressbarvalue++;
						if(progressbarvalue>speedstep){
							progressbarvalue=speedstep;
						}
		    			cranVitesse.setProgress(progressbarvalue);
						networktask.SendDataToNetwork("set(" + selectedlocoid + ", speedstep["
								+ String.valueOf(progressbarvalue) + "])");	
	    		}
					else{
						progressbarvalue=progressbarvalue+3;
						if(progressbarvalue>speedmaxi){
							progressbarvalue=speedmaxi;
						}
						if(oktosend==true){
							oktosend=false;
		    				cranVitesse.setProgress(progressbarvalue);
							networktask.SendDataToNetwork("release(" + selectedlocoid + ", view)");
							fromvolume=true;
							int newSpeedvalue = speedStepFromSpeedValue(progressbarvalue,speedmaxi);
							networktask.SendDataToNetwork("set(" + selectedlocoid + ", speedstep["
									+ String.valueOf(newSpeedvalue) + "])");	
						}

					}
					
	    			cranVitesse.setProgress(progressbarvalue);
					if(speedmaxi==0){
						if(progressbarvalue>=speedstep){
							oktosend=true;
						}
					}
					else{
						if(progressbarvalue>=speedmaxi){
							oktosend=true;
						}
					}
	
	            }
	             return true;//swallow
	        	
	        	
	        case KeyEvent.KEYCODE_BUTTON_3:
	        	
	        	  if (action == KeyEvent.ACTION_DOWN && isconnected==true) {
							progressbarvalue--;
						
						if(progressbarvalue<0){
							progressbarvalue=0;
						}
						if(speedmaxi==0){
		    			cranVitesse.setProgress(progressbarvalue);
						networktask.SendDataToNetwork("set(" + selectedlocoid + ", speedstep["
								+ String.valueOf(progressbarvalue) + "])");	
						}
						else{
							if(oktosend==true){
								oktosend=false;
			    				cranVitesse.setProgress(progressbarvalue);
								networktask.SendDataToNetwork("release(" + selectedlocoid + ", view)");
								fromvolume=true;
								int newSpeedvalue = speedStepFromSpeedValue(progressbarvalue,speedmaxi);
								networktask.SendDataToNetwork("set(" + selectedlocoid + ", speedstep["
										+ String.valueOf(newSpeedvalue) + "])");	
							}
						}
						if(progressbarvalue<=0){
							oktosend=true;
						}
	            }
	        	
	            return true;
	        case KeyEvent.KEYCODE_BUTTON_16:
	            return true;//swallow
	        default:
	        	
	            return super.dispatchKeyEvent(event);
	    }

	}

	/**
	 * Rebuilds the spinner adapter from splistlocos. When disconnected, all loco lists are emptied
	 * first and a single placeholder is shown. Sorting is safe because onItemSelected matches
	 * locos by name and address text, not by position.
	 */
	private void updateListlocos() {
		if(!isconnected){
		splistlocos.clear();
		if (splistlocosesunumber.size() >= 1) {
			splistlocosesunumber.clear();
			numberoffunctions=0;
		}
		if (splistlocosname.size() >= 1) {
			splistlocosname.clear();
		}
			splistlocos.add(getResources().getString(R.string.label4_activity_main));
		}

		Collections.sort(splistlocos, String.CASE_INSENSITIVE_ORDER);
		
		// Items are drawn centred in white at size 30; the drop-down uses spinner_center_item.
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, splistlocos) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
		          View view = super.getView(position, convertView, parent);

		          TextView tv = (TextView) view;
		          tv.setGravity(Gravity.CENTER);
		          tv.setTextColor(Color.parseColor("#FFFFFF"));
		          tv.setTextSize(30);
		          return view;
		     }
		};
		
		adapter.setDropDownViewResource(R.layout.spinner_center_item);
		
			sploco.setAdapter(adapter);
	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Shows the screen chosen by defaultscreen, which is 1 at creation.
		if(defaultscreen==1){
			findViewById(R.id.screen3).setVisibility(View.GONE);
			findViewById(R.id.screen2).setVisibility(View.GONE);
			findViewById(R.id.screen1).setVisibility(View.VISIBLE);
		}
		else
		{
		if(defaultscreen==2){
			findViewById(R.id.screen3).setVisibility(View.GONE);
			findViewById(R.id.screen2).setVisibility(View.VISIBLE);
			findViewById(R.id.screen1).setVisibility(View.GONE);
		}
		else
		{
			if(defaultscreen==3){
				findViewById(R.id.screen3).setVisibility(View.VISIBLE);
				findViewById(R.id.screen2).setVisibility(View.GONE);
				findViewById(R.id.screen1).setVisibility(View.GONE);
				
			}
		}
		}


		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The gauge starts at 28 divisions until the protocol or speedindicator reply resizes it.
		// Touching the gauge moves the seek bar, but not when disconnected or when the gauge
		// reports "-1".
		if (display == 1) {
			gauge = (GaugeView) findViewById(R.id.gauge_view2);
			gauge.setTargetValue(0);
			gauge.setDivisions(4, 5);
			gauge.setRangeMax(28);
            gauge.setOnTouchEventListener(new GaugeView.OnTouchEventListener() {   
            @Override
			public void onValueReceived(String cvvalue) {
				if(isconnected==false){
				return;
				}
				if(cvvalue.equals("-1")){
				return;
				}
				cranVitesse.setProgress(Integer.valueOf(cvvalue));
			}
					  });
		}
		
		tvSpeedTriangle = (TextView) findViewById(R.id.speedtriangle);
		tvSpeedUnitTriangle= (TextView) findViewById(R.id.speedunittriangle);
		triangleSeekBar = (TriangleSeekBar)findViewById(R.id.triangleSeekBar);
		triangleSeekBar.setMaxProgress(28);
		// The triangle bar forces oktosend true before each change so every move can send. In
		// speed mode it sends only the converted step, without the release(id, view) the keys send
		// first.
		triangleSeekBar.setOnSeekBarChangeListener(new TriangleSeekBar.OnTriangleSeekBarChangeListener() {
		@Override
		public void onTriangleProgressChanged(int value) {
            if(isconnected==true){
            	if(oktosend==false){
            		oktosend=true;
            	}
				tvSpeedTriangle.setText(String.valueOf(value));
				progressbarvalue=value;
				if(speedmaxi==0){
                if(progressbarvalue>speedstep){
                	progressbarvalue=speedstep;
                }
				cranVitesse.setProgress(progressbarvalue);
				networktask.SendDataToNetwork("set(" + selectedlocoid + ", speedstep["
						+ String.valueOf(progressbarvalue) + "])");
				tvSpeedTriangle.setText(String.valueOf(progressbarvalue));
				}
				else{
					if(progressbarvalue>speedmaxi){
						progressbarvalue=speedmaxi;
					}
					if(oktosend==true){
						oktosend=false;
	    				cranVitesse.setProgress(progressbarvalue);
	    				int newSpeedvalue = speedStepFromSpeedValue(progressbarvalue,speedmaxi);
						networktask.SendDataToNetwork("set(" + selectedlocoid + ", speedstep["
								+ String.valueOf(newSpeedvalue) + "])");
						tvSpeedTriangle.setText(String.valueOf(progressbarvalue));
					}

				}
				if(speedmaxi==0){
    			if(progressbarvalue>=speedstep){
					oktosend=true;
				}
				}
				else{
					if(progressbarvalue>=speedmaxi){
						oktosend=true;
					}
				}
             }
		}
		});

		
		tvSpeed = (TextView) findViewById(R.id.speed);
		btUp = (ImageButton) findViewById(R.id.btup);
		// Up button, wrapped in Repeat as a touch listener. Each click adds one unit in both
		// modes, caps at the mode's maximum and sends, as the volume key does in step mode.
		Repeat repeatIncrementSpeed =new Repeat(250, 250, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(isconnected==true){
					if(oktosend==false){
						oktosend=true;
					}
					progressbarvalue=progressbarvalue+1;
				if(speedmaxi==0){
					if(progressbarvalue>speedstep){
						progressbarvalue=speedstep;
					}
    			cranVitesse.setProgress(progressbarvalue);
				networktask.SendDataToNetwork("set(" + selectedlocoid + ", speedstep["
						+ String.valueOf(progressbarvalue) + "])");
				}
				else{
					if(progressbarvalue>speedmaxi){
						progressbarvalue=speedmaxi;
					}
					if(oktosend==true){
						oktosend=false;
	    				cranVitesse.setProgress(progressbarvalue);
						networktask.SendDataToNetwork("release(" + selectedlocoid + ", view)");
						fromvolume=true;
						int newSpeedvalue = speedStepFromSpeedValue(progressbarvalue,speedmaxi);
						networktask.SendDataToNetwork("set(" + selectedlocoid + ", speedstep["
								+ String.valueOf(newSpeedvalue) + "])");
					}

				}
				tvSpeed.setText(String.valueOf(progressbarvalue));
				if(speedmaxi==0){
    			if(progressbarvalue>=speedstep){
					oktosend=true;
				}
				}
				else{
					if(progressbarvalue>=speedmaxi){
						oktosend=true;
					}
				}
			}
			}
		});
		
		btUp.setOnTouchListener(repeatIncrementSpeed);
		
		btDown = (ImageButton) findViewById(R.id.btdown);
		// Down button: one unit lower, floor 0. It updates only the tvSpeed text, not the seek
		// bar.
		Repeat repeatDecrementSpeed =new Repeat(250, 250, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (vit > 0) {
					vit--;
				}
				tvSpeed.setText(String.valueOf(vit));
				if(isconnected==true){
					if(oktosend==false){
						oktosend=true;
					}
					progressbarvalue--;
					if(progressbarvalue<0){
						progressbarvalue=0;
					}
					if(speedmaxi==0){
					tvSpeed.setText(String.valueOf(progressbarvalue));
					networktask.SendDataToNetwork("set(" + selectedlocoid + ", speedstep["
							+ String.valueOf(progressbarvalue) + "])");
					}
					else{
						if(oktosend==true){
							oktosend=false;
							tvSpeed.setText(String.valueOf(progressbarvalue));
							networktask.SendDataToNetwork("release(" + selectedlocoid + ", view)");
							fromvolume=true;
							int newSpeedvalue = speedStepFromSpeedValue(progressbarvalue,speedmaxi);
							networktask.SendDataToNetwork("set(" + selectedlocoid + ", speedstep["
									+ String.valueOf(newSpeedvalue) + "])");
						}
					}
					if(progressbarvalue<=0){
						oktosend=true;
					}
				}
			}
		});
		btDown.setOnTouchListener(repeatDecrementSpeed);
		
		sploco = (Spinner) findViewById(R.id.sploco);
		sploco.setOnItemSelectedListener(this);

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				// btLoc cycles the three screens. Going back to screen 1 parses tvSpeed into the
				// seek bar, so tvSpeed must hold a plain integer.
				case R.id.btLoc:
					defaultscreen++;
					if(defaultscreen==2){
						findViewById(R.id.screen1).setVisibility(View.GONE);
						findViewById(R.id.screen2).setVisibility(View.VISIBLE);
						findViewById(R.id.frame_cran_vitesse).setVisibility(View.GONE);
						tvSpeed.setText(String.valueOf(cranVitesse.getProgress()));
						if(speedmode==1){
							if(usemph==true){
								tvSpeedUnit.setText("Mph");
							}
							tvSpeedUnit.setVisibility(View.VISIBLE);
						}
						else
						{
							tvSpeedUnit.setVisibility(View.GONE);
						}
						
						findViewById(R.id.frame_cran_vitesse).setVisibility(View.GONE);
						
					}
					else{
					if(defaultscreen==1){
						findViewById(R.id.screen1).setVisibility(View.VISIBLE);
						findViewById(R.id.screen2).setVisibility(View.GONE);
						findViewById(R.id.frame_cran_vitesse).setVisibility(View.VISIBLE);
						cranVitesse.setProgress(Integer.parseInt(String.valueOf(tvSpeed.getText())));
						findViewById(R.id.screen3).setVisibility(View.GONE);
					}
					else{
						if(defaultscreen==3){
							// Storing 0 makes the next press reach 1. The triangle bar is enabled
							// only while connected.
							defaultscreen=0;
							if(isconnected==true){
								triangleSeekBar.enable=true;
							}
							else{
								triangleSeekBar.enable=false;
							}
							findViewById(R.id.screen3).setVisibility(View.VISIBLE);
							findViewById(R.id.screen1).setVisibility(View.GONE);
							findViewById(R.id.screen2).setVisibility(View.GONE);
							findViewById(R.id.frame_cran_vitesse).setVisibility(View.GONE);
							// The triangle bar's maximum follows the current mode: speedstep for
							// steps, speedmaxi for speed values.
							if(speedmaxi==0 && triangleSeekBar.getMaxProgress()!=speedstep){
								triangleSeekBar.setMaxProgress(speedstep);
							}
							if(speedmaxi!=0 && triangleSeekBar.getMaxProgress()!=speedmaxi){
								triangleSeekBar.setMaxProgress(speedmaxi);
							}
							triangleSeekBar.getProgress();
							tvSpeedTriangle.setText(tvSpeed.getText());
							if(speedmode==1){
								triangleSeekBar.setProgress(progressbarvalue);
								if(usemph==true){
									tvSpeedUnitTriangle.setText("Mph");
								}
								tvSpeedUnitTriangle.setVisibility(View.VISIBLE);
							}
							else
							{
								triangleSeekBar.setProgress(cranVitesse.getProgress());
								tvSpeedUnitTriangle.setVisibility(View.INVISIBLE);
							}
							// In step mode, progressbarvalue is raised to the displayed speed when
							// it lags behind, so the triangle starts where the text shows.
							int speedvalue = Integer.valueOf(String.valueOf(tvSpeed.getText()));
							if(speedmode==1){
								tvSpeedTriangle.setText(String.valueOf(progressbarvalue));
							}
							else
							{
								if(progressbarvalue<speedvalue){
									progressbarvalue=speedvalue;
									tvSpeedTriangle.setText(String.valueOf(progressbarvalue));
								}
								triangleSeekBar.setProgress(progressbarvalue);
							}
						}
					}
				}
					break;
				case R.id.btFunc:
					
					if(isconnected==true){
					// Function settings need a chosen loco. The timer is stopped while the child
					// screen runs and restarted in onActivityResult for request code 3.
					if (selectedlocoid=="-1") {
						ShowErrorMessage(getResources().getString(R.string.label1_activity_main), "WARNING");
						break;
					}
					btConnectUsed=false;
					stopTimertask(view);
					oktosendfunctions= true;
					Intent function_activity = new Intent(MainActivity.this,FunctionsActivity.class);
					startActivityForResult(function_activity, 3);
					}
					else
					{
					ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					
					
					break;
				case R.id.btAc1:
					
					if(isconnected==true){
					btConnectUsed=false;
					stopTimertask(view);
					oktosendfunctions= true;
					Intent accessoires_activity = new Intent(MainActivity.this,AccessoryActivity.class);
					startActivityForResult(accessoires_activity, 3);
					}
					else
					{
					ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				case R.id.btAc2:
					if(isconnected==true){
					btConnectUsed=false;
					stopTimertask(view);
					oktosendfunctions= true;
					Intent accessoiresroute_activity = new Intent(MainActivity.this,RouteExecuteActivity.class);
					startActivityForResult(accessoiresroute_activity, 3);
					}
					else
					{
					ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
					}
					break;
				// Toggles the connection. Disconnecting cancels the task, stops polling, clears
				// button tints, zeroes the bar and resets the list to its placeholder. Connecting
				// starts a fresh task and, 100 ms later, asks for view and status. The status
				// reply in decodeCommand then requests the loco list.
				case R.id.btConnect:
					btConnectUsed=true;	
					if (isconnected==true) {
						networktask.cancel(true);
						stopTimertask(view);
						isconnected = false;
						cranVitesse.setEnabled(false);
						changeButtonColor(R.id.btStopRun, true);
						changeButtonColor(R.id.btDirection, true);
						changeButtonColor(R.id.btF0, true);
						changeButtonColor(R.id.btF1, true);
						changeButtonColor(R.id.btF2, true);
						changeButtonColor(R.id.btF3, true);
						changeButtonColor(R.id.btF4, true);
						changeButtonColor(R.id.btF5, true);
						changeButtonColor(R.id.btF6, true);
						changeButtonColor(R.id.btF7, true);
						cranVitesse.setProgress(0);
						updateListlocos();
						if(runsOnMc2==true){
							MobileControl2.setLedState(1, false);
							MobileControl2.setLedState(2, false);
						}
					} else {
						networktask = new NetworkTask(activity);
						networktask.execute();
						if(selectionlocomotive == true){
							cranVitesse.setEnabled(true);
						}
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								networktask.SendDataToNetwork("request(1,view)");
								networktask.SendDataToNetwork("get(1,status,applicationversion,railcom)");
							}
						}, 100);
						
						if (timer == null) {
							startTimer();
						}
					}
					break;
				case R.id.btDirection:
					if (isconnected==true) {
					    // The label shows the current direction, with "<==" paired to dir[1] and
					    // "==>" to dir[0], matching how decodeCommand labels dir replies.
					    if (btDirection.getText().equals("==>")) {
						btDirection.setText("<==");
						changeButtonDirectionColor(R.id.btDirection,false);
						networktask.SendDataToNetwork("set(" + selectedlocoid+ ", dir[1])");
					    } else {
						    if (btDirection.getText().equals("<==")) {
							btDirection.setText("==>");
							changeButtonDirectionColor(R.id.btDirection,false);
							networktask.SendDataToNetwork("set(" + selectedlocoid+ ", dir[0])");
						}
					  }
					}
					else{
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");	
					}
					break;
				case R.id.btStopRun:
					// The label names the current power state: from "Stop" the button sends go and
					// shows "Go", from "Go" it sends stop and shows "Stop". Both first request
					// view of object 1 so its events arrive.
					if (isconnected==true) {
						String runStopAction = btStopRun.getText().toString();
						if (runStopAction.startsWith("Stop")) {
							changeButtonPowerColor(R.id.btStopRun, true);
							if(runsOnMc2==true){
								MobileControl2.setLedState(1, false);
								MobileControl2.setLedState(2, true);
							}
							networktask.SendDataToNetwork("request(1,view)");
							networktask.SendDataToNetwork("set(1,go)");
							btStopRun.setText("Go");
						} else {
							if (runStopAction.startsWith("Go")) {
								changeButtonPowerColor(R.id.btStopRun, false);
								if(runsOnMc2==true){
									MobileControl2.setLedState(1, true);
									MobileControl2.setLedState(2, false);
								}
								networktask.SendDataToNetwork("request(1,view)");
								networktask.SendDataToNetwork("set(1,stop)");
								btStopRun.setText("Stop");
							}
						}
					}
					else{
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");	
					}
					break;
				case R.id.btF0:
					if (isconnected==true){
					// Clicks toggle only latching functions, those where findMomentFunction gives
					// 0. Momentary ones are driven by the touch listener below. Example: slot 2
					// mapped to function 5 in state 0 sends func[5,1] and stores 1.
					if(findMomentFunction(functionNumbers[0])==0){
					if(functionStates[0]==1){functionStates[0]=0;}else{functionStates[0]=1;}
					networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[0])+","+String.valueOf(functionStates[0])+"])");
					}
					}
					break;
				case R.id.btF1:
					if (isconnected==true){
					if(findMomentFunction(functionNumbers[1])==0){
					if(functionStates[1]==1){functionStates[1]=0;}else{functionStates[1]=1;}
					networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[1])+","+String.valueOf(functionStates[1])+"])");
					}
					}
					else{
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");	
					}
					break;
				case R.id.btF2:
					if (isconnected==true){
					if(findMomentFunction(functionNumbers[2])==0){
					if(functionStates[2]==1){functionStates[2]=0;}else{functionStates[2]=1;}
					networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[2])+","+String.valueOf(functionStates[2])+"])");
					}
					}
					else{
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");	
					}
					break;
				case R.id.btF3:
					if (isconnected==true){
					if(findMomentFunction(functionNumbers[3])==0){
					if(functionStates[3]==1){functionStates[3]=0;}else{functionStates[3]=1;}
					networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[3])+","+String.valueOf(functionStates[3])+"])");
					}
				}
					else{
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");	
					}
					break;
				case R.id.btF4:
					if (isconnected==true){
					if(findMomentFunction(functionNumbers[4])==0){
					if(functionStates[4]==1){functionStates[4]=0;}else{functionStates[4]=1;}
					networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[4])+","+String.valueOf(functionStates[4])+"])");
					}
					}
					else{
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");	
					}
					break;
				case R.id.btF5:
					if (isconnected==true){
					if(findMomentFunction(functionNumbers[5])==0){
					if(functionStates[5]==1){functionStates[5]=0;}else{functionStates[5]=1;}
					networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[5])+","+String.valueOf(functionStates[5])+"])");
					}
					}
					else{
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");	
					}
					break;
				case R.id.btF6:
					if (isconnected==true){
					if(findMomentFunction(functionNumbers[6])==0){
					if(functionStates[6]==1){functionStates[6]=0;}else{functionStates[6]=1;}
					networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[6])+","+String.valueOf(functionStates[6])+"])");
					}
					}
					else{
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");	
					}
					break;
				case R.id.btF7:
					if (isconnected==true){
					if(findMomentFunction(functionNumbers[7])==0){
					if(functionStates[7]==1){functionStates[7]=0;}else{functionStates[7]=1;}
					networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[7])+","+String.valueOf(functionStates[7])+"])");
					}
					}
					else{
						ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");	
					}
					break;
				}
			}
		};
		
		// Drives momentary functions. ACTION_DOWN schedules mAction after 100 ms; mAction sends
		// func[n,1] and reposts itself every 100 ms while the finger stays down. ACTION_UP or
		// ACTION_CANCEL cancels it and sends func[n,0]. A second DOWN while mHandler is set is
		// ignored.
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			// Non-null while a press is in progress.
			private Handler mHandler;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (mHandler != null) return true;
					mHandler = new Handler();
					mHandler.postDelayed(mAction, 100);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					if (mHandler == null) return true;
					mHandler.removeCallbacks(mAction);
					// momentvalue is looked up for the slot recorded by this press's ACTION_DOWN,
					// so only a momentary function gets the closing func[n,0].
					int momentvalue=findMomentFunction(functionNumbers[btpressed]);
					if((btpressed==0) && (momentvalue==1)){
						changeButtonColor(R.id.btF0, false);
						networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[0])+","+"0"+"])");
					}
					if((btpressed==1) && (momentvalue==1)){
						changeButtonColor(R.id.btF1, false);
						networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[1])+","+"0"+"])");
					}
					if((btpressed==2) && (momentvalue==1)){
						changeButtonColor(R.id.btF2, false);
						networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[2])+","+"0"+"])");
					}
					if((btpressed==3) && (momentvalue==1)){
						changeButtonColor(R.id.btF3, false);
						networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[3])+","+"0"+"])");
					}
					if((btpressed==4) && (momentvalue==1)){
						changeButtonColor(R.id.btF4, false);
						networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[4])+","+"0"+"])");
					}
					if((btpressed==5) && (momentvalue==1)){
						changeButtonColor(R.id.btF5, false);
						networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[5])+","+"0"+"])");
					}
					if((btpressed==6) && (momentvalue==1)){
						changeButtonColor(R.id.btF6, false);
						networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[6])+","+"0"+"])");
					}
					if((btpressed==7) && (momentvalue==1)){
						changeButtonColor(R.id.btF7, false);
						networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[7])+","+"0"+"])");
					}
					mHandler = null;
					break;
			}
				
				// btpressed is set after the action switch. The runnable fires 100 ms later, so it
				// reads the slot of the current press.
				switch (v.getId()) {
				case R.id.btF0:
					btpressed=0;
					break;
				case R.id.btF1:
					btpressed=1;
					break;
				case R.id.btF2:
					btpressed=2;
					break;
				case R.id.btF3:
					btpressed=3;
					break;
				case R.id.btF4:
					btpressed=4;
					break;
				case R.id.btF5:
					btpressed=5;
					break;
				case R.id.btF6:
					btpressed=6;
					break;
				case R.id.btF7:
					btpressed=7;
					break;
				}
				
	
			// Returning false lets the click listener run too; for momentary functions the click
			// does nothing because findMomentFunction is not 0.
			return false;
		}

		Runnable mAction = new Runnable() {
			@Override
			public void run() {
				int momentvalue=findMomentFunction(functionNumbers[btpressed]);
				if((btpressed==0) && (momentvalue==1)){
					changeButtonColor(R.id.btF0, true);
					networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[0])+","+"1"+"])");
				}
				if((btpressed==1) && (momentvalue==1)){
					changeButtonColor(R.id.btF1, true);
					networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[1])+","+"1"+"])");
				}
				if((btpressed==2) && (momentvalue==1)){
					changeButtonColor(R.id.btF2, true);
					networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[2])+","+"1"+"])");
				}
				if((btpressed==3) && (momentvalue==1)){
					changeButtonColor(R.id.btF3, true);
					networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[3])+","+"1"+"])");
				}
				if((btpressed==4) && (momentvalue==1)){
					changeButtonColor(R.id.btF4, true);
					networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[4])+","+"1"+"])");
				}
				if((btpressed==5) && (momentvalue==1)){
					changeButtonColor(R.id.btF5, true);
					networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[5])+","+"1"+"])");
				}
				if((btpressed==6) && (momentvalue==1)){
					changeButtonColor(R.id.btF6, true);
					networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[6])+","+"1"+"])");
				}
				if((btpressed==7) && (momentvalue==1)){
					changeButtonColor(R.id.btF7, true);
					networktask.SendDataToNetwork("set(" + selectedlocoid + ", func["+String.valueOf(functionNumbers[7])+","+"1"+"])");
				}
				// Re-posting keeps func[n,1] going out every 100 ms for as long as the button is
				// held.
				mHandler.postDelayed(this, 100);
			}
		};
		};

		btLoc = (ImageButton) findViewById(R.id.btLoc);
		btLoc.setOnClickListener(onClickListener);

		btAcc = (ImageButton) findViewById(R.id.btAc1);
		btAcc.setOnClickListener(onClickListener);
		
		btItineraire = (ImageButton) findViewById(R.id.btAc2);
		btItineraire.setOnClickListener(onClickListener);

		btFunctions = (ImageButton) findViewById(R.id.btFunc);
		btFunctions.setOnClickListener(onClickListener);

		imagelocoView = (ImageView) findViewById(R.id.imgloco);
        imagelocoView.setVisibility(View.INVISIBLE);
        imagelocoView.setClickable(true);
        // Tapping the loco image offers to delete the cached copy and fetch it again.
        imagelocoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if (view.getId() == R.id.imgloco) {
                	updateLocoImageHandler();
                }
            }
     });
        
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

		btConnect = (ToggleButton) findViewById(R.id.btConnect);
		btConnect.setOnClickListener(onClickListener);

		btDirection = (Button) findViewById(R.id.btDirection);
		btDirection.setOnClickListener(onClickListener);

		btStopRun = (Button) findViewById(R.id.btStopRun);
		btStopRun.setOnClickListener(onClickListener);

		
		cranVitesse = (SeekBar) findViewById(R.id.cran_vitesse);
		cranVitesse.setOnSeekBarChangeListener(this);
		// Disabled until a loco is chosen or a stored selection is read while connected.
		cranVitesse.setEnabled(false);
		

		// Loads the function-slot mapping and the connection settings. A missing file leaves the
		// defaults in place.
		try {
			readData();
			readDataConfig();
		} catch (IOException e) {
			if(debug){
		    e.printStackTrace();
			}
		}
		// Without a configured address, a built-in address and port are used.
		if (ipaddressofserver == null) {
			ipaddressofserver = "192.168.1.2";
			port = 15471;
		}
		
		if(displayimagelocomotive==false){
			imagelocoView.setVisibility(View.GONE);	
		}
		
		
	    // The task's parent is re-pointed here whether the task is new or survived, as
	    // onActivityResult also does on return from child screens.
	    activity = this;
	    if (networktask == null) {
		    networktask = new NetworkTask(this);
		    activityName = "MAIN";
		    NetworkTask.mParentActivity = activity;
		  }else{
			  activityName = "MAIN";
			  NetworkTask.mParentActivity = activity;
		  }
	    
	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    if(debug==true){
	    View rootView = this.getWindow().getDecorView().getRootView();
	    boolean TFisHardwardAcc = rootView.isHardwareAccelerated();
	    if(TFisHardwardAcc==true){
	    Log.i("[RtD Info]","IsAccelerated == > True");
	    }
	    else
	    {
	    	Log.i("[RtD Info]","IsAccelerated == > False");	
	    }
	    }
	    
	    getActionBar().setTitle("RTDrive Ecos");
		
		// The lists must exist before updateListlocos, which clears and fills them.
		splistlocos = new ArrayList<String>();
		splistlocosesunumber = new ArrayList<String>();
		numberoffunctions=0;
		splistlocosname= new ArrayList<String>();
		updateListlocos();
		
		this.runsOnMc2 = MobileControl2.isMobileControl2();
		
	    // On MobileControl2 hardware the throttle and stop key come from headless SDK fragments,
	    // and the on-screen seek bar frame is hidden.
	    if (runsOnMc2) {
	    	mThrottleFragment = ThrottleFragment.newInstance(1);
	    	mThrottleFragment.setOnThrottleListener(mOnThrottleListener);
	    	StopButtonFragment stopButtonFragment = StopButtonFragment.newInstance();
	    	stopButtonFragment.setOnStopButtonListener(mOnStopButtonListener);
	    	getSupportFragmentManager()
	    		.beginTransaction()
	    		.add(mThrottleFragment, "mc2:throttle")
	    		.add(stopButtonFragment, "mc2:stopKey")
	    		.commit();
	    	findViewById(R.id.frame_cran_vitesse).setVisibility(View.GONE);
	    }  
	    
	    tvSpeedUnit = (TextView) findViewById(R.id.speedunit);
		
		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;	
		// Screens up to 1920 px tall get 40/10 dip speed text, taller ones 75/15.
		if(height<=1920){
			tvSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP,40);
			tvSpeedUnit.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
			tvSpeedTriangle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,40);
			tvSpeedUnitTriangle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
		}
		else{
			tvSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP,75);
			tvSpeedUnit.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
			tvSpeedTriangle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,75);
			tvSpeedUnitTriangle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);	
			}

	}
	
	
	/**
	 * Scales a hardware position onto a range with integer division: position × max / scale, for
	 * example 128 × 28 / 255 = 14. It returns 0 when scale is 0 or negative.
	 */
	private int findMobileControl2SpeedValue(int newProgress, int speedmaxi2, int maxvalueofprogress) {
		int newSpeed;
		if(maxvalueofprogress>0){
		newSpeed = newProgress * speedmaxi2 / maxvalueofprogress;
		}
		else{
		newSpeed = 0;	
		}
		return newSpeed;
	}
	/**
	 * Inverse of the above: value × scale / max, for example 100 × 255 / 200 = 127. It returns 0
	 * when max is 0 or negative.
	 */
	private int findMobileControl2PositionValue(int newProgress, int speedmaxi2, int maxvalueofprogress) {
		int newSpeed;
		if(speedmaxi2>0){
		newSpeed = newProgress * maxvalueofprogress / speedmaxi2;
		}
		else{
		newSpeed = 0;	
		}
		return newSpeed;
	}


	/**
	 * Confirm dialog for refreshing the loco image. OK deletes the cached row for the current
	 * address and internal number, if any, and fetches the image again through getImages.
	 */
	public void updateLocoImageHandler() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.customdialog1);
        TextView text = (TextView) dialog.findViewById(R.id.text_dialog1);
        text.setText(R.string.main_activity_updateimagedialog);
        ImageView image = (ImageView) dialog.findViewById(R.id.a);
        Button button = (Button) dialog.findViewById(R.id.btn_dialog_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	imagelocoView.setVisibility(View.INVISIBLE);
            	SQLiteDatabaseHandler db = new SQLiteDatabaseHandler(getApplicationContext());
            	LocomotiveExt locosExt = new LocomotiveExt();
            	locosExt = db.showOneInternalLocExt(ecosinternalnumberforimage,locoaddressforimage);
        	 	if(locosExt.getInternalNumber()!=0){
        	 		db.deleteLocomotiveExt(locosExt);
        	 	}
         	db.close();
            	getImages(imageloconumber,imagelocotype);
            	dialog.dismiss();
            }
        });
        Button buttonCancel = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
	}

	private void changeImage(ImageView imageview1, int icone) {
		final String iconename;
		if(debug){
			Log.i("[RTD Info]","Icone name ==> l"+String.valueOf(icone));
		}
    	if(icone==-1){
    		iconename="eteint";
    	}
    	else{
    	iconename = "l"+String.valueOf(icone);
    	}
	    int id = getResources().getIdentifier(iconename, "drawable",getPackageName());
	}
	
	/**
	 * Posts the same text to both speed labels on the UI thread, so it can be called from any
	 * thread.
	 */
	private void changeDisplay(final String numbertodisplay) {
		 runOnUiThread(new Runnable() {
			@Override
			public void run() {
                try {
    					tvSpeed.setText(numbertodisplay);
    					tvSpeedTriangle.setText(numbertodisplay);
                	
                }
                catch (Exception e) {
                    Log.i("---","Exception in thread");
                }
            }
        });
	}
	
	/**
	 * Maps a 0..127 value onto 28 steps: value × 28 / 128, for example 64 gives 14.
	 */
	private int findDcc28Step(int newGaugeValue) {
		int newSpeedValue;
		newSpeedValue = newGaugeValue * 28 / 128;
		return newSpeedValue;
	}

	/**
	 * Integer division happens before the rounding, so the result is truncated: 199 × 28 / 200 =
	 * 5572 / 200 = 27. A maxspeed of 0 throws ArithmeticException.
	 */
	private int findStepValue(int newGaugeValue, int maxspeed, int speedstep2) {
		return (int) Math.round((double) ((newGaugeValue * speedstep2 / maxspeed)));
	}
	/**
	 * Speed value as a 0..127 fraction of maxspeed, truncated: 100 × 127 / 200 = 63.
	 */
	private int findSpeedValue(int newGaugeValue, int maxspeed) {
		return (int) Math.round((double) ((newGaugeValue * 127 / maxspeed)));
	}
	
	/**
	 * Step back to a speed value using the speedstep field: step 14 with max 200 and 28 steps
	 * gives 14 × 200 / 28 = 100. A speedstep of 0 throws.
	 */
	private int speedValueFromSpeedStep(int newGaugeValue, int maxspeed) {
		if(debug){
			Log.i("[RTD Info]","speedstep ==> "+String.valueOf(speedstep));
			}
		
		if(debug){
			Log.i("[RTD Info]","curseur ==> "+String.valueOf(newGaugeValue));
			}
		
		if(debug){
			Log.i("[RTD Info]","max ==> "+String.valueOf(maxspeed));
			}
		return (int) Math.round((double) ((newGaugeValue * maxspeed / speedstep)));
	}
	/**
	 * Speed value to step using the speedstep field: 102 × 28 / 200 = 14 after truncation. A
	 * maxspeed of 0 throws, so callers use it only when speedmaxi is nonzero.
	 */
	private int speedStepFromSpeedValue(int newGaugeValue, int maxspeed) {
		if(debug){
		Log.i("[RTD Info]","speedstep ==> "+String.valueOf(speedstep));
		}
		
		if(debug){
		Log.i("[RTD Info]","curseur ==> "+String.valueOf(newGaugeValue));
		}
		
		if(debug){
		Log.i("[RTD Info]","max ==> "+String.valueOf(maxspeed));
		}
		return (int) Math.round((double) ((newGaugeValue * speedstep / maxspeed)));
	}
	/**
	 * Scales a 0..127 speed onto maxspeed and rounds up: 64 × 200 / 128 = 100, while 63 gives
	 * 98.4375, raised to 99.
	 */
	private int findGaugeValue(int newSpeedValue, int maxspeed) {
		int newGaugeValue;
		newGaugeValue = (int) Math.ceil((newSpeedValue * maxspeed) / 128.0);
		return newGaugeValue;
	}


	@Override
	public void onDestroy() {
		// Stops the polling timer so its task no longer fires after the activity is gone.
		stopTimertask(null);
		super.onDestroy();
	}
	@Override
	public void onBackPressed(){
        backButtonHandler();
    }
    
	/**
	 * Exit confirmation. OK cancels the network task, stops the timer, turns both hardware LEDs
	 * off, finishes the activity and ends the process.
	 */
	public void backButtonHandler() {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.customdialog1);
            TextView text = (TextView) dialog.findViewById(R.id.text_dialog1);
            text.setText(R.string.message_exit);
            ImageView image = (ImageView) dialog.findViewById(R.id.a);
            Button button = (Button) dialog.findViewById(R.id.btn_dialog_ok);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    networktask.cancel(true);
                	final View rootView = getWindow().getDecorView().getRootView();
    	        	stopTimertask(rootView);
    	        	if(runsOnMc2==true){
    	        		MobileControl2.setLedState(1, false);
    	        		MobileControl2.setLedState(2, false);
    	        	}
   	    	    	finish();	
   	    	    	android.os.Process.killProcess(android.os.Process.myPid());
   	    	    	System.exit(0);
                }
            });
            Button buttonCancel = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
	}
	


	/**
	 * reset false applies the direction tint with SRC_ATOP; reset true invalidates the background
	 * and clears the tint.
	 */
	protected void changeButtonDirectionColor(int button, boolean reset) {
		Drawable btIcon = findViewById(button).getBackground();
		if (!reset) {
			btIcon.setColorFilter(new PorterDuffColorFilter(
					Color.parseColor("#FFFFFF00"), PorterDuff.Mode.SRC_ATOP));
		} else {
					findViewById(button).invalidateDrawable(btIcon);
		btIcon.clearColorFilter();

		}
	}

	/**
	 * Both branches tint: reset true gives the colour shown with "Go", false the one shown with
	 * "Stop".
	 */
	protected void changeButtonPowerColor(int button, boolean reset) {
		Drawable btIcon = findViewById(button).getBackground();
		if (reset) {
			btIcon.setColorFilter(new PorterDuffColorFilter(
					Color.parseColor("#FF00FF00"), PorterDuff.Mode.SRC_ATOP));
		} else {
			btIcon.setColorFilter(new PorterDuffColorFilter(
					Color.parseColor("#FFFF0000"), PorterDuff.Mode.SRC_ATOP));
		}
	}

	/**
	 * reset false tints the button to mark an active function; reset true clears the tint.
	 */
	protected void changeButtonColor(int button, boolean reset) {
		Drawable btIcon = findViewById(button).getBackground();
		if (!reset) {
			btIcon.setColorFilter(new PorterDuffColorFilter(
					Color.parseColor("#8DFEFB"), PorterDuff.Mode.SRC_ATOP));
		} else {
			findViewById(button).invalidateDrawable(btIcon);
		    btIcon.clearColorFilter();
		}
	}

	/**
	 * Picks the icon drawable by name: "i<n>_2" from version 4.2.10, "i<n>_1" from 4.2.6, and
	 * plain "i<n>" below that; icon 0 is always "i00". The newer test comes first so it wins. A
	 * name with no drawable (getIdentifier returns 0) falls back to i00 on newer versions and i60
	 * on older ones. key must be 0..7, otherwise functionbutton stays null.
	 */
	protected void changeImageButton(int imagebt, int key) {
		String imageUri;
		String newimage;
		if(checkVersion("4.2.10")){
			imageUri = "@drawable/i" + String.valueOf(imagebt)+"_2";		 
		}else if(checkVersion("4.2.6")){
			imageUri = "@drawable/i" + String.valueOf(imagebt)+"_1";
		}else{
		imageUri = "@drawable/i" + String.valueOf(imagebt);
		}
		if(imagebt==0){
			imageUri="@drawable/i00";
		}
		Resources res = getResources();
		int imageidreceive = res.getIdentifier(imageUri, "drawable", getPackageName());
		if(imageidreceive==0){
			if(checkVersion("4.2.10")){
				newimage = "@drawable/i00";
			}else if(checkVersion("4.2.6")){
				newimage = "@drawable/i00";
			}
			else
			{
			newimage = "@drawable/i60";
			}
			imageidreceive = res.getIdentifier(newimage, "drawable", getPackageName());
		}
		Drawable drawableid = getResources().getDrawable(imageidreceive);
		
		ImageButton functionbutton = null;
		if(key==0){functionbutton = (ImageButton) findViewById(R.id.btF0);}	
		if(key==1){functionbutton = (ImageButton) findViewById(R.id.btF1);}
		if(key==2){functionbutton = (ImageButton) findViewById(R.id.btF2);}
		if(key==3){functionbutton = (ImageButton) findViewById(R.id.btF3);}
		if(key==4){functionbutton = (ImageButton) findViewById(R.id.btF4);}
		if(key==5){functionbutton = (ImageButton) findViewById(R.id.btF5);}
		if(key==6){functionbutton = (ImageButton) findViewById(R.id.btF6);}
		if(key==7){functionbutton = (ImageButton) findViewById(R.id.btF7);}
		functionbutton.setImageDrawable(drawableid);
	}


	/**
	 * Handles a spinner choice while connected. It saves the choice, finds the loco's server id
	 * and image data in the parallel lists, resets the per-loco state and asks for the
	 * speedindicator that starts the setup chain in decodeCommand.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int selected, long arg3) {
		if (arg0.getId() == R.id.sploco) {
		    	if(isconnected==true){
		    	if(displayimagelocomotive==true){
	        		imagelocoView.setVisibility(View.INVISIBLE);
	        	}
	        	else
	        	{
	        		imagelocoView.setVisibility(View.GONE);	
	        	}
			    designationLoc1 = sploco.getSelectedItem().toString();
			    	try {
						// The chosen text is saved so the loco-list reply can select it again
						// after the next connect.
						FileOutputStream fOut =openFileOutput("RtDrive_Loc.cfg",MODE_PRIVATE);
			    	    OutputStreamWriter osw = new OutputStreamWriter(fOut); 
			    	    osw.write(designationLoc1+"\r\n");
			    	    osw.close();
			    	} catch (IOException e) {
			    		if(debug){
			    		e.printStackTrace();
			    		}
			    	}
					
			    // For "BR 01 (3)", identityLoc1 becomes "3" and locoName becomes "BR 01". The -1
			    // removes the space extractLocoName puts before the bracket.
			    identityLoc1 = sploco.getSelectedItem().toString()
						.substring(
								sploco.getSelectedItem().toString()
										.indexOf("(") + 1,
								sploco.getSelectedItem().toString()
										.indexOf(")"));
				designationLoc = designationLoc1;
				String locoName = designationLoc1.substring(0,designationLoc1.indexOf("(") - 1);
				// The previous id is kept so decodeCommand can release it once control of the new
				// loco is granted with force.
				selectedlocoidtorelease=selectedlocoid;
				imageloconumber="0";
				imagelocotype="IMAGE_TYPE_USER";
				for (int i = 0; i < listlocosaddress.size(); i++) {
					String[] words = splistlocosname.get(i).split(";");
					// Locos with address 0 cannot be told apart by address, so they are matched by
					// name against the "id;name" entries.
					if (listlocosaddress.get(i).equals("0") && words[1].equals(locoName)) {
					selectedlocoid = listlocosesunumber.get(i);
					String[] words1 = listlocodesc.get(i).split(",");
			    	// The third and fourth comma-separated fields of the stored "address,desc"
			    	// string are taken as the image type and image number.
			    	imageloconumber = words1[3];
			    	imagelocotype = words1[2];
			    	if(displayimagelocomotive==true){
			    	locoaddressforimage=0;
			    	ecosinternalnumberforimage=Integer.parseInt(selectedlocoid);
			    	int imagesdatabasereturncode=getImagesFromDatabase(0,Integer.parseInt(selectedlocoid));
			    	if(imagesdatabasereturncode==0){
			    	    getImages(imageloconumber,imagelocotype);
			    		}
			    	break;
			    		}
					}
					else
					{
					// Locos with a real address are matched by address, and their image data is
					// found by scanning listlocodesc for that address.
					if (listlocosaddress.get(i).equals(identityLoc1) && !"0".equals(identityLoc1)) {
					selectedlocoid = listlocosesunumber.get(i);
					for (int j = 0; j < listlocodesc.size(); j++) {
				    String[] words1 = listlocodesc.get(j).split(",");
			    	if (words1[0].equals(listlocosaddress.get(i))){
			    		imageloconumber = words1[3];
			    		imagelocotype = words1[2];
			    		
			    		if(displayimagelocomotive==true){
			    		locoaddressforimage=Integer.parseInt(listlocosaddress.get(i));
			    		ecosinternalnumberforimage=Integer.parseInt(selectedlocoid);
			    		int imagesdatabasereturncode=getImagesFromDatabase(Integer.parseInt(listlocosaddress.get(i)),Integer.parseInt(selectedlocoid));
			    	    if(imagesdatabasereturncode==0){
			    	    getImages(imageloconumber,imagelocotype);
			    		}
			    	    break;
			    		}
			    	}
					}
					}
				}
				}
				oktosendfunctions = true;
				selectedloco = 1;
				// Reset so that no speed is sent until the speedindicator, protocol and direction
				// replies have set the mode and range again.
				speedmode=-1;
				blockenginestatus = false;
				endrequeststatus=false;
				// Skipped while the list is being rebuilt, so the selection restored from the file
				// triggers the requests only after rebuilding ends.
				if(initlistlocos==false){
				networktask.SendDataToNetwork("get(" + selectedlocoid + ", speedindicator)");
				cranVitesse.setEnabled(true);
				networktask.SendDataToNetwork("request(" + selectedlocoid+ ", view)");
				}
		    	}
		    	else
		    	{
				ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");	
		    	}
		}
	}

	
	/**
	 * Last progress value, saved with the instance state and captured on pause so the bar can be
	 * restored.
	 */
	private int gaugevalue;

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * Takes the designation and id read by readDataSelLoc; note that the id becomes the address
	 * from the brackets.
	 */
	protected void updateDisplay() {
			designationLoc = designationLoc1;
			selectedlocoid=identityLoc1;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		// Request codes select the return handling in onActivityResult: 2 re-reads the config, 5
		// refetches function icons, and 4 and 6 restart polling.
		if (id == R.id.action_settings) {
			Intent i = new Intent(MainActivity.this, ConfigActivity.class);
			startActivityForResult(i, 2);
			return true;
		}
		if (id == R.id.action_settings1) {
			if(isconnected==true){
			btConnectUsed=false;
			stopTimertask(this.getWindow().getDecorView().getRootView());
			Intent i = new Intent(MainActivity.this, ConfigTouchesActivity.class);
			// The button-configuration screen receives the loco lists, the icon and type lists
			// from the last function reply, the current selection and the function count.
			i.putExtra("ListLocos", splistlocos);
			i.putExtra("ListLocosesunumber", splistlocosesunumber);
			i.putExtra("ListFuncIcones", listiconefonction);
			i.putExtra("ListFuncTypes", listtypefonction);	
			i.putExtra("LocoSelected",sploco.getSelectedItem().toString());
			i.putExtra("numberoffunctions",numberoffunctions);
			startActivityForResult(i, 5);
			}
			else
			{
				ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");	
			}
			return true;
		}
		if (id == R.id.action_settings2) {
			Intent i = new Intent(MainActivity.this, AboutActivity.class);
			startActivity(i);
			return true;
		}
		if (id == R.id.action_settings3) {
			if(isconnected==true){
			btConnectUsed=false;
			stopTimertask(this.getWindow().getDecorView().getRootView());
			
			oktosendfunctions= true;
			
			Intent i = new Intent(MainActivity.this, MenuRouteActivity.class);
			startActivityForResult(i, 4);
			}
			else
			{
				ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");	
			}
			return true;
		}
		if (id == R.id.action_settings4) {
			if(isconnected==true){
				stopTimertask(this.getWindow().getDecorView().getRootView());
				Intent menucv = new Intent(MainActivity.this,MenuCv.class);			
				menucv.putExtra("ListLocos", splistlocos);		
				menucv.putExtra("LocoSelected",sploco.getSelectedItem().toString());
				startActivityForResult(menucv, 6);}
				else
				{
					ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");	
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only the gauge value and the loco slot are kept; onRestoreInstanceState reads them back.
		savedInstanceState.putInt("Gauge", gaugevalue);
		savedInstanceState.putInt("Loco", selectedloco);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.

		selectedloco = savedInstanceState.getInt("Loco");
		gaugevalue = savedInstanceState.getInt("Gauge");

		if (selectedloco == 1) {
			designationLoc = designationLoc1;
		}
		else {
			designationLoc = designationLoc2;
		}
		
		// setProgress here reports fromUser false, so the display updates but nothing is sent.
		cranVitesse.setProgress(gaugevalue);

		try {
			readData();
		} catch (IOException e) {
			if(debug){
		    e.printStackTrace();
			}
		}

	}

	

	@Override
	public void onPause() {
		super.onPause();
		gaugevalue = cranVitesse.getProgress();
	}

	// onResume occurs when the activity comes into the foreground, and each time the activity comes into focus in general. In this state, users can interact with the activity.
	@Override
	public void onResume() {
		// Each return to the foreground restores the bar and re-reads the function-slot mapping,
		// which also refetches icons when connected.
		super.onResume();

		if (selectedloco == 1) {
			designationLoc = designationLoc1;
		}
		else {
			designationLoc = designationLoc2;
		}
		
		cranVitesse.setProgress(gaugevalue);
		try {
			readData();
					} catch (IOException e) {
						if(debug){
						    e.printStackTrace();
							}
		}

	}
	
	/**
	 * Reads RtDrive.cfg line by line: address, port, image flag, usemph and connection timeout. A
	 * line counts as true unless it contains "FALSE". A non-numeric port or timeout throws
	 * NumberFormatException to the caller.
	 */
	private void readDataConfig() throws IOException {
		try {
			String strLine;
			FileInputStream fIn = openFileInput("RtDrive.cfg");
			if (fIn != null) {
				InputStreamReader isr = new InputStreamReader(fIn);
				BufferedReader buffreader = new BufferedReader(isr);
				int numline=1;
				while ((strLine = buffreader.readLine()) != null) {
					switch (numline) {
					case 1: 
						ipaddressofserver=strLine;
						break;
					case 2: 
						port=Integer.parseInt(strLine);
						break;
					case 3: 
						// The third line also sets usemph, and a fourth line then overrides it.
						if(strLine.contains("FALSE")){
							displayimagelocomotive=false;
						}
						else{
							displayimagelocomotive=true;
						}
						if(strLine.contains("FALSE")){
							usemph=false;
						}
						else{
							usemph=true;
						}
						break; 
					case 4: 
						if(strLine.contains("FALSE")){
							usemph=false;
						}
						else{
							usemph=true;
						}
						break;
					case 5:
						timeoutconnection=Integer.parseInt(strLine);
						break;

					default:
						break;	
					}
					// The counter stops at 5, so any lines after the fifth also land in the
					// timeout case and the last one wins.
					if(numline<5){
					numline++;
					}
				}
				fIn.close();
			}
		} catch (FileNotFoundException e) {
			if(debug){
		    e.printStackTrace();
			}
		}

	}
	

	private void ShowErrorMessage(final String message, String title) {
		MessageBox alert = new MessageBox();
		alert.showDialog(MainActivity.this, message, title);

	}
	

	/**
	 * Resets slots 0..7 to functions 0..7, then fills slots from RtDrive_Func.cfg starting at slot
	 * 1, dropping each line's first character: a line "F5" gives 5. The counter stops at 7, so
	 * extra lines all overwrite slot 7.
	 */
	private void readData() throws IOException {
		try {
			String strLine;
			int i=0;
			for (i = 0; i < 8; i++) {
				functionNumbers[i] = i;
			}
			FileInputStream fIn = openFileInput("RtDrive_Func.cfg");
			if (fIn != null) {
				InputStreamReader isr = new InputStreamReader(fIn);
				BufferedReader buffreader = new BufferedReader(isr);
				int numline=1;
				while ((strLine = buffreader.readLine()) != null) {
					strLine=strLine.substring(1);
					functionNumbers[numline] = Integer.parseInt(strLine);
					if(numline<7){
					numline++;
					}
				}
				fIn.close();
				// With a live connection the icons are fetched again so the buttons match the new
				// mapping.
				if(isconnected==true){
					getFunctionsType();
				}
			}
		} catch (FileNotFoundException e) {
			if(debug){
		    e.printStackTrace();
			}
		}

	}


	/**
	 * First space-separated token of a reply line, for example "1000" from "1000 speedstep[14]".
	 */
	private String extractLocoId(String result) {
		String[] words = result.split(" ");
		return words[0];
	}
	/**
	 * Text between the first '[' and the first ']', for example "14" from "1000 speedstep[14]". A
	 * line without brackets throws StringIndexOutOfBoundsException.
	 */
	private String extractValue(String result) {
		return result.substring(result.indexOf("[")+1,result.indexOf("]"));
	}
	/**
	 * Value inside key[...], for example "3" for key "addr" in " addr[3]". A key found at index 0
	 * or not found gives "".
	 */
	String extractValue(String key,String result) {
		String resulttreat="";
		int localisekey=result.indexOf(key + "[");
		if(localisekey>0){
		resulttreat=result.substring(localisekey, result.length());
		resulttreat=resulttreat.substring(resulttreat.indexOf("[")+1,resulttreat.indexOf(']'));
		}
		return resulttreat;
	}
	
	/**
	 * Parses one loco-list line. The id is the first token, the name is the first bracket's
	 * content minus its quotes (+2 and -1 strip them) and the address comes from addr[...]. The
	 * loco is appended to every parallel list, and the result is "name (address)".
	 */
	private String extractLocoName(String result) {
		String firstphase=result.substring(0, result.indexOf("["));
		if(debugmode1){
			Log.i("[RTD Info]","result0="+firstphase);
		}
		String[] words0=firstphase.split(" ");
		
		String result1 = result.substring(result.indexOf("["));
		if(debugmode1){
		Log.i("[RTD Info]","result=" + result1);
		}
		String loconame = result1.substring(result1.indexOf("[") + 2,result1.indexOf("]") - 1);
		String locoaddress = extractValue("addr",result1);
		
		String descresult = extractValue("locodesc",result1);
		listlocodesc.add(locoaddress+","+descresult);
		
		listlocosaddress.add(locoaddress);
		listlocosesunumber.add(words0[0]);
		splistlocosesunumber.add(locoaddress+";"+words0[0]+";"+loconame);
		splistlocosname.add(words0[0]+";"+loconame);


		if(debugmode1){
		Log.i("[RTD Info]","result1=" + loconame);
		}
		if(debugmode1){
		Log.i("[RTD Info]","words0=" + words0[0]);
		}
		return loconame + " (" + locoaddress + ")";
	}


	/**
	 * Loads the slot mapping and icons for the selected loco from the database: first by address,
	 * then by internal id when the address row has address 0. Results marked -1 or -2 fall back to
	 * functions 0..7 with the icons from the last function reply. A non-numeric identityLoc1 shows
	 * a toast and changes nothing.
	 */
	private void associateButtonIcone() {  
		int address=0;
		try{
		 address = Integer.parseInt(identityLoc1);
		}
		catch(Exception ex){
			showToast("Unable to find locomotive address "+identityLoc1+" in database");
		return;	
		}
		SQLiteDatabaseHandler db = new SQLiteDatabaseHandler(getApplicationContext());
		new Fonction();
		Fonction f = db.showOneFonction(address);
		
		if(f.getAddress()==0){
			f = db.showOneInternalFonction(Integer.parseInt(selectedlocoid));
		}
	    db.close();
		if (f.getAddress() != -1 && f.getAddress()!=-2) {
			functionNumbers[0] = f.getNumfunc0();
			iconNumbers[0] = f.getNumicone0();
			functionNumbers[1] = f.getNumfunc1();
			iconNumbers[1] = f.getNumicone1();
			functionNumbers[2] = f.getNumfunc2();
			iconNumbers[2] = f.getNumicone2();
			functionNumbers[3] = f.getNumfunc3();
			iconNumbers[3] = f.getNumicone3();
			functionNumbers[4] = f.getNumfunc4();
			iconNumbers[4] = f.getNumicone4();
			functionNumbers[5] = f.getNumfunc5();
			iconNumbers[5] = f.getNumicone5();
			functionNumbers[6] = f.getNumfunc6();
			iconNumbers[6] = f.getNumicone6();
			functionNumbers[7] = f.getNumfunc7();
			iconNumbers[7] = f.getNumicone7();

		} else {
			functionNumbers[0] = 0;
			functionNumbers[1] = 1;
			functionNumbers[2] = 2;
			functionNumbers[3] = 3;
			functionNumbers[4] = 4;
			functionNumbers[5] = 5;
			functionNumbers[6] = 6;
			functionNumbers[7] = 7;
			for (int i =0;i<8;i++){
			int nbricone=findIconeNumber(functionNumbers[i]);
			iconNumbers[i]=nbricone;
			}
		}
	}

	/**
	 * First slot holding that function number, or -1, so status lines for unmapped functions
	 * change no button.
	 */
	private int findPosition(int idfunction) {
		int i = 0;
		for (i = 0; i < 8; i++) {
			if (functionNumbers[i] == idfunction) {
				return i;
			}
		}
		return -1;
	}

	
	/**
	 * Splits received text into blocks, each ending at an "<END " line. End lines containing "ok"
	 * are kept as they are, and a bare "<END 0" gets " (OK)" appended. A block with any other end
	 * line is passed on without it and is then ignored by decodeCommand's last-line test. The
	 * frame buffer is cleared once all blocks are handled.
	 */
	public void analyseCommand(String chaine) {
		if(debugmode3 && chaine.contains("funcicon"))
		{
		Log.i("[RtD Info4]"," ==> Cmde ==> "+chaine.toString());	
		}
		 if(debug){
	      Log.i("[RtD Info]","First Passage");
	      }		
		int i=0;
		String arraycmde = "";
		List<String> listcmdes= new ArrayList<String>();
		String[] words = chaine.split("\n");
		for(i=0;i<words.length;i++){
			  if(debug){
			  Log.i("[RtD Info]","words ==> "+words[i]+" ==> i= "+String.valueOf(i));
			  }
			if(!words[i].startsWith("<END ")){
				arraycmde=arraycmde+words[i]+"\n";
			}
			else{
				if ((words[i].startsWith("<END "))) {
					if(words[i].toLowerCase().contains("ok")){
				         arraycmde=arraycmde+words[i]+"\n";
					    } 
					else{
					    	   if(words[i].startsWith("<END 0")){
					               arraycmde=arraycmde+words[i]+" (OK)"+"\n"; 
 					        	}
						 }
					if(debug){
					Log.i("[RtD Info]"," ==> i= "+String.valueOf(i)+" ==> Commande ==> "+arraycmde.toString());
					}
				    if(debug){
				    Log.i("[RtD Info]","Lentgh ==> "+String.valueOf(arraycmde.length()));
				    }
				    if(debugmode3 && arraycmde.contains("funcicon")){
				    Log.i("[RtD Info3]"," ==> i= "+String.valueOf(i)+" ==> Commande ==> "+arraycmde.toString());
				    }
				    decodeCommand(arraycmde);
				    arraycmde = "";
					}}}
	    NetworkTask.receiveframe="";		
	}
	
	/**
	 * Applies one function status line such as "1000 func[5, 1]": function 5, state 1 after the
	 * spaces are removed. The mapped slot's button is tinted for state 1 and cleared otherwise,
	 * and latching functions also store the state so the next click toggles from it.
	 */
	private void decodeFunctionStatus(String qstringcmde) {
		qstringcmde = extractValue(qstringcmde);
		String[] tokens = qstringcmde.split(",");
		String qstate = tokens[1].replaceAll("\\s","");
		int idfunction = Integer.valueOf(tokens[0]);
		int state = Integer.valueOf(qstate);
		int position = findPosition(idfunction);
		int momentvalue = findMoment(idfunction);
		switch (position) {
		case 0:
			if (momentvalue == 0) {
				if (state == 1) {
					changeButtonColor(R.id.btF0, false);
					functionStates[0] = 1;
				} else {
					changeButtonColor(R.id.btF0, true);
					functionStates[0] = 0;
				}
			}
			else{
				if (state == 1) {
					changeButtonColor(R.id.btF0, false);
				} else {
					changeButtonColor(R.id.btF0, true);
				}
			}
			break;
		case 1:
			if (momentvalue == 0) {
				if (state == 1) {
					changeButtonColor(R.id.btF1, false);
					functionStates[1] = 1;
				} else {
					changeButtonColor(R.id.btF1, true);
					functionStates[1] = 0;
				}
			}
			else{
				if (state == 1) {
					changeButtonColor(R.id.btF1, false);
				} else {
					changeButtonColor(R.id.btF1, true);
				}
			}
			break;
		case 2:
			if (momentvalue == 0) {
				if (state == 1) {
					changeButtonColor(R.id.btF2, false);
					functionStates[2] = 1;
				} else {
					changeButtonColor(R.id.btF2, true);
					functionStates[2] = 0;
				}
			}
			else{
				if (state == 1) {
					changeButtonColor(R.id.btF2, false);
				} else {
					changeButtonColor(R.id.btF2, true);
				}
			}
			break;
		case 3:
			if (momentvalue == 0) {
				if (state == 1) {
					changeButtonColor(R.id.btF3, false);
					functionStates[3] = 1;
				} else {
					changeButtonColor(R.id.btF3, true);
					functionStates[3] = 0;
				}
			}
			else{
				if (state == 1) {
					changeButtonColor(R.id.btF3, false);
				} else {
					changeButtonColor(R.id.btF3, true);
				}
			}
			break;
		case 4:
			if (momentvalue == 0) {
				if (state == 1) {
					changeButtonColor(R.id.btF4, false);
					functionStates[4] = 1;
				} else {
					changeButtonColor(R.id.btF4, true);
					functionStates[4] = 0;
				}
			}
			else{
				if (state == 1) {
					changeButtonColor(R.id.btF4, false);
				} else {
					changeButtonColor(R.id.btF4, true);
				}
			}
			break;
			
		case 5:
			if (momentvalue == 0) {
				if (state == 1) {
					changeButtonColor(R.id.btF5, false);
					functionStates[5] = 1;
				} else {
					changeButtonColor(R.id.btF5, true);
					functionStates[5] = 0;
				}
			}
			else{
				if (state == 1) {
					changeButtonColor(R.id.btF5, false);
				} else {
					changeButtonColor(R.id.btF5, true);
				}
			}
			break;
		case 6:
			if (momentvalue == 0) {
				if (state == 1) {
					changeButtonColor(R.id.btF6, false);
					functionStates[6] = 1;
				} else {
					changeButtonColor(R.id.btF6, true);
					functionStates[6] = 0;
				}
			}
			else{
				if (state == 1) {
					changeButtonColor(R.id.btF6, false);
				} else {
					changeButtonColor(R.id.btF6, true);
				}
			}
			break;
		case 7:
			if (momentvalue == 0) {
				if (state == 1) {
					changeButtonColor(R.id.btF7, false);
					functionStates[7] = 1;
				} else {
					changeButtonColor(R.id.btF7, true);
					functionStates[7] = 0;
				}
			}
			else{
				if (state == 1) {
					changeButtonColor(R.id.btF7, false);
				} else {
					changeButtonColor(R.id.btF7, true);
				}
			}
			break;
		}

	}
	
	/**
	 * Decodes a funcdesc or funcicon line such as "1000 funcicon[5,23,moment]": function 5, icon
	 * 23, momentary because a token contains "moment". Only lines with three or more tokens can be
	 * momentary. Function numbers above 31 change no field. Each line ends by reloading the slot
	 * mapping and redrawing the icons.
	 */
	private void decodeFunctionDesc(String qstringcmde) {
		qstringcmde = extractValue(qstringcmde);
		String[] tokens = qstringcmde.split(",");
		String qiconeid = tokens[1].replaceAll("\\s","");
		int momentvalue=0;
		int idfunction = Integer.valueOf(tokens[0]);
		int iconeid = Integer.valueOf(qiconeid);
		if(tokens.length>=3){
			momentvalue=0;
		for(int i = 0; i < tokens.length; i++) {
			if(tokens[i].contains("moment")){
			momentvalue=1;
			}

		}
		}
		switch (idfunction) {	
		case 0:
			moment0=momentvalue;
			icon0=iconeid;
			
			listiconefonction.add(iconeid);
			listtypefonction.add(moment0);
			break;
		case 1:
			moment1=momentvalue;
			icon1=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment1);
			break;
		case 2:
			moment2=momentvalue;
			icon2=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment2);
			break;
		case 3:
			moment3=momentvalue;
			icon3=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment3);
			break;
		case 4:
			moment4=momentvalue;
			icon4=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment4);
			break;
		case 5:
			moment5=momentvalue;
			icon5=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment5);
			break;
		case 6:
			moment6=momentvalue;
			icon6=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment6);
			break;
		case 7:
			moment7=momentvalue;
			icon7=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment7);
			break;
		case 8:
			moment8=momentvalue;
			icon8=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment8);
			break;
		case 9:
			moment9=momentvalue;
			icon9=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment9);
			break;
		case 10:
			moment10=momentvalue;
			icon10=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment10);
			break;
		case 11:
			moment11=momentvalue;
			icon11=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment11);
			break;
		case 12:
			moment12=momentvalue;
			icon12=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment12);
			break;
		case 13:
			moment13=momentvalue;
			icon13=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment13);
			break;
		case 14:
			moment14=momentvalue;
			icon14=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment14);
			break;
		case 15:
			moment15=momentvalue;
			icon15=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment15);
			break;
		case 16:
			moment16=momentvalue;
			icon16=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment16);
			break;
		case 17:
			moment17=momentvalue;
			icon17=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment17);
			break;
		case 18:
			moment18=momentvalue;
			icon18=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment18);
			break;
		case 19:
			moment19=momentvalue;
			icon19=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment19);
			break;
		case 20:
			moment20=momentvalue;
			icon20=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment20);
			break;	
		case 21:
			moment21=momentvalue;
			icon21=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment21);
			break;
		case 22:
			moment22=momentvalue;
			icon22=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment22);
			break;
		case 23:
			moment23=momentvalue;
			icon23=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment23);
			break;
		case 24:
			moment24=momentvalue;
			icon24=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment24);
			break;
		case 25:
			moment25=momentvalue;
			icon25=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment25);
			break;
		case 26:
			moment26=momentvalue;
			icon26=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment26);
			break;
		case 27:
			moment27=momentvalue;
			icon27=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment27);
			break;
		case 28:
			moment28=momentvalue;
			icon28=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment28);
			break;	
		case 29:
			moment29=momentvalue;
			icon29=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment29);
			break;
		case 30:
			moment30=momentvalue;
			icon30=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment30);
			break;
		case 31:
			moment31=momentvalue;
			icon31=iconeid;
			listiconefonction.add(iconeid);
			listtypefonction.add(moment31);
			break;			
		}
		associateButtonIcone();
		setFunctionsIcones();
	}
	/**
	 * Like extractValue, but returns "" when there is no '[' or it sits at index 0.
	 */
	String extractValue1(String result) {
		String resulttreat="";
		int localisekey=result.indexOf("[");
		if(localisekey>0){
		resulttreat=result.substring(localisekey, result.length());
		resulttreat=resulttreat.substring(resulttreat.indexOf("[")+1,resulttreat.indexOf(']'));
		}
		return resulttreat;
	}

	/**
	 * Returns true when the server version in the static version field passes a three-part
	 * threshold. A greater major returns at once; with an equal major a greater minor does; with
	 * both equal the patch must be equal or greater. Example: "4.2.10" against "4.2.6" gives 4 not above 4, 2 not
	 * above 2, then 10 >= 6, so true. If either string does not have exactly three dot-separated
	 * parts the result is false. A non-numeric part throws NumberFormatException.
	 */
	public static boolean checkVersion(String versiontocheck){
	    String[] partstocheck = versiontocheck.split("\\."); 
	    String[] versionparts = version.split("\\."); 
	    if(partstocheck.length==3 && versionparts.length==3){
	    	if(Integer.parseInt(versionparts[0])>Integer.parseInt(partstocheck[0])){
	    		return true;
	    	}
	    	else if(Integer.parseInt(versionparts[0])==Integer.parseInt(partstocheck[0]))
	    	{
	    	if(Integer.parseInt(versionparts[1])>Integer.parseInt(partstocheck[1])){
	    		return true;
		    	}
	    	else if(Integer.parseInt(versionparts[1])==Integer.parseInt(partstocheck[1]))
	    	{
	    	if(Integer.parseInt(versionparts[2])>=Integer.parseInt(partstocheck[2])){
		    		return true;
			    	}
	    		}
	    	}
	    }
		return false;
	}
	
	
	/**
	 * Returns 32 only when the version has three parts and is at least 4.2.5. Anything else gives
	 * 29. Example: "4.2.5" and "4.3.0" give 32, "4.2.4" gives 29, "4.2" gives 29.
	 */
	private int findMaxNumberFunctions(String pversion){
		 String[] parts = pversion.split("\\."); 
		 if(parts.length==3){
		 if(Integer.parseInt(parts[0])<4){
			return 29;	
		 }
		 if(Integer.parseInt(parts[0])==4 && Integer.parseInt(parts[1])<2){
			 return 29;	
		 }
		 if(Integer.parseInt(parts[0])==4 && Integer.parseInt(parts[1])==2 && Integer.parseInt(parts[2])<5){
			return 29;	 
		 }
		 return 32;
		 }
		return 29;
	}

	/**
	 * Applies one reply or event block. The block is handled only if its last line starts with
	 * "<END 0". Header tests run one after another rather than as alternatives, so a block can
	 * match more than one, and each sends the follow-up request of the setup chain.
	 */
	private void decodeCommand(String chaine) {
		String keyname = "";
		String qstringcmde;
		watchdog = false;
		String[] words = chaine.split("\n");
		if(words[words.length-1].startsWith("<END 0")){	
		// Event for the selected loco: each line between header and end may carry speedstep
		// (ignored while dragging), dir or func. In speed mode a step is converted back to speed:
		// step 14 with max 200 and 28 steps shows 100.
		if(words[0].startsWith("<EVENT " + selectedlocoid)) {
			for(int i = 1; i<words.length-1; i++){	
			if (useraction==false && words[i].contains("speedstep[")) {
				keyname = extractLocoId(words[1]);
				if (keyname.equals(selectedlocoid)) {
					if(speedmode==1){
                    eventvalue=extractValue(words[i]);	
                    int locospeedvalue=Integer.parseInt(eventvalue);
					int newspeedvalue = speedValueFromSpeedStep(locospeedvalue,speedmaxi);
					eventvalue=String.valueOf(newspeedvalue);
					tvSpeed.setText(String.valueOf(newspeedvalue));
					}
					else
					{
						eventvalue=extractValue(words[i]);	
						tvSpeed.setText(String.valueOf(eventvalue));
					}
					
					
					if(debug){
					Log.i("[RtD Info]","Event Value for speed ==> "+String.valueOf(eventvalue));
					}
					// The timer sees this and moves the seek bar to eventvalue.
					eventid = true;
					endrequeststatus=true;
				}
			}
			if (words[i].contains("dir[")) {
				qstringcmde = extractValue(words[i]);	
				if (qstringcmde.equals("1")) {
					btDirection.setText("<==");
					changeButtonDirectionColor(R.id.btDirection,false);
				} else {
					if (qstringcmde.equals("0")) {
						btDirection.setText("==>");
						changeButtonDirectionColor(R.id.btDirection,false);
					}
				}
			}
			if (words[i].contains("func[")) {
		    	decodeFunctionStatus(words[i]);
		    	if(debug){
				Log.i("[RtD Info]","Event in decode command Func[");
				}
			
				}	
		  }
		}
		// Power state of object 1, from an event or the status reply, read from the second or
		// third line, so such a block needs at least three lines. After the status reply the loco
		// list is requested.
		if (words[0].startsWith("<EVENT 1>") || words[0].startsWith("<REPLY get(1,status,applicationversion,railcom)>")) {
			if (words[1].contains("[GO]") || words[2].contains("[GO]")) {
				changeButtonPowerColor(R.id.btStopRun, true);
				btStopRun.setText("Go");
				if(debug){
				Log.i("[RtD Info]","Cmde decodecommand ==> GO");
				}
				if(runsOnMc2==true){
					MobileControl2.setLedState(1, false);
					MobileControl2.setLedState(2, true);
				}
				if (words[0].startsWith("<REPLY get(1,status,applicationversion,railcom)>")) {
				networktask.SendDataToNetwork("queryObjects(10,name,addr,locodesc)");	
				}
			}
			if (words[1].contains("[STOP]") || words[2].contains("[STOP]")) {
				changeButtonPowerColor(R.id.btStopRun, false);
				btStopRun.setText("Stop");
				if(debug){
				   Log.i("[RtD Info]","Cmde decodecommand ==> STOP");
					}
				if(runsOnMc2==true){
					if (words[0].startsWith("<EVENT 1>")) {
						// An event reporting stop sets LED 1 through the timed form; the status
						// reply lights it steadily.
						MobileControl2.setLedState(1, 250, 250);
					}
					if (words[0].startsWith("<REPLY get(1,status,applicationversion,railcom)>")) {
					MobileControl2.setLedState(1, true);
					}
					MobileControl2.setLedState(2, false);	
				}
				if (words[0].startsWith("<REPLY get(1,status,applicationversion,railcom)>")) {
					networktask.SendDataToNetwork("queryObjects(10,name,addr,locodesc)");	
					}
			}
			if (words[0].startsWith("<REPLY get(1,status,applicationversion,railcom)>")) {
			// Version and railcom come from the third-last and second-last lines. An empty version
			// becomes "4.2.5", which also fixes the function limit at 32.
			version=extractValue1(words[words.length-3]);
			if(version.equals(""))
			{
			version="4.2.5";
			}
			railcom=extractValue1(words[words.length-2]);	
			if(railcom.equals(""))
			{
			railcom="0";	
			}
			maxnumberfunctions=findMaxNumberFunctions(version);
			}
		}
			// Reply to a function set: the func[...] part of the header is rebuilt into a
			// "func[n,s]" line and decoded like a status line.
			if (words[0].startsWith("<REPLY set(" + selectedlocoid + ", func")) {
				qstringcmde =  words[0].substring(words[0].indexOf("[")+1,words[0].indexOf("]"));
				qstringcmde = "func[" + qstringcmde+"]";
				if(debug){
				Log.i("[RtD Info]","res ==> "+qstringcmde);
				}
				decodeFunctionStatus(qstringcmde);
			}

			// Function descriptions: the icon and type lists restart, each line is decoded, and
			// the current function states are requested.
			if (words[0].startsWith("<REPLY get(" + selectedlocoid + ", funcdesc)")) {
				listiconefonction = new ArrayList<Integer>();
				listtypefonction= new ArrayList<Integer>();
				for(int i = 1; i<words.length-1; i++){	
				if (words[i].contains("funcdesc")) {
					decodeFunctionDesc(words[i]);
				    }
				}
				networktask.SendDataToNetwork("get(" + selectedlocoid + ", func)");
				watchdogfunctions = 0;
				oktosendfunctions = true;
				
				}
			// Same handling for the funcicon form used from version 4.2.6 on.
			if (words[0].startsWith("<REPLY get(" + selectedlocoid + ", funcicon)")) {
				listiconefonction = new ArrayList<Integer>();
				listtypefonction= new ArrayList<Integer>();
				for(int i = 1; i<words.length-1; i++){	
				if (words[i].contains("funcicon")) {
					decodeFunctionDesc(words[i]);
				    }
				}
				networktask.SendDataToNetwork("get(" + selectedlocoid + ", func)");
				watchdogfunctions = 0;
				oktosendfunctions = true;
				
				}
			// Every line between header and end is counted as a function and decoded as a status
			// line.
			if (words[0].startsWith("<REPLY get(" + selectedlocoid + ", func)")) {
				numberoffunctions=0;
				for(int i = 1; i<words.length-1; i++){	
						numberoffunctions=numberoffunctions+1;
						qstringcmde = words[i];
						decodeFunctionStatus(qstringcmde);
					}
				}

			// Every decoded block re-opens the gate for the next function-type request.
			watchdogfunctions = 0;
			oktosendfunctions = true;
			// When control is granted with force for the selected loco, the previously selected
			// loco is released from both control and view. onItemSelected keeps that loco in
			// selectedlocoidtorelease; nothing is released when it is "-1" or the loco itself, as
			// after a reconnect that selects the saved loco again.
			if(words[0].contains(", control, force)>")) {
				String lochar ="("+selectedlocoid+",";
				if(words[0].contains(lochar)){
					if(!selectedlocoidtorelease.equalsIgnoreCase("-1") && !selectedlocoidtorelease.equals(selectedlocoid)){
					networktask.SendDataToNetwork("release(" + selectedlocoidtorelease + ", control)");
					networktask.SendDataToNetwork("release(" + selectedlocoidtorelease + ", view)");
					}
					endrequeststatus=true;
				}
			 }
			// Any plain control reply marks the selection as ready for speed commands.
			if(words[0].contains(", control)>")) {
				String lochar ="("+selectedlocoid+",";
				if(words[0].contains(lochar)){
					selectedlocoidtorelease.equalsIgnoreCase("-1");
				}
				endrequeststatus=true;
			 }
			
			// A speed reply re-opens the key and button send gate; the id and value are extracted
			// only for logging.
			if(words[0].contains(", speed[")) {
				keyname=words[0];
				keyname = keyname.substring(keyname.indexOf("(")+1,words[0].indexOf(")"));
				String[] values = keyname.split(",");
				keyname=values[0];
				String values1=values[1].substring(values[1].indexOf("[")+1,values[1].indexOf("]"));
				if(debug){
				Log.i("[RtD Info]","Locoid  ==> "+keyname);
				}
				if(debug){
				Log.i("[RtD Info]","Speedextracted  ==> "+values1);
				}
				oktosend=true;
			}
			if (words[0].startsWith("<REPLY get(" + selectedlocoid + ", dir, speedstep)")) {
				qstringcmde = extractValue(words[1]);
				if (qstringcmde.equals("1")) {
					btDirection.setText("<==");
					changeButtonDirectionColor(R.id.btDirection,false);
				} else {
					btDirection.setText("==>");
					changeButtonDirectionColor(R.id.btDirection,false);
				}
				qstringcmde = extractLocoId(words[2]);
				if (qstringcmde.equals(selectedlocoid)) {
				String values1=extractValue(words[2]);
				cranVitesse.setProgress(Integer.parseInt(values1));
				tvSpeed.setText(String.valueOf(values1));
				if (display == 1) {
				gauge.setTargetValue(Integer.parseInt(values1));
				}
				if (display == 2) {
					changeDisplay(values1);
					}
				if (display == 3) {
					changeDisplay(values1);
					}
				if(forcecontrolecos){
				networktask.SendDataToNetwork("request(" + selectedlocoid+ ", control, force)");
				}
				else{
				networktask.SendDataToNetwork("request(" + selectedlocoid+ ", control)");
				}
				networktask.SendDataToNetwork("request(" + selectedlocoid+ ", view)");
				endrequeststatus=true;
				if(functionstyperequested){
					functionstyperequested=false;
					getFunctionsType();
				}
				endrequeststatus=true;
				}
		
			}
			// Same for a speed-mode loco, but the reported 0..127 speed is scaled to the gauge by
			// findGaugeValue: 64 with max 200 shows 100.
			if (words[0].startsWith("<REPLY get(" + selectedlocoid + ", dir, speed)")) {
				qstringcmde = extractValue(words[1]);
				if (qstringcmde.equals("1")) {
					btDirection.setText("<==");
					changeButtonDirectionColor(R.id.btDirection,false);
				} else {
					btDirection.setText("==>");
					changeButtonDirectionColor(R.id.btDirection,false);
				}
				qstringcmde = extractLocoId(words[2]);
				if (qstringcmde.equals(selectedlocoid)) {
				String values1=extractValue(words[2]);
				int gaugeposition=findGaugeValue(Integer.parseInt(values1),speedmaxi);
				if(debug){
				Log.i("[RtD Info]","position speed) ==> "+String.valueOf(gaugeposition));
				}
				cranVitesse.setProgress(gaugeposition);
				tvSpeed.setText(String.valueOf(gaugeposition));
			    if (display == 1) {
				gauge.setTargetValue(gaugeposition);
				}
			    if (display == 2) {
				changeDisplay(String.valueOf(gaugeposition));
				}
			    if (display == 3) {
				changeDisplay(String.valueOf(gaugeposition));
				}
			    if(forcecontrolecos){
					networktask.SendDataToNetwork("request(" + selectedlocoid+ ", control, force)");
					}
					else{
					networktask.SendDataToNetwork("request(" + selectedlocoid+ ", control)");
					}		    
				networktask.SendDataToNetwork("request(" + selectedlocoid+ ", view)");
				if(functionstyperequested){
					functionstyperequested=false;
					getFunctionsType();
				}
				endrequeststatus=true;
				}
			
			}
			if (words[0].startsWith("<REPLY get(" + selectedlocoid + ", dir)>")) {
				qstringcmde = extractValue(words[1]);
				if (qstringcmde.equals("1")) {
					btDirection.setText("<==");
					changeButtonDirectionColor(R.id.btDirection,false);
				} else {
					btDirection.setText("==>");
					changeButtonDirectionColor(R.id.btDirection,false);
				}
			}
			if (words[0].startsWith("<REPLY set(" + selectedlocoid + ", dir[)")) {
				String values1=extractValue(words[2]);
				eventvalue=String.valueOf(speedValueFromSpeedStep(Integer.parseInt(values1),speedmaxi));
			}
			// After a key or button send in speed mode, view is requested again exactly once.
			if (words[0].startsWith("<REPLY set(" + selectedlocoid + ", speedstep[")) {
				if(fromvolume){
				fromvolume=false;
				networktask.SendDataToNetwork("request(" + selectedlocoid+ ", view)");
				}
			}
			// Sets the step count from the protocol name, 128 when nothing matches. The checks run
			// in sequence and a later match overrides an earlier one. Only step mode then resizes
			// the gauge and bar and asks for direction and step; in speed mode the step count is
			// only used for conversions.
			if (words[0].contains(", protocol)>")) {
				if(extractLocoId(words[1]).equals(selectedlocoid)){
				String protocol = extractValue(words[1]);	
					
				speedstep=128;
				if(protocol.contains("DCC28")){
					speedstep=28;
				}
				if(protocol.contains("DCC128")){
					speedstep=126;
				}
				if(protocol.contains("MFX")){
					speedstep=126;
				}
				if(protocol.contains("DCC14")){
					speedstep=14;
				}
				if(protocol.contains("MM14")){
					speedstep=14;
				}
				if(protocol.contains("MM27")){
					speedstep=27;
				}
				if(protocol.contains("MM28")){
					speedstep=28;
				}
				if(protocol.contains("MMFKT")){
					speedstep=14;
				}
				if(protocol.contains("LGB14")){
					speedstep=14;
				}
				if(protocol.contains("SX32")){
					speedstep=31;
				}
				if(debug){
				Log.i("[RTD Info]","SpeedStep definition ==> "+String.valueOf(speedstep));
				}
				
				if(speedmode!=1)
				{
				if ((speedstep==28 || speedstep==27 || speedstep==31) && display == 1) {
					// The range markers depend on the step count: one set for 27, 28 or 31 steps,
					// one for 126 and one for 14.
					gauge.setRangeValues(24, 26, 125, 350);
					}
				if (speedstep==126 && display == 1) {
					gauge.setRangeValues(90, 100, 125, 350);
					}
				if (speedstep==14 && display == 1) {
					gauge.setRangeValues(11, 12, 125, 350);
					}	
				cranVitesse.setMax(speedstep);
				if (display == 1) {
					gauge.setRangeMax(speedstep);
					gauge.DrawGaugeView();
					}
					if (display == 2) {
						changeDisplay(String.valueOf(speedstep));
					}
					if (display == 3) {
						triangleSeekBar.setMaxProgress(speedstep);
						changeDisplay(String.valueOf(speedstep));
					}
				networktask.SendDataToNetwork("get(" + selectedlocoid+ ", dir, speedstep)");
				endrequeststatus=true;
				}
				}
			}
			// A nonzero top speed puts the loco in speed mode. With display 1 and usemph it is
			// first divided by 1.61, and that value becomes speedmaxi and the bar maximum;
			// direction, speed and protocol are then requested. Zero means step mode, and only the
			// protocol is requested.
			if (words[0].contains(", speedindicator)>")) {
				if(extractLocoId(words[1]).equals(selectedlocoid)){
				int speedmax = Integer.parseInt(extractValue(words[1]));
				if(debug){
				Log.i("[RtD Info]","Speedindicator ==> "+String.valueOf(speedmax));
				}
				if(speedmax!=0){
					
				if (display == 1) {
					gauge.setTargetValue(0);
					if(usemph==true){
					speedmax = (int) Math.round(speedmax / 1.61);
					}
					gauge.setRangeValues(speedmax-30, speedmax-20, 125, 350);
					gauge.setRangeMax(speedmax);
					gauge.DrawGaugeView();
					}
				if (display == 2) {
					changeDisplay(String.valueOf("000"));
					}
				if (display == 3) {
					changeDisplay(String.valueOf("000"));
					triangleSeekBar.setMaxProgress(speedmax);
					}
				speedmaxi=speedmax;
				cranVitesse.setMax(speedmax);
				speedmode=1;
				functionstyperequested=true;
				networktask.SendDataToNetwork("get(" + selectedlocoid+ ", dir, speed)");
				endrequeststatus=true;
				networktask.SendDataToNetwork("get(" + selectedlocoid+ ", protocol)");
				}
				else
				{
				speedmaxi=0;
				functionstyperequested=true;
				networktask.SendDataToNetwork("get(" + selectedlocoid+ ", protocol)");
				speedmode=0;
				}
				}
			}
			// Any release reply re-opens the speed send gate.
			if (words[0].startsWith("<REPLY release")) {
				oktosend = true;
			}

			// Loco list: every list is cleared and refilled from the lines between header and end,
			// then the spinner is rebuilt. The toast checks the connect toggle, and the saved
			// selection is restored from RtDrive_Loc.cfg, which fires onItemSelected.
			if (words[0].startsWith("<REPLY queryObjects(10,name,addr,locodesc)>")) {
				
				if(debugmode1){
				Log.i("[RTD Info]","words="+words[words.length-1]);
				}
				listlocos.clear();
				splistlocos.clear();
				splistlocosesunumber.clear();
				splistlocosname.clear();
				listlocosaddress.clear();
				listlocodesc.clear();
				listlocosesunumber.clear();
				numberoffunctions=0;
				initlistlocos=true;
				for (int i = 1; i < words.length-1; i++) {
					String lcdesgn = extractLocoName(words[i]);
					listlocos.add(lcdesgn);
					splistlocos.add(lcdesgn);

				}
				updateListlocos();
				initlistlocos=false;
				showToast(getResources().getString(R.string.message_connected));
				try {
					String strLine;
					FileInputStream fIn = openFileInput("RtDrive_Loc.cfg");
					if (fIn != null) {
						InputStreamReader isr = new InputStreamReader(fIn);
						BufferedReader buffreader = new BufferedReader(isr);
						while ((strLine = buffreader.readLine()) != null) {
							int spinnerPosition = adapter.getPosition(strLine);
							sploco.setSelection(spinnerPosition);
						}
						fIn.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		words[words.length-1].startsWith("<END 2");
	}
	
	/**
	 * Reads two saved selections, each "name (address)", taking the address from the brackets.
	 * When connected, the seek bar is enabled and selectionlocomotive is set.
	 */
	private void readDataSelLoc() throws IOException {
		try {
			String strLine;
			FileInputStream fIn = openFileInput("RtDrive_LocSel.cfg");
			if (fIn != null) {
				InputStreamReader isr = new InputStreamReader(fIn);
				BufferedReader buffreader = new BufferedReader(isr);
				int numline=1;
				while ((strLine = buffreader.readLine()) != null) {
				switch (numline) {
				case 1:
					designationLoc1 = strLine;
					identityLoc1 = strLine.substring(strLine.indexOf("(") + 1,strLine.indexOf(")"));
					break;
				case 2:
					designationLoc2 = strLine;
					identityLoc2 = strLine.substring(
							strLine.indexOf("(") + 1, strLine.indexOf(")"));
					break;
				default:
					break;	
				}
				if(numline<2){
				numline++;
				}
				}
				fIn.close();
				if (isconnected==true) {
					selectionlocomotive = true;
					cranVitesse.setEnabled(true);
					}
			}
		} catch (FileNotFoundException e) {
			if(debug){
		    e.printStackTrace();
			}
		}

	}
	
	@Override
	protected void onActivityResult(final int requestCode,final int resultCode, final Intent data) {
		// Code 1 reloads the saved selection and refetches function icons.
		if (requestCode == 1) {
			try {
				readDataSelLoc();
				updateDisplay();
				oktosendfunctions= true;
				getFunctionsType();		
			} catch (IOException e) {
				if(debug){
				e.printStackTrace();
				}
			}
		}
		if (requestCode == 2) {
			try {
				readDataConfig();
			} catch (IOException e) {
				if(debug){
				e.printStackTrace();
				}
			}
		}
		// Codes 3 to 6 make this activity the network task's parent again, re-open the send gates,
		// refresh the speed setup for a chosen loco and restart polling. Code 3 also re-requests
		// view.
		if (requestCode == 3) {
			
				activityName = "MAIN";
			    NetworkTask.mParentActivity = activity;
				blockenginestatus = false;
				oktosendfunctions = true;
				//If selection loco done refresh speed
				if(selectionlocomotive==true){
				cranVitesse.setEnabled(true);
				networktask.SendDataToNetwork("get(" + selectedlocoid + ", speedindicator)");
				}
				if (timer == null) {
					startTimer();
				}
				if(debug){
				Log.i("[RTD Info]","requestcode=3");
				}
				networktask.SendDataToNetwork("request(" + selectedlocoid+ ", view)");
			
		}
		if (requestCode == 4) {
			activityName = "MAIN";
		    NetworkTask.mParentActivity = activity;
			blockenginestatus = false;
			oktosendfunctions = true;
			//If selection loco done refresh speed
			if(selectionlocomotive==true){
			cranVitesse.setEnabled(true);
			networktask.SendDataToNetwork("get(" + selectedlocoid + ", speedindicator)");
			}
			if (timer == null) {
				startTimer();
			}
		}
		if (requestCode == 5) {
			activityName = "MAIN";
		    NetworkTask.mParentActivity = activity;
			blockenginestatus = false;
			oktosendfunctions = true;
			//If selection loco done refresh speed
			if(selectionlocomotive==true){
			cranVitesse.setEnabled(true);
			networktask.SendDataToNetwork("get(" + selectedlocoid + ", speedindicator)");
			}
			if (timer == null) {
				startTimer();
			}
			// The button configuration may have changed the slot mapping, so icons are fetched
			// again.
			if(isconnected==true){
				getFunctionsType();	
			}
		}
		if (requestCode == 6) {
			activityName = "MAIN";
		    NetworkTask.mParentActivity = activity;
			blockenginestatus = false;
			oktosendfunctions = true;
			//If selection loco done refresh speed
			if(selectionlocomotive==true){
			cranVitesse.setEnabled(true);
			networktask.SendDataToNetwork("get(" + selectedlocoid + ", speedindicator)");
			}
			if (timer == null) {
				startTimer();
			}
		}
	}
	
	/**
	 * Builds the task run by startTimer on the Timer's thread. While connected and not dragging, a
	 * pending event moves the bar to eventvalue and re-requests view. The watchdog counter wraps
	 * every nbtimewd ticks.
	 */
	public void initializeTimerTask() {
		  timerTask = new TimerTask() {
		      @Override
		      public void run() {

		    	  if(isconnected==true){
		    	  if(useraction==false){
		    	  if(eventid==true){
		    		  if(debug){
		    		  Log.i("[RTD Info]","eventid ==> is true");
		    		  }
		    	  cranVitesse.setProgress(Integer.parseInt(eventvalue));
		    	  
    			networktask.SendDataToNetwork("request(" + selectedlocoid+ ", view)");
		    	  
		    	eventid=false;  
		    	  }
		    	  }
		    	  }
		    	  
		    	  timewd=timewd+1;
		    	  if(timewd>=nbtimewd){
		  				timewd=0;
		  				if(watchdog == true){
		  				}
		  			}
		      }    
		  };
		}
	
	
	 /**
	  * Creates a fresh Timer each time; the first run is immediate and later runs follow every 250
	  * ms.
	  */
	 public void startTimer() {
		    timer = new Timer();
		    initializeTimerTask();
		    timer.schedule(timerTask, 0, 250);
	}

	 /**
	  * Cancels and drops the timer; the view argument is not read, so callers pass null or any
	  * view.
	  */
	 public void stopTimertask(View v) {
		  if (timer != null) {
			  
			    timer.cancel();
			    timer = null;
		  }
	}
	/**
	 * Icon stored for function 0..31 from the last function reply, or -1 for any other number.
	 */
	private int findIconeNumber(int idfunction)
    {
		switch(idfunction){
			case 0:return icon0;
			case 1:return icon1;
			case 2:return icon2;
			case 3:return icon3;
			case 4:return icon4;
			case 5:return icon5;
			case 6:return icon6;
			case 7:return icon7;
			case 8:return icon8;
			case 9:return icon9;
			case 10:return icon10;
			case 11:return icon11;		
			case 12:return icon12;
			case 13:return icon13;
			case 14:return icon14;
			case 15:return icon15;
			case 16:return icon16;
			case 17:return icon17;
			case 18:return icon18;
			case 19:return icon19;
			case 20:return icon20;
			case 21:return icon21;
			case 22:return icon22;
			case 23:return icon23;
			case 24:return icon24;
			case 25:return icon25;
			case 26:return icon26;
			case 27:return icon27;
			case 28:return icon28;
			case 29:return icon29;
			case 30:return icon30;
			case 31:return icon31;
		}
		return -1;
    }

	/**
	 * 1 for a momentary function, 0 for a latching one, -1 for a number outside 0..31.
	 * decodeFunctionStatus uses it to decide whether a status also updates the toggle state.
	 */
	private int findMoment(int idfunction)
    {
		switch(idfunction)
        {
            case 0:
                if(moment0==0){return 0;}
                return 1;
            case 1:
                if(moment1==0){return 0;}
                return 1;
            case 2:
                if(moment2==0){return 0;}
                return 1;
            case 3:
                if(moment3==0){return 0;}
                return 1;
            case 4:
                if(moment4==0){return 0;}
                return 1;
            case 5:
                if(moment5==0){return 0;}
                return 1;
            case 6:
                if(moment6==0){return 0;}
                return 1;
            case 7:
                if(moment7==0){return 0;}
                return 1;
            case 8:
                if(moment8==0){return 0;}
                return 1;
            case 9:
                if(moment9==0){return 0;}
                return 1;
            case 10:
                if(moment10==0){return 0;}
                return 1;
            case 11:
                if(moment11==0){return 0;}
                return 1;
            case 12:
                if(moment12==0){return 0;}
                return 1;
            case 13:
                if(moment13==0){return 0;}
                return 1;
            case 14:
                if(moment14==0){return 0;}
                return 1;
            case 15:
                if(moment15==0){return 0;}
                return 1;
            case 16:
                if(moment16==0){return 0;}
                return 1;
            case 17:    
                if(moment17==0){return 0;}
                return 1;      
            case 18:
                if(moment18==0){return 0;}
                return 1;
            case 19:
                if(moment19==0){return 0;}
                return 1;
            case 20:
                if(moment20==0){return 0;}
                return 1;
            case 21:
                if(moment21==0){return 0;}
                return 1;
            case 22:
                if(moment22==0){return 0;}
                return 1;
            case 23:
                if(moment23==0){return 0;}
                return 1;
            case 24:
                if(moment24==0){return 0;}
                return 1;
            case 25:
                if(moment25==0){return 0;}
                return 1;
            case 26:
                if(moment26==0){return 0;}
                return 1;
            case 27:
                if(moment27==0){return 0;}
                return 1;
            case 28:
                if(moment28==0){return 0;}
                return 1;
            case 29:
                if(moment29==0){return 0;}
                return 1;
            case 30:
                if(moment30==0){return 0;}
                return 1;
            case 31:
                if(moment31==0){return 0;}
                return 1; 
        }
        return -1;
    }

	/**
	 * Same mapping as findMoment, used by the button handlers. Since -1 differs from both 0 and 1,
	 * functions outside 0..31 are neither toggled nor pulsed.
	 */
	private int findMomentFunction(int idfunction)
    {
		switch(idfunction)
        { 
            case 0:
                if(moment0==0){return 0;}
                return 1;
            case 1:
                if(moment1==0){return 0;}
                return 1;
            case 2:
                if(moment2==0){return 0;}
                return 1;
            case 3:
                if(moment3==0){return 0;}
                return 1;
            case 4:
                if(moment4==0){return 0;}
                return 1;
            case 5:
                if(moment5==0){return 0;}
                return 1;
            case 6:
                if(moment6==0){return 0;}
                return 1;
            case 7:
                if(moment7==0){return 0;}
                return 1;
            case 8:
                if(moment8==0){return 0;}
                return 1;
            case 9:
                if(moment9==0){return 0;}
                return 1;
            case 10:
                if(moment10==0){return 0;}
                return 1;
            case 11:
                if(moment11==0){return 0;}
                return 1;
            case 12:
                if(moment12==0){return 0;}
                return 1;
            case 13:
                if(moment13==0){return 0;}
                return 1;
            case 14:
                if(moment14==0){return 0;}
                return 1;
            case 15:
                if(moment15==0){return 0;}
                return 1;
            case 16:
                if(moment16==0){return 0;}
                return 1;
            case 17:    
                if(moment17==0){return 0;}
                return 1;      
            case 18:
                if(moment18==0){return 0;}
                return 1;
            case 19:
                if(moment19==0){return 0;}
                return 1;
            case 20:
                if(moment20==0){return 0;}
                return 1;
            case 21:
                if(moment21==0){return 0;}
                return 1;
            case 22:
                if(moment22==0){return 0;}
                return 1;
            case 23:
                if(moment23==0){return 0;}
                return 1;
            case 24:
                if(moment24==0){return 0;}
                return 1;
            case 25:
                if(moment25==0){return 0;}
                return 1;
            case 26:
                if(moment26==0){return 0;}
                return 1;
            case 27:
                if(moment27==0){return 0;}
                return 1;
            case 28:
                if(moment28==0){return 0;}
                return 1;
            case 29:
                if(moment29==0){return 0;}
                return 1;
            case 30:
                if(moment30==0){return 0;}
                return 1;
            case 31:
                if(moment31==0){return 0;}
                return 1; 
        }
        return -1;
    }

	

}
