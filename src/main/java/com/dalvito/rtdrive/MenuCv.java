/*
 * Two-button menu leading to CV screens. onCreate copies the ListLocos list and the LocoSelected
 * string from its starting intent. The main button forwards both unchanged to CvPom, while the
 * prog button opens Cv with no extras.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import java.util.ArrayList;

public class MenuCv extends Activity {
	private Button btCvProg,btCvMain;
	private ArrayList<String>splistlocos = new ArrayList<String>();
	private String locoselected;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_cv);
		btCvProg = (Button)findViewById(R.id.btcvprog);
        btCvProg.setOnClickListener(onClickListener);
		btCvMain = (Button)findViewById(R.id.btcvmain);
        btCvMain.setOnClickListener(onClickListener);	
        Intent intent = getIntent();
        // getStringArrayListExtra returns null when the extra is absent, which replaces the
        // initial empty list, and that null is then forwarded as is.
        splistlocos=intent.getStringArrayListExtra("ListLocos");
        locoselected = intent.getStringExtra("LocoSelected");
         
	}
    
       private OnClickListener onClickListener = new OnClickListener() {
    	   
 		public void onClick(View v) {		
 		    Intent intent; 		
 			switch (v.getId()) {
 			
 			case R.id.btcvmain:			  
 				intent= new Intent(MenuCv.this,CvPom.class);
            	 intent.putExtra("ListLocos", splistlocos);
                 intent.putExtra("LocoSelected",locoselected);
 				startActivity(intent);
 		      break;
 		
 			case R.id.btcvprog:
 				// Cv gets no locomotive data, unlike CvPom.
 				intent = new Intent(MenuCv.this, Cv.class);
 				startActivity(intent);
 		      break;
 		    }
 		     
 		  }
         };
}
