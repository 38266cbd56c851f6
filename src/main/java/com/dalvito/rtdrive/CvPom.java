/*
 * Lets the user pick a locomotive, enter a CV number and value on an on-screen keypad, and read or
 * write that CV on the main track through the shared network task. Read and Write first send a
 * request(7,view) command and set readingmode. When the reply comes back through analyseCommand
 * and decodeCommand, the read or write set command is built from the fields and adrloco and sent.
 * The later EVENT 7 frame, matched by its reference, fills the value field or shows an error, and
 * hides the progress bar. Keypad digits go to whichever field cvcaseselected points at, chosen by
 * touching that field.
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class CvPom extends Activity implements AdapterView.OnItemSelectedListener {

	/**
	 * Replaced by the intent's list in onCreate; each entry's text is expected to hold the
	 * locomotive address between parentheses, which onItemSelected cuts out.
	 */
	private ArrayList<String> splistlocos = new ArrayList<>();
	private TextView cvnumber, cvvalue, tvcvnumber, tvcvvalue, tvinfo, inforailcom;
	private CheckBox cbaccessory;
	private Button bt0, bt1, bt2, bt3, bt4, bt5, bt6, bt7, bt8, bt9, btdel, btread, btwrite;
	private ImageButton btbinary, btloco;
	private ProgressBar spinner;
	private Spinner sploconame;
	/**
	 * adrloco is the address text cut from the selected spinner entry; it is inserted into the
	 * addr[...] part of the set commands.
	 */
	private String selectedloco, adrloco;
	/**
	 * Working copies of the two fields; "000" is a placeholder that the first keyed digit
	 * replaces.
	 */
	String cvnum = "000", cvval = "000";
	/**
	 * 0 means no field chosen yet, 1 the CV number field, 2 the CV value field; it decides which
	 * field digits and delete edit.
	 */
	int cvcaseselected = 0;
	/**
	 * Chooses whether decodeCommand sends the read or the write command when the view reply
	 * arrives.
	 */
	boolean readingmode = false;
	private boolean oktosend = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cv_pom);

		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		sploconame = (Spinner) findViewById(R.id.spmodlocomotivepom);
		sploconame.setOnItemSelectedListener(this);

		Intent intent = getIntent();

		// The sort on the next line needs this extra to be present; the sorted order also sets the
		// positions used when preselecting a locomotive.
		splistlocos = intent.getStringArrayListExtra("ListLocos");
		selectedloco = intent.getStringExtra("LocoSelected");

		Collections.sort(splistlocos, String.CASE_INSENSITIVE_ORDER);
		// Only the closed spinner view is restyled here; the dropdown rows use
		// spinner_center_item.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, splistlocos) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);

				((TextView) v).setGravity(Gravity.CENTER);
				((TextView) v).setTextColor(Color.parseColor("#FFFFFF"));
				((TextView) v).setTextSize(30);
				return v;
			}
		};

		adapter.setDropDownViewResource(R.layout.spinner_center_item); // The drop down view
		sploconame.setAdapter(adapter);

		cvnumber = (TextView) findViewById(R.id.cvnumberpom);
		cvvalue = (TextView) findViewById(R.id.cvvaluepom);
		tvcvnumber = (TextView) findViewById(R.id.tvcvnumberpom);
		tvcvvalue = (TextView) findViewById(R.id.tvcvvaluepom);

		cbaccessory = (CheckBox) findViewById(R.id.cbaccessorypom) ;
		inforailcom = (TextView) findViewById(R.id.tvrailcom);
		cbaccessory.setOnCheckedChangeListener(onCheckBoxClickListener);

		bt0 = (Button) findViewById(R.id.bt0pom); bt0.setOnClickListener(onClickListener);
		bt1 = (Button) findViewById(R.id.bt1pom); bt1.setOnClickListener(onClickListener);
		bt2 = (Button) findViewById(R.id.bt2pom); bt2.setOnClickListener(onClickListener);
		bt3 = (Button) findViewById(R.id.bt3pom); bt3.setOnClickListener(onClickListener);
		bt4 = (Button) findViewById(R.id.bt4pom); bt4.setOnClickListener(onClickListener);
		bt5 = (Button) findViewById(R.id.bt5pom); bt5.setOnClickListener(onClickListener);
		bt6 = (Button) findViewById(R.id.bt6pom); bt6.setOnClickListener(onClickListener);
		bt7 = (Button) findViewById(R.id.bt7pom); bt7.setOnClickListener(onClickListener);
		bt8 = (Button) findViewById(R.id.bt8pom); bt8.setOnClickListener(onClickListener);
		bt9 = (Button) findViewById(R.id.bt9pom); bt9.setOnClickListener(onClickListener);
		btdel = (Button) findViewById(R.id.btdelpom); btdel.setOnClickListener(onClickListener);

		btread = (Button) findViewById(R.id.btreadpom);
		btread.setOnClickListener(onClickListener);
		// Reading needs railcom: when MainActivity.railcom is "0" the Read button is disabled and
		// the info label is shown instead.
		if (MainActivity.railcom.equals("0")) {
			btread.setEnabled(false);
			inforailcom.setVisibility(View.VISIBLE);
		} else {
			btread.setEnabled(true);
			inforailcom.setVisibility(View.INVISIBLE);
		}
		
		btwrite = (Button) findViewById(R.id.btwritepom); btwrite.setOnClickListener(onClickListener);

		btbinary = (ImageButton) findViewById(R.id.btbinarypom); btbinary.setOnClickListener(onClickListener);
		btloco = (ImageButton) findViewById(R.id.btadresslocpom); btloco.setOnClickListener(onClickListener);

		// Touching either a field or its label selects that field for keypad input.
		cvnumber.setOnTouchListener( new CustomTouchListener());
		tvcvnumber.setOnTouchListener( new CustomTouchListener());
		cvvalue.setOnTouchListener( new CustomTouchListener());
		tvcvvalue.setOnTouchListener( new CustomTouchListener());

		spinner = (ProgressBar) findViewById(R.id.progressBar2pom);
		spinner.setVisibility(View.GONE);
		// mutate() gives this progress bar its own drawable state, so the color filter does not
		// spread to other views that share the drawable.
		Drawable draw = spinner.getIndeterminateDrawable().mutate();
		draw.setColorFilter(Color.parseColor("#8DFEFB"), PorterDuff.Mode.SRC_IN);
		spinner.setProgressDrawable(draw);
		spinner.setScaleY(4f);
		spinner.setScaleX(4f);

		// Setting the selection fires onItemSelected, which fills adrloco for the preselected
		// locomotive.
		if (selectedloco != null) {
			int spinnerPosition = adapter.getPosition(selectedloco);
			sploconame.setSelection(spinnerPosition);
		}

		// Marks this screen as the active one in MainActivity's shared state; onActivityResult
		// repeats this after CvLoco returns.
		MainActivity.activityName = "CVPOM";
		MainActivity.networktask.mParentActivity = this;
	}

	/**
	 * Appends the digit and parses the result, e.g. val "102" and digit "5" give 1025, which fails
	 * a maxval of 1024; an empty val with digit "7" gives 7.
	 */
	private boolean checkValue(String val, String digit, int maxval) {
		if (Integer.parseInt(val + digit) <= maxval) {
			return true;
		} else {
			return false;
			}
		}

	/**
	 * An empty number field, or one that parses to 0 such as the "000" placeholder, is refused.
	 */
	private boolean checkCvValue() {
		if (cvnumber.getText().toString().equals("")) {
			return false;
		} else {
			if (Integer.parseInt(cvnumber.getText().toString())==0) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Adds one digit to the selected field, refusing any digit that would push the CV number above
	 * 1024 or the value above 255.
	 */
	private void setValue(View v, String value) {
		if (cvcaseselected == 1) {
			// Clearing the zero placeholder first makes "000" followed by "5" read "5" rather than
			// "0005".
			if (cvnum.equals("000") || cvnum.equals("00") || cvnum.equals("0")) {
				cvnum = "";
				cvnumber.setText(cvnum);
			}
			if (checkValue(cvnum, value, 1024)) {
				cvnum = cvnum + value;
				cvnumber.setText(cvnum);
			} else {
				Toast.makeText(v.getContext(),
						getResources().getString(R.string.message_incorrectcvnumber),
						Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			// The field may have been replaced by a read result or the binary editor.
			cvval = cvvalue.getText().toString();
			// Example: a value field of "25" with digit "6" gives 256, over 255, so a toast is
			// shown and the field stays "25".
			if (cvval.equals("000") || cvval.equals("00") || cvval.equals("0")) {
				cvval = "";
				cvvalue.setText(cvval);
				}
			if (checkValue(cvval, value, 255)) {
				cvval = cvval + value;
				cvvalue.setText(cvval);
			} else {
				Toast.makeText(v.getContext(),
						getResources().getString(R.string.message_incorrectcvvalue),
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
	}

	/**
	 * On a press it highlights the touched field, makes the other transparent, and fills the other
	 * with "000" if empty, so both fields always have text after a selection.
	 */
	public class CustomTouchListener implements View.OnTouchListener {
		@Override public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if ((v.getId() == R.id.cvnumberpom) || (v.getId() == R.id.tvcvnumberpom)) {
					//If cv value is empty, fill it with 000 digits
					if (cvvalue.getText().toString().isEmpty()) {
						cvval = "000";
						cvvalue.setText(cvval);
						}
					cvcaseselected = 1;
					cvnumber.setBackgroundResource(R.drawable.rounded_corner);
					GradientDrawable gdg = (GradientDrawable) cvnumber.getBackground();
					gdg.setColor(Color.parseColor("#0F7EBC"));
					cvvalue.setBackgroundResource(R.drawable.rounded_corner);
					gdg = (GradientDrawable) cvvalue.getBackground();
					gdg.setColor(Color.TRANSPARENT);
					}
				if ((v.getId() == R.id.cvvaluepom) || (v.getId() == R.id.tvcvvaluepom)) {
					//If cv number is empty, fill it with 000 digits
					if (cvnumber.getText().toString().isEmpty()) {
						cvnum = "000";
						cvnumber.setText(cvnum);
						}
					cvcaseselected = 2;
					cvvalue.setBackgroundResource(R.drawable.rounded_corner);
					GradientDrawable gdg = (GradientDrawable) cvvalue.getBackground();
					gdg.setColor(Color.parseColor("#0F7EBC"));
					cvnumber.setBackgroundResource(R.drawable.rounded_corner);
					gdg = (GradientDrawable) cvnumber.getBackground();
					gdg.setColor(Color.TRANSPARENT);
					}
				}
			// Returning false leaves the touch event to the view's own handling.
			return false;
			}
		}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// Digit and delete keys need a selected field; Read, Write, Binary and the locomotive
			// button go on to their own handling.
			if (cvcaseselected == 0) {
				if ((view.getId() != R.id.btwritepom) && (view.getId() != R.id.btreadpom)
						&& (view.getId() != R.id.btbinarypom) && (view.getId() != R.id.btadresslocpom)) {
					Toast.makeText(view.getContext(),
							getResources().getString(R.string.message_selectcv),
							Toast.LENGTH_SHORT).show();
					return;
					}
				}

			switch (view.getId()) {
				case R.id.bt0pom:
					setValue(view, "0");
					break;
				case R.id.bt1pom:
					setValue(view, "1");
					break;

				case R.id.bt2pom:
					setValue(view, "2");
					break;

				case R.id.bt3pom:
					setValue(view, "3");
					break;

				case R.id.bt4pom:
					setValue(view, "4");
					break;

				case R.id.bt5pom:
					setValue(view, "5");
					break;

				case R.id.bt6pom:
					setValue(view, "6");
					break;

				case R.id.bt7pom:
					setValue(view, "7");
					break;

				case R.id.bt8pom:
					setValue(view, "8");
					break;

				case R.id.bt9pom:
					setValue(view, "9");
					break;

				// Removes the last character of the selected field, re-reading it from the screen
				// first; an empty field is left as is.
				case R.id.btdelpom:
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

				case R.id.btreadpom:
					// The value field is emptied before validation, so it is blank even when the
					// read is refused.
					cvvalue.setText("");
					readingmode = true;

					if (checkCvValue()) {		
						spinner.setVisibility(View.VISIBLE);
						oktosend = true;
						
						// Only the first step: the read command itself is sent from decodeCommand
						// once the reply to this request arrives.
						MainActivity.networktask.SendDataToNetwork("request(7,view)");
						}	else {
							if (cvcaseselected == 0)
								Toast.makeText(view.getContext(),
										getResources().getString(R.string.message_selectcv),
										Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(view.getContext(),
										getResources().getString(R.string.message_incorrectcvnumber),
										Toast.LENGTH_SHORT).show();
							return;
						}

					break;

				case R.id.btwritepom:
					readingmode = false;
					// A write needs a value.
					if (cvvalue.getText().toString().isEmpty()) {
						Toast.makeText(view.getContext(), getResources().getString(R.string.message_incorrectcvvalue), Toast.LENGTH_SHORT).show();
						return;
					}
					if (checkCvValue()) {
						spinner.setVisibility(View.VISIBLE);
						oktosend = true;
						MainActivity.networktask.SendDataToNetwork("request(7,view)");
						}
					else {
						if (cvcaseselected == 0)
							Toast.makeText(view.getContext(),
									getResources().getString(R.string.message_selectcv),
									Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(view.getContext(),
									getResources().getString(R.string.message_incorrectcvnumber),
									Toast.LENGTH_SHORT).show();
						return;
					}
					break;

				case R.id.btbinarypom:
					// The current value goes to CvBinary; its result comes back to
					// onActivityResult under request code 1.
					Intent intentbinary = new Intent(CvPom.this, CvBinary.class);
					intentbinary.putExtra("CvValue", cvvalue.getText().toString());
					startActivityForResult(intentbinary, 1);
					break;

				case R.id.btadresslocpom:
					Intent intentloco = new Intent(CvPom.this, CvLoco.class);
					// Request code 2 brings control back to onActivityResult, which re-registers
					// this screen.
					startActivityForResult(intentloco, 2);
					break;
				}
			}
		};

    /**
     * The listener takes no action; decodeCommand reads the checkbox state directly when it builds
     * the command.
     */
    CheckBox.OnCheckedChangeListener onCheckBoxClickListener = new CheckBox.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
		}
	};
	
	 @Override 
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	   super.onActivityResult(requestCode, resultCode, data); 
	     
	   // Code 1 copies the "cvval" extra from the result into the value field; code 2 restores
	   // this screen as the active one.
	   switch(requestCode) {
	      case(1) :
	          String recupvaleur = data.getStringExtra("cvval");
	          cvvalue.setText(recupvaleur);
	         break;
	      case(2) :
	    	  MainActivity.activityName = "CVPOM";
	    	  MainActivity.networktask.mParentActivity = this;
	      	break;
	      }
	     
	  } 
	
    //Spinner	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Example: an entry "Loco (3)" gives adrloco "3"; the text must contain "(" before ")" or
		// substring throws.
		switch (parent.getId()) {
		case R.id.spmodlocomotivepom:
			sploconame.setSelection(pos);
			adrloco = sploconame.getSelectedItem().toString().substring(sploconame.getSelectedItem().toString().indexOf("(") + 1, sploconame
					.getSelectedItem().toString().indexOf(")"));
			break;
				}
		}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Handles one complete frame: lines ending with an "<END" line, with lines[0] as the header.
	 */
	private void decodeCommand(String receiveframe) {

		// Cleared on every decoded frame.
		MainActivity.watchdog = false;
		// A frame's first line is its header and its last line is the "<END" status line.
		String lines[] = receiveframe.split("\n");
		String codemsg = lines[lines.length - 1];


		if (codemsg.startsWith("<END 0")) {
		}


		// Either OK variant of the view reply starts the second step.
		if (lines[0].startsWith("<REPLY request(7,view)>")) {
			if (lines[lines.length - 1].startsWith("<END 0 (OK)") || lines[lines.length - 1].startsWith("<END 0 (OK, but no view changed)")) {
				String sendcmd = "";

				if (readingmode) {
					String cvmode;
					if (!cbaccessory.isChecked()) {
						cvmode = "readdccpomloco";
						} else {
							cvmode = "readdccpomaccessory";
						}
					// Example with adrloco "3" and CV 29:
					// set(7,reference["RtDriveReadCvPom"],addr[3],
					// mode[readdccpomloco],cv[29],indexed[0]).
					sendcmd = "set(7,reference[\"RtDriveReadCvPom\"],addr[" + adrloco + "], mode[" + cvmode + "],cv["
							+ cvnumber.getText().toString() + "],indexed[0])";
				} else {
					String cvmode;
					if (!cbaccessory.isChecked()) {
						cvmode = "writedccpomloco";
					} else {
						cvmode = "writedccpomaccessory";
					}
					// The write form adds the value after a comma, e.g. cv[29,6].
					sendcmd = "set(7,reference[\"RtDriveWriteCvPom\"],addr[" + adrloco + "], mode[" + cvmode + "],cv["
							+ cvnumber.getText().toString() + "," + cvvalue.getText().toString() + "],indexed[0])";
				}

				MainActivity.networktask.SendDataToNetwork(sendcmd);
			}
		}

		if (lines[0].startsWith("<EVENT 7")) {
			if (lines[lines.length - 1].startsWith("<END 0 (OK)")) {
				String eventinfo = lines[1];
				String[] wordseq = eventinfo.split(" ");
				//                        <EVENT 8 [reference["0"]]: signal_state active[1]

				String eventnumber = wordseq[0];
				// A non-numeric first word throws NumberFormatException here.
				int event = Integer.parseInt(eventnumber);

				if (wordseq[1].contains("reference[")) {
					String reference = wordseq[1];
					// Keeps the text between [" and "], so reference["RtDriveReadCvPom"]] becomes
					// RtDriveReadCvPom.
					int positionbegin = reference.indexOf("[\"");
					reference = reference.substring(positionbegin + 2);
					int positionend = reference.indexOf("\"]");
					reference = reference.substring(0, positionend);

					if (reference.equals("RtDriveReadCvPom")) {
						String datainfo = lines[2];
						datainfo = datainfo.split("\\ ")[1];
						int positionbegin2 = datainfo.indexOf("[");
						datainfo = datainfo.substring(positionbegin2 + 1);
						int positionend2 = datainfo.indexOf("]");
						datainfo = datainfo.substring(0, positionend2);
						String[] cvresult = datainfo.split(",");

						// Three fields with "ok" show the value; two fields report "error" or
						// another failure; any other case leaves the progress bar showing.
						if (cvresult.length == 3) {
							if (cvresult[2].equals("ok")) {
								cvvalue.setText(cvresult[1]);
								spinner.setVisibility(View.INVISIBLE);
							}
						} else {
							if (cvresult.length == 2) {
								if (cvresult[1].equals("error")) {
									spinner.setVisibility(View.INVISIBLE);
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.label7_activity_cv), Toast.LENGTH_SHORT).show();
								} else {
									spinner.setVisibility(View.INVISIBLE);
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.label5_activity_cv), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}

					// Parsed like the read result; success only hides the progress bar, as there
					// is no value to show.
					if (reference.equals("RtDriveWriteCvPom")) {
						String datainfo = lines[2];
						datainfo = datainfo.split("\\ ")[1];
						int positionbegin2 = datainfo.indexOf("[");
						datainfo = datainfo.substring(positionbegin2 + 1);
						int positionend2 = datainfo.indexOf("]");
						datainfo = datainfo.substring(0, positionend2);
						String[] cvresult = datainfo.split(",");

						if (cvresult.length == 3) {
							if (cvresult[2].equals("ok")) {
								spinner.setVisibility(View.INVISIBLE);
							}
						} else {
							if (cvresult.length == 2) {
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
			}
		}
		if ((lines[0].startsWith("<EVENT 1>")) || (lines[0].startsWith("<REPLY get(1,status)>"))) {
			if (lines[1].contains("[GO]")) {
			}
			if (lines[1].contains("[STOP]")) {
			}
		}
	}

	/**
	 * Collects lines until one starts with "<END ", then hands that block to decodeCommand, so one
	 * buffer may carry several frames, e.g. a REPLY frame and then an EVENT frame give two calls.
	 */
	public void analyseCommand(String receiveframe){
		String templongframe = "";
		String lines[] = receiveframe.split("\n");

		String response = "";

		// Loop through all messages
		for (int i = 0; i < lines.length; i++) {
			if (!lines[i].startsWith("<END ")) {
				response = templongframe + lines[i] + "\n";
				templongframe = response;
			} else {
				response = templongframe + lines[i] + "\n";
				templongframe = "";
				decodeCommand(response);
			}
		}
		// Clearing the shared buffer keeps frames from being decoded twice; lines after the last
		// "<END" line are dropped with it.
		MainActivity.networktask.receiveframe = "";
	}

}
