package com.dalvito.rtdrive;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen, opened from the menu and from the main screen; it only shows its layout.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}
}
