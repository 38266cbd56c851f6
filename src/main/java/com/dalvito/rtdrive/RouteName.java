/*
 * Lets the user type or edit a route name and returns it through a static nameofroute field on one
 * of two other activities. If the launching intent carries a "RouteName" extra, the box is
 * prefilled and the save goes to RouteModifyActivity. Otherwise it goes to RouteCreateActivity.
 * Saving then closes the screen, so the caller reads that field only after this activity has
 * finished.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class RouteName extends Activity {

	private Button btSaveRoute;
	private EditText tbRouteName;
	/**
	 * True only when the intent supplied an existing name, and it picks which activity's field
	 * receives the result.
	 */
	private boolean modifname = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_name);

		tbRouteName = (EditText)findViewById(R.id.tbroutename);
		// Input is uppercased and capped at 16 characters, so typing "main line" gives "MAIN
		// LINE".
		tbRouteName.setFilters(new InputFilter[] { new InputFilter.AllCaps() , new InputFilter.LengthFilter(16)} );
		tbRouteName.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		    	switch(keyCode) {
		    	case KeyEvent.KEYCODE_ENTER:
		    		tbRouteName.requestFocus();
		    		break;
		    	}		        
		        // Returning false leaves the Enter key to the default handling as well.
		        return false;
		    }
		});
		
		String txt = getIntent().getStringExtra("RouteName");
		if (txt != null) {
			tbRouteName.setText(txt);
			modifname = true;
		}
		
		btSaveRoute = (Button)findViewById(R.id.btsaveroute);
		btSaveRoute.setOnClickListener(onClickListener);			
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
        	
        	switch (v.getId()) {
        	case R.id.btsaveroute:
        		if (modifname == false) {
        			RouteCreateActivity.nameofroute = tbRouteName.getText().toString();
        		} else {
        			RouteModifyActivity.nameofroute = tbRouteName.getText().toString();
        		}
        		onBackPressed();
        		break;
        	}
        }
    };

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
