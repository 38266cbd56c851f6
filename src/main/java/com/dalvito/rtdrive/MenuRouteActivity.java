/*
 * Route menu with add, modify and delete buttons. An emptydatabase flag, taken from the size of
 * SQLiteDatabaseHandler.findAllRoutes(), is computed in onCreate and recomputed whenever a screen
 * started with request code 1 returns. While the flag is true, modify and delete show a warning
 * instead of opening their screens. All three screens are started for result 1, so the flag
 * follows any change they make.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import java.util.LinkedList;
import java.util.List;

public class MenuRouteActivity extends Activity {

	private Button btAddRoute,btDeleteRoute,btModifyRoute;
	private Button button;
	final Context context = this;
	private boolean emptydatabase;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_route);
	
		getActionBar().setTitle(R.string.title_activity_menu_route);
		btAddRoute = (Button)findViewById(R.id.btadd);
        btAddRoute.setOnClickListener(onClickListener);
		btModifyRoute = (Button)findViewById(R.id.btmodify);
        btModifyRoute.setOnClickListener(onClickListener);
		btDeleteRoute = (Button)findViewById(R.id.btdelete);
        btDeleteRoute.setOnClickListener(onClickListener);
        SQLiteDatabaseHandler db = new SQLiteDatabaseHandler(this);        
        int listroutesize;        
        List<Accessory>RoutesList= new LinkedList<Accessory>();        
 		listroutesize=db.findAllRoutes().size();
 		// Example: no stored routes gives size 0 and sets the flag true; three routes give false.
 		if(listroutesize>0)emptydatabase=false;else emptydatabase= true;      
 		// Each check opens its own handler and closes it after counting.
 		db.close();
 		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) 
	   { 
	      // resultCode is not examined, so the count is refreshed even when the child screen
	      // returns RESULT_CANCELED, for example after back.
	      if(requestCode == 1) 
	      { 
	    	  SQLiteDatabaseHandler db = new SQLiteDatabaseHandler(this);        
      int listroutesize;        
      List<Accessory>RoutesList= new LinkedList<Accessory>();      
      listroutesize=db.findAllRoutes().size();
	db.close();
		if(listroutesize>0)emptydatabase=false;else emptydatabase= true; 
	      } 
	   }
    

	  private OnClickListener onClickListener = new OnClickListener() {

		public void onClick(View v) {		
		    Intent intent; 		
			switch (v.getId()) {
			// Adding is not gated by the flag, so it works on an empty database.
			case R.id.btadd:			  
				intent = new Intent(MenuRouteActivity.this, RouteCreateActivity.class);
				startActivityForResult(intent,1);
		      break;
		      
			case R.id.btdelete:	
			  if(emptydatabase)ShowMessage(getResources().getString(R.string.message_emptydata));
			  else{
			  intent = new Intent(MenuRouteActivity.this, RouteDeleteActivity.class);
			  startActivityForResult(intent,1);}
		      break;
		
			case R.id.btmodify:
				if(emptydatabase)ShowMessage(getResources().getString(R.string.message_emptydata));
                 else{
				intent = new Intent(MenuRouteActivity.this, RouteModifyActivity.class);
				startActivityForResult(intent,1);}
		      break;
		
		    }
		     
		  }
        };
        private void ShowMessage(String message) {
            final MessageBox customDialog = new MessageBox();	
          	// The title contains WARNING, so MessageBox shows the warning icon.
          	customDialog.showDialog(MenuRouteActivity.this,message, "WARNING ");	
         }     
	};
