/*
 * Portrait home menu whose five buttons share one click listener that switches on the view id. The
 * about and locomotive buttons start AboutActivity and MainActivity. The configuration, accessory
 * and route buttons first check the static MainActivity.isconnected. When it is true they act
 * through the static MainActivity.activity instance, so that instance must already exist;
 * otherwise they show a warning dialog.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.PopupMenu;

public class MenuActivity extends Activity {
	private Button btConfiguration,btLocomotives,btAccessoires,btItineraires,btApropos;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);	   
		btConfiguration= (Button)findViewById(R.id.btconfiguration);
        btConfiguration.setOnClickListener(onClickListener);
		btLocomotives = (Button)findViewById(R.id.btlocomotives);
        btLocomotives.setOnClickListener(onClickListener);
		btAccessoires = (Button)findViewById(R.id.btaccessoires);
        btAccessoires.setOnClickListener(onClickListener);
		btItineraires = (Button)findViewById(R.id.btitineraires);
        btItineraires.setOnClickListener(onClickListener);
		btApropos = (Button)findViewById(R.id.btapropos);
        btApropos.setOnClickListener(onClickListener);	
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
   	}

   
       private OnClickListener onClickListener = new OnClickListener() {
    	   
		public void onClick(View v) {		
		    Intent intent; 		
			switch (v.getId()) {
			
			case R.id.btapropos:			  
				intent = new Intent(MenuActivity.this, AboutActivity.class);
				startActivity(intent);				 
		      break;
		
			case R.id.btconfiguration:	
			if (MainActivity.isconnected==true) {
				// MainActivity's menu item opens the screen with its lists; the result returns there.
				PopupMenu menu = new PopupMenu(MenuActivity.this, v);
				menu.inflate(R.menu.main);
				// The popup menu is only inflated, never shown, to obtain the MenuItem with id
				// action_settings1 from the main menu resource. Passing it to MainActivity's
				// handler runs the same code as picking that item there.
				MainActivity.activity.onOptionsItemSelected(menu.getMenu().findItem(R.id.action_settings1));
			} else {
				ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
			}
		      break;

			case R.id.btaccessoires:
			if (MainActivity.isconnected==true) {
				// Simulates a tap on the btAc1 button in MainActivity's layout, reusing whatever
				// click handling that screen attached to it.
				MainActivity.activity.findViewById(R.id.btAc1).performClick();
			} else {
				ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
			}
		      break;
		
			case R.id.btlocomotives:
				// Started without checking the connection, unlike the three entries that call into
				// MainActivity.activity.
				intent = new Intent(MenuActivity.this, MainActivity.class);
				startActivity(intent);
		      break;
		
			case R.id.btitineraires:
			if (MainActivity.isconnected==true) {
				// Request 3: MainActivity takes the frames back when the screen closes.
				intent = new Intent(MenuActivity.this, RouteCreateActivity.class);
				MainActivity.activity.startActivityForResult(intent, 3);
			} else {
				ShowErrorMessage(getResources().getString(R.string.message_notconnected),"WARNING");
			}
		      break;
		    }
		     
		  }
        };

	private void ShowErrorMessage(final String message, String title) {
		// The title string picks the icon in MessageBox; "WARNING" shows the warning image.
		MessageBox alert = new MessageBox();
		alert.showDialog(MenuActivity.this, message, title);
	}
     
	};
