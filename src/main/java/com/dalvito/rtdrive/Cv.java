/*
 * Provides a keypad screen for reading or writing one CV by number over the shared network
 * connection. Touching a field sets cvcaseselected, and digit and delete buttons then edit that
 * field through setValue, which enforces the number and value limits. Read and Write only record
 * readingmode and send request(5,view). When replies arrive, analyseCommand cuts them into
 * END-terminated blocks for decodeCommand, which sends the real set command once the view request
 * succeeds and then reports the EVENT 5 result. The screen registers itself in static fields of
 * MainActivity and NetworkTask, and it exchanges the value with CvBinary through activity results.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Cv extends Activity {

    private TextView cvnumber;
    private TextView cvvalue;

    private Button bt0;
    private Button bt1;
    private Button bt2;
    private Button bt3;
    private Button bt4;
    private Button bt5;
    private Button bt6;
    private Button bt7;
    private Button bt8;
    private Button bt9;
    private Button btdel;
    private Button btread;
    private Button btwrite;


    private ImageButton btbinary;
    private ImageButton btloco;


    private TextView tvcvnumber;
    private TextView tvcvvalue;

    private CheckBox cbmotorolaprotocol;
    private CheckBox cbxlmode;


    private ProgressBar spinner;


    List<String> DecodedFrame = new ArrayList<>();

    /**
     * Working copies of the two fields; "000" is a placeholder that the first digit replaces
     * instead of appending to.
     */
    String cvnum = "000";
    String cvval = "000";
    String commandrequest;
    byte cvinreadmode;
    int cvvalueinreadmode;

    /**
     * 0 means no field touched yet, 1 means the keypad edits the CV number, 2 means it edits the
     * value; only CustomTouchListener sets it.
     */
    int cvcaseselected = 0;
    /**
     * Set by the Read and Write buttons before the view request, and read later by decodeCommand
     * to choose the command it builds.
     */
    boolean readingmode = false;

    int timeoutreading = 1500;

    private boolean oktosend = true;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cv);




        cvnumber = (TextView) findViewById(R.id.cvnumber);
        cvvalue = (TextView) findViewById(R.id.cvvalue);

        tvcvnumber = (TextView) findViewById(R.id.tvcvnumber);
        tvcvvalue = (TextView) findViewById(R.id.tvcvvalue);


        cbmotorolaprotocol = (CheckBox) findViewById(R.id.cbmotorola);
        cbxlmode = (CheckBox) findViewById(R.id.cbxl);

        // Only the Motorola box gets a listener; the XL box is read when the command is built.
        cbmotorolaprotocol.setOnCheckedChangeListener(onCheckBoxClickListener);

        bt0 = (Button) findViewById(R.id.bt0);
        bt0.setOnClickListener(onClickListener);
        bt1 = (Button) findViewById(R.id.bt1);
        bt1.setOnClickListener(onClickListener);
        bt2 = (Button) findViewById(R.id.bt2);
        bt2.setOnClickListener(onClickListener);
        bt3 = (Button) findViewById(R.id.bt3);
        bt3.setOnClickListener(onClickListener);
        bt4 = (Button) findViewById(R.id.bt4);
        bt4.setOnClickListener(onClickListener);
        bt5 = (Button) findViewById(R.id.bt5);
        bt5.setOnClickListener(onClickListener);
        bt6 = (Button) findViewById(R.id.bt6);
        bt6.setOnClickListener(onClickListener);
        bt7 = (Button) findViewById(R.id.bt7);
        bt7.setOnClickListener(onClickListener);
        bt8 = (Button) findViewById(R.id.bt8);
        bt8.setOnClickListener(onClickListener);
        bt9 = (Button) findViewById(R.id.bt9);
        bt9.setOnClickListener(onClickListener);

        btdel = (Button) findViewById(R.id.btdel);
        btdel.setOnClickListener(onClickListener);

        btread = (Button) findViewById(R.id.btread);
        btread.setOnClickListener(onClickListener);

        btwrite = (Button) findViewById(R.id.btwrite);
        btwrite.setOnClickListener(onClickListener);

        btbinary = (ImageButton) findViewById(R.id.btbinary);
        btbinary.setOnClickListener(onClickListener);

        btloco = (ImageButton) findViewById(R.id.btadressloc);
        btloco.setOnClickListener(onClickListener);

        // Both the field and its label get a listener, so touching either one selects that field.
        cvnumber.setOnTouchListener(new CustomTouchListener());
        tvcvnumber.setOnTouchListener(new CustomTouchListener());
        cvvalue.setOnTouchListener(new CustomTouchListener());
        tvcvvalue.setOnTouchListener(new CustomTouchListener());

        spinner = (ProgressBar) findViewById(R.id.progressBar2);
        // Hidden until a read or write starts; decodeCommand hides it again when a result arrives.
        spinner.setVisibility(View.GONE);

        // mutate() gives this bar its own drawable state, so the colour filter does not tint other
        // views that share the same drawable.
        Drawable mDrawable = spinner.getIndeterminateDrawable().mutate();
        mDrawable.setColorFilter(Color.parseColor("#8DFEFB"), PorterDuff.Mode.SRC_IN);
        spinner.setProgressDrawable(mDrawable);


        // The 4x scale is applied on top of the layout size.
        spinner.setScaleY(4f);
        spinner.setScaleX(4f);


        // Stores this activity's name and instance in static fields of MainActivity and
        // NetworkTask; onActivityResult sets them again after CvLoco returns.
        MainActivity.activityName = "CV";
        NetworkTask.mParentActivity=this;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //lock screen orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    /**
     * Read is disabled while Motorola is checked because decodeCommand builds reads only in
     * readdccdirect mode and uses writemm only for writes.
     */
    CompoundButton.OnCheckedChangeListener onCheckBoxClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked)
                btread.setEnabled(false);
            else
                btread.setEnabled(true);
        }
    };

    /**
     * Appends the digit to the current text, parses the result as decimal and accepts it if it is
     * at most maxvalue; e.g. "102"+"4" gives 1024, which passes for CV numbers, while "102"+"5"
     * fails.
     */
    private boolean checkValue(String cvnumval, String val, int maxvalue) {
        int newcvnumval;

        newcvnumval = Integer.parseInt(cvnumval + val);
        if (newcvnumval <= maxvalue)
            return true;
        else
            return false;

    }


    /**
     * An empty current text is allowed, since ""+"7" parses as 7.
     */
    private void setValue(View v, String val) {
        if (cvcaseselected == 1) {
            // Clearing the placeholder first makes a digit replace it: "000" plus "7" becomes "7"
            // rather than "0007".
            if (cvnum.equals("000") || cvnum.equals("00") || cvnum.equals("0")) {
                cvnum = "";
                cvnumber.setText(cvnum);
            }
            // CV numbers are limited to 1024 here.
            if (checkValue(cvnum, val, 1024)) {
                cvnum = cvnum + val;
                cvnumber.setText(cvnum);
            } else {
                Toast.makeText(v.getContext(), getResources().getString(R.string.message_incorrectcvnumber), Toast.LENGTH_SHORT).show();
            }
        } else {
            // The field may have been replaced by a read result or the binary editor.
            cvval = cvvalue.getText().toString();
            if (cvval.equals("000") || cvval.equals("00") || cvval.equals("0")) {
                cvval = "";
                cvvalue.setText(cvval);
            }
            // Values are limited to 255, so they always fit one byte.
            if (checkValue(cvval, val, 255)) {
                cvval = cvval + val;
                cvvalue.setText(cvval);
            } else {
                Toast.makeText(v.getContext(), getResources().getString(R.string.message_incorrectcvvalue), Toast.LENGTH_SHORT).show();
            }

        }
    }





    /**
     * Expects one block of lines whose last line starts with "<END"; analyseCommand delivers
     * blocks in this form.
     */
    private void decodeCommand(String value) {

        // Every decoded block clears the shared watchdog flag, whatever its content.
        MainActivity.watchdog = false;

        String[] ValueToArray = value.split("\n");

        if (ValueToArray[ValueToArray.length-1].startsWith("<END 0")) {

        }


        // Read and Write send only request(5,view); the actual CV command goes out here, once that
        // request has been answered with END 0 OK.
        if ((ValueToArray[0].startsWith("<REPLY request(5,view)>"))
                && ((ValueToArray[ValueToArray.length-1].startsWith("<END 0 (OK)")) || (ValueToArray[ValueToArray.length-1].startsWith("<END 0 (OK, but no view changed)")))) {
                String sendcmd = "";

                if (readingmode) {
                    // The quoted reference is echoed in the EVENT 5 result, where it tells a read
                    // result from a write result.
                    sendcmd += "set(5,reference[\"RtDriveReadCv\"],mode[readdccdirect],";
                } else if (cbmotorolaprotocol.isChecked()){
                    sendcmd += "set(5,reference[\"RtDriveWriteCv\"],mode [writemm],";
                } else {
                        sendcmd += "set(5,reference[\"RtDriveWriteCv\"],mode [writedccdirect],";
                }

                if (cbxlmode.isChecked()) {
                    sendcmd += "current[high],";
                } else {

                    sendcmd += "current[normal],";
                }

                // A read sends only the number, e.g. cv[29 ]; a write sends number and value, e.g.
                // a DCC write of 6 to CV 29 at normal current gives
                // set(5,reference["RtDriveWriteCv"],mode
                // [writedccdirect],current[normal],cv[29,6],indexed[0]).
                if (readingmode)
                    sendcmd += "cv[" + cvnumber.getText().toString() + " ],indexed[0])";
                else
                    sendcmd += "cv[" + cvnumber.getText().toString() + "," + cvvalue.getText().toString() + "],indexed[0])";

                MainActivity.networktask.SendDataToNetwork(sendcmd);
        }

        if ((ValueToArray[0].startsWith("<EVENT 5")) && (ValueToArray[ValueToArray.length-1].startsWith("<END 0 (OK)"))) {
            String[] wordseq;
            String eventreference;
            int addressrtdrive;

            // The first word must be an integer or parseInt throws; the second word holds the
            // reference token.
            wordseq = ValueToArray[1].split(" ");
            addressrtdrive = Integer.parseInt(wordseq[0]);
            if (wordseq[1].contains("reference[")) {
                eventreference = wordseq[1];
                // Keeps the text between [" and "], so reference["RtDriveReadCv"] becomes
                // RtDriveReadCv.
                eventreference = eventreference.substring(eventreference.indexOf("[\"") + 2);
                eventreference = eventreference.substring(0, eventreference.indexOf("\"]"));
                if (eventreference.equals("RtDriveReadCv")) { //it was a cv read request
                    String splittedvalue = ValueToArray[2].split(" ")[1];
                    splittedvalue = splittedvalue.substring(splittedvalue.indexOf("[") + 1);
                    splittedvalue = splittedvalue.substring(0, splittedvalue.indexOf("]"));
                    String[] cvresult = splittedvalue.split(",");
                    // Three parts ending in "ok" mean success and the middle part is shown as the
                    // value; any other outcome with three parts, or a count other than two or
                    // three, leaves the spinner visible.
                    if (cvresult.length == 3) {
                        if (cvresult[2].equals("ok")) {
                            cvvalue.setText(cvresult[1]);
                            spinner.setVisibility(View.INVISIBLE);
                        }
                    } else if (cvresult.length == 2) {
                        // Two parts are a failure: "error" shows the read-error message, and
                        // anything else shows the generic message.
                        if (cvresult[1].equals("error")) {
                            spinner.setVisibility(View.INVISIBLE);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.label7_activity_cv), Toast.LENGTH_SHORT).show();
                        } else {
                            spinner.setVisibility(View.INVISIBLE);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.label5_activity_cv), Toast.LENGTH_SHORT).show();
                        }
                    }

                }
                // Uses the same parsing as a read, but success only hides the spinner because the
                // value field already holds what was written.
                if (eventreference.equals("RtDriveWriteCv")) { //it was a cv write request
                    String splittedvalue = ValueToArray[2].split(" ")[1];
                    splittedvalue = splittedvalue.substring(splittedvalue.indexOf("[") + 1);
                    splittedvalue = splittedvalue.substring(0, splittedvalue.indexOf("]"));
                    String[] cvresult = splittedvalue.split(",");
                    if (cvresult.length == 3) {
                        if (cvresult[2].equals("ok")) {
                            spinner.setVisibility(View.INVISIBLE);
                        }
                    } else if (cvresult.length == 2) {
                        if (cvresult[1].equals("error")) {
                            spinner.setVisibility(View.INVISIBLE);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.label6_activity_cv), Toast.LENGTH_SHORT).show();
                        } else {
                            spinner.setVisibility(View.INVISIBLE);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.label5_activity_cv), Toast.LENGTH_SHORT).show();
                        }
                    }
                }



            }

        }

        if ((ValueToArray[0].startsWith("<EVENT 1>")) || (ValueToArray[0].startsWith("<REPLY get(1,status)>"))) {

            if (ValueToArray[1].contains("[GO]")) {

            }
            if (ValueToArray[1].contains("[STOP]")) {

            }
        }
    }

    /**
     * Called with the received text, which may hold several replies; each is decoded as soon as
     * its "<END " line is reached. Lines after the last END line are not decoded.
     */
    public void analyseCommand(String Frame) {
        String[] lastcommandsegment;
        int Index;

        String valuetosend = "";

        lastcommandsegment = Frame.split("\n");
        for (Index = 0; Index < lastcommandsegment.length; Index++) {
            if (!lastcommandsegment[Index].startsWith("<END ")) {
                valuetosend += lastcommandsegment[Index] + "\n";
            } else if (lastcommandsegment[Index].startsWith("<END ")) {
                valuetosend += lastcommandsegment[Index] + "\n";
                decodeCommand(valuetosend);
                valuetosend = "";
            }
        }
        // Clears the shared receive buffer after each call, so an unfinished block is dropped, not
        // kept for the next call.
        NetworkTask.receiveframe = "";
    }

    /**
     * Accepts only a non-empty CV number other than zero; the "000" placeholder parses to 0 and is
     * rejected, so together with setValue the number must be 1 to 1024.
     */
    private boolean checkCvValue() {

        if (cvnumber.getText().toString().equals("")) {
            return false;
        }

        if (Integer.parseInt(cvnumber.getText().toString()) == 0)
            return false;
        else
            return true;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no field selected, only Read, Write and the two editor buttons go on; digit and
            // delete presses just show a message.
            if (cvcaseselected == 0) {  //no case selected
                if ((v.getId() != R.id.btwrite) && (v.getId() != R.id.btread) && (v.getId() != R.id.btbinary) && (v.getId() != R.id.btadressloc)) {
                    Toast.makeText(v.getContext(), getResources().getString(R.string.message_selectcv), Toast.LENGTH_SHORT).show();
                    return;
                }

            }
            switch (v.getId()) {
                case R.id.bt0:
                    setValue(v, "0");
                    break;
                case R.id.bt1:
                    setValue(v, "1");
                    break;
                case R.id.bt2:
                    setValue(v, "2");
                    break;
                case R.id.bt3:
                    setValue(v, "3");
                    break;
                case R.id.bt4:
                    setValue(v, "4");
                    break;
                case R.id.bt5:
                    setValue(v, "5");
                    break;
                case R.id.bt6:
                    setValue(v, "6");
                    break;
                case R.id.bt7:
                    setValue(v, "7");
                    break;
                case R.id.bt8:
                    setValue(v, "8");
                    break;
                case R.id.bt9:
                    setValue(v, "9");
                    break;

                case R.id.btdel:
                    // Reads the text back from the field first, so edits made elsewhere are
                    // included; deleting the last digit leaves an empty field, which setValue
                    // accepts.
                    if (cvcaseselected == 1) {

                        cvnum = cvnumber.getText().toString();

                        if (cvnum.length() >= 1) {
                            cvnum = cvnum.substring(0, cvnum.length() - 1);
                            cvnumber.setText(cvnum);
                        }
                    } else {

                        cvval = cvvalue.getText().toString();

                        if (cvval.length() >= 1) {
                            cvval = cvval.substring(0, cvval.length() - 1);
                            cvvalue.setText(cvval);
                        }
                    }
                    break;
                case R.id.btread: {
                    // Clears the old value so it is not taken for a new read result.
                    cvvalue.setText("");
                    readingmode = true;

                    // The break inside the if ends the case after sending; the messages below run
                    // only when the CV number check fails.
                    if (checkCvValue()) {
                        spinner.setVisibility(View.VISIBLE);

                        oktosend = true;

                        MainActivity.networktask.SendDataToNetwork("request(5,view)");


                        break;
                    }
                    // No selection means no field was ever touched; otherwise the number is empty
                    // or zero.
                    if (cvcaseselected == 0) {  //no case selected
                        Toast.makeText(v.getContext(), getResources().getString(R.string.message_selectcv), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(v.getContext(), getResources().getString(R.string.message_incorrectcvnumber), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case R.id.btwrite: {

                    readingmode = false;
                    // A write needs a value.
                    if (cvvalue.getText().toString().isEmpty()) {
                        Toast.makeText(v.getContext(), getResources().getString(R.string.message_incorrectcvvalue), Toast.LENGTH_SHORT).show();
                        break;
                    }



                    if (checkCvValue()) {
                        spinner.setVisibility(View.VISIBLE);

                        oktosend = true;

                        MainActivity.networktask.SendDataToNetwork("request(5,view)");

                        break;
                    }
                    if (cvcaseselected == 0) {  //no case selected
                        Toast.makeText(v.getContext(), getResources().getString(R.string.message_selectcv), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(v.getContext(), getResources().getString(R.string.message_incorrectcvnumber), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case R.id.btadressloc:
                    // Request code 2: onActivityResult reads no data for it and only registers
                    // this screen again.
                    Intent intent = new Intent(Cv.this, CvLoco.class);
                    startActivityForResult(intent, 2);

                    break;
                case R.id.btbinary:
                    Intent intentbinary = new Intent(Cv.this, CvBinary.class);
                    // The current value text goes to the binary editor as "CvValue", and the
                    // edited value returns under request code 1.
                    intentbinary.putExtra("CvValue", cvvalue.getText().toString());
                    startActivityForResult(intentbinary, 1);

                    break;

            }
        }

    };

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Replaces the value field with the "cvval" extra, without checking resultCode.
            String value = data.getStringExtra("cvval");
            cvvalue.setText(value);
        }
        if (requestCode == 2) {
            MainActivity.activityName = "CV";
            NetworkTask.mParentActivity=this;
        }
    }

    /**
     * On touch-down, selects the touched field for keypad input, highlights it and clears the
     * other field's highlight.
     */
    public class CustomTouchListener implements View.OnTouchListener {


        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // show interest in events resulting from ACTION_DOWN
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (view.getId()==R.id.cvnumber || view.getId()==R.id.tvcvnumber) {      //selection is on cvnumber for write
                    // Fills an empty value field with the "000" placeholder so that both fields
                    // hold text; the second branch does the same for the number field.
                    if (cvvalue.getText().toString().isEmpty()) {
                        cvval="000";
                        cvvalue.setText(cvval);
                    }
                    cvcaseselected=1;
                    // The background is set again before it is cast, so rounded_corner must
                    // inflate to a GradientDrawable or the cast throws.
                    cvnumber.setBackgroundResource(R.drawable.rounded_corner);
                    GradientDrawable bgShape = (GradientDrawable) cvnumber.getBackground();
                    bgShape.setColor(Color.parseColor("#0F7EBC"));

                    cvvalue.setBackgroundResource(R.drawable.rounded_corner);
                    bgShape = (GradientDrawable) cvvalue.getBackground();
                    bgShape.setColor(Color.TRANSPARENT);
                }

                if (view.getId()==R.id.cvvalue || view.getId()==R.id.tvcvvalue) {      //selection is on cvvalue for write
                    if (cvnumber.getText().toString().isEmpty()) {
                        cvnum="000";
                        cvnumber.setText(cvnum);
                    }
                    cvcaseselected=2;
                    cvvalue.setBackgroundResource(R.drawable.rounded_corner);
                    GradientDrawable bgShape = (GradientDrawable) cvvalue.getBackground();
                    bgShape.setColor(Color.parseColor("#0F7EBC"));

                    cvnumber.setBackgroundResource(R.drawable.rounded_corner);
                    bgShape = (GradientDrawable) cvnumber.getBackground();
                    bgShape.setColor(Color.TRANSPARENT);


                }


            }

            // Returning false leaves the event unconsumed, so the views' normal touch handling
            // still runs.
            return false;
        }
    }

}
