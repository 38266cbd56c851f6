/*
 * Shows a portrait-locked list of 31 entries and hands the tapped entry back to whichever activity
 * started it. Each entry is the localized function label followed by F1 to F31. onCreate installs
 * the click listener, builds the labels and binds them through an ArrayAdapter that uses the
 * simplerow row layout. A tap stores the 1-based position as a string under the "result" extra,
 * sets RESULT_OK and finishes. A caller must therefore start this screen for a result and parse
 * that string to read the choice.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

public class ListeFonctionsActivity extends Activity {

	
    /**
     * Kept as a field because the anonymous click listener reads it back after onCreate has
     * returned.
     */
    private ListView mainListView ;  
    private ArrayAdapter<String> listAdapter ;

    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_liste_fonctions);
	    
		// Locks the screen to portrait, as the other menu screens here also do.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		// Find the ListView resource.   
        mainListView = (ListView) findViewById( R.id.mainListView );  
        mainListView.setOnItemClickListener(new OnItemClickListener() {

  				public void onItemClick(AdapterView<?> parent, View view,
  						int position, long id) {
  					mainListView.getItemAtPosition(position);

  					// Return the 1-based function number to the caller
  					Intent returnIntent = new Intent();

  					// Row indexes start at 0 while labels start at F1, so one is added: tapping
  					// the third row gives position 2 and returns "3", which matches the F3 label.
  					// The value is sent as a String, not an int.
  					returnIntent.putExtra("result",String.valueOf(position+1));
  					setResult(RESULT_OK,returnIntent);     
  					// Finishing delivers the intent to the caller's onActivityResult.
  					finish();
  					
  					
  				}
          	});
               // Create and populate a List of function names.  
        String[] functions = new String[] {getResources().getString(R.string.message_function)+" F1",
        		getResources().getString(R.string.message_function)+ " F2", 
        		getResources().getString(R.string.message_function)+" F3",	
        		getResources().getString(R.string.message_function)+ " F4",
        		getResources().getString(R.string.message_function)+ " F5",
        		getResources().getString(R.string.message_function)+" F6",	
        		getResources().getString(R.string.message_function)+ " F7", 
        		getResources().getString(R.string.message_function)+ " F8",
        		getResources().getString(R.string.message_function)+ " F9",
        		getResources().getString(R.string.message_function)+" F10",	
        		getResources().getString(R.string.message_function)+" F11", 
        		getResources().getString(R.string.message_function)+" F12",
        		getResources().getString(R.string.message_function)+" F13",
        		getResources().getString(R.string.message_function)+" F14",	
        		getResources().getString(R.string.message_function)+" F15", 
        		getResources().getString(R.string.message_function)+" F16",
        		getResources().getString(R.string.message_function)+" F17",
        		getResources().getString(R.string.message_function)+" F18",	
        		getResources().getString(R.string.message_function)+" F19",	
        		getResources().getString(R.string.message_function)+" F20",
        		getResources().getString(R.string.message_function)+" F21",	
        		getResources().getString(R.string.message_function)+" F22", 
        		getResources().getString(R.string.message_function)+" F23",
        		getResources().getString(R.string.message_function)+" F24",	
        		getResources().getString(R.string.message_function)+" F25", 
        		getResources().getString(R.string.message_function)+" F26",
        		getResources().getString(R.string.message_function)+" F27",
        		getResources().getString(R.string.message_function)+" F28",	
        		getResources().getString(R.string.message_function)+" F29", 
        		getResources().getString(R.string.message_function)+" F30",
        		getResources().getString(R.string.message_function)+" F31"};

        // Array order is what links a row to its number: index i holds the label ending in F(i+1),
        // which the click handler relies on when it returns position+1.
        ArrayList<String> funcList = new ArrayList<String>();  
        // Copied into a growable ArrayList because Arrays.asList gives a fixed-size view, and
        // ArrayAdapter add or remove calls on such a list throw UnsupportedOperationException.
        funcList.addAll( new ArrayList<String>( Arrays.asList( functions ) ) );         	
       	listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, funcList );  
        mainListView.setAdapter(listAdapter);	
 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.liste_fonctions, menu);
		// Returning true lets the inflated menu be displayed.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed without any action; every other item goes to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
