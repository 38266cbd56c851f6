/*
 * Lets the user pick two locomotives from a stored list and keeps the chosen pair in a private
 * file. onCreate first wires both spinners. It then reads the sorted name list into their
 * adapters, and only after that reads the saved pair to restore the selections. This order is
 * needed because the restore looks each name up in the adapters. Every selection in either spinner
 * rewrites the whole file with both current names, one per line.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectionLocomotiveActivity extends Activity implements OnItemSelectedListener {
	
	Spinner sp1, sp2;
    ArrayAdapter<String> adp1, adp2;
    String selLoc1, selLoc2;
    
	/**
	 * One list backs both adapters. It is filled from RtDrive_ListeLocos.cfg.
	 */
	List<String> listlocos = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selection_locomotive);
		
		// The spinners must be found before readListeLocos runs, because that method gives them
		// their adapters.
		addListenerOnSpinnerItemSelection();
		
		try {
			// This must run before readDataSelLoc, which calls getPosition on adp1 and adp2, and
			// those are only created here.
			readListeLocos();
			readDataSelLoc();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.selection_locomotive, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed and does nothing.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Show alert message
	private void ShowErrorMessage(String errorMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("RtDrive Information");
		builder.setMessage(errorMsg);
		// A null listener means OK only dismisses the dialog.
		builder.setNeutralButton("OK", null);
		// Create and show the control box.
		builder.create().show();
		return;
	}
	
	// Choice the locomotive
	public void addListenerOnSpinnerItemSelection() {
		sp1 = (Spinner) findViewById(R.id.cbLoc1);
		sp1.setOnItemSelectedListener(this);
		sp2 = (Spinner) findViewById(R.id.cbLoc2);
		sp2.setOnItemSelectedListener(this);
	}

	/**
	 * Both spinners share this listener, and the parent's id tells which stored name to update.
	 * Either change saves both names together.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		switch (parent.getId()) {
		case R.id.cbLoc1:
			// On selection1 event
			sp1.setSelection(pos);
			selLoc1 = (String) sp1.getSelectedItem();
			try {
				saveData();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			break;

		case R.id.cbLoc2:
			// On selection 2 event
			sp2.setSelection(pos);
			selLoc2 = (String) sp2.getSelectedItem();
			try {
				saveData();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			break;

		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	// Save Data Selected Locomotive
	private void saveData() throws FileNotFoundException {
		// MODE_PRIVATE replaces any earlier contents, so each save writes a fresh two-line file.
		// Line one is the first spinner's name and line two is the second's, each ended by CRLF.
		FileOutputStream oss = openFileOutput("RtDrive_LocSel.cfg",
				Context.MODE_PRIVATE);
		OutputStreamWriter outStreamWriter = new OutputStreamWriter(oss);
		try {
			outStreamWriter.write(selLoc1 + "\r\n");
			outStreamWriter.write(selLoc2 + "\r\n");
			outStreamWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Read Data Selected Locomotive
	private void readDataSelLoc() throws IOException {
		FileInputStream iss;
		try {
			iss = openFileInput("RtDrive_LocSel.cfg");
			if (iss != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(iss);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				String receiveString = "";
				int i = 1;
				// Lines are matched by position. The first line restores spinner one and the
				// second restores spinner two. The counter stops at 2, so any further line also
				// goes to case 2 and overwrites selLoc2. For example, in a three-line file the
				// third line becomes the second choice.
				while ((receiveString = bufferedReader.readLine()) != null) {
					switch (i) {
					case 1:
						selLoc1 = receiveString;
						sp1.setSelection(adp1.getPosition(receiveString));
						break;
					case 2:
						selLoc2 = receiveString;
						sp2.setSelection(adp2.getPosition(receiveString));
						break;
					}

					if (i < 2) {
						i++;
					}
				}
				iss.close();
				return;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	
	// Read List of Locomotives
	private void readListeLocos() throws IOException {
		FileInputStream iss;
		try {
			iss = openFileInput("RtDrive_ListeLocos.cfg");
			if (iss != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(iss);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				String receiveString = "";
				// Clearing first keeps a second read from duplicating entries.
				listlocos.clear();
				
				while ((receiveString = bufferedReader.readLine()) != null) {
					listlocos.add(receiveString);
				}
				// Strings sort by their natural order, which is case-sensitive, so "Z1" comes
				// before "a1". Both spinners show this same order.
				Collections.sort(listlocos);
				iss.close();
				
				// 1
				adp1 = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listlocos);
				adp1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp1.setAdapter(adp1);
				// 2
				sp2 = (Spinner) findViewById(R.id.cbLoc2);
				adp2 = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listlocos);
				adp2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp2.setAdapter(adp2);
							
				return;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
}
