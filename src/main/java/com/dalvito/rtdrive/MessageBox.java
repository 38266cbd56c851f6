/*
 * Shows modal message dialogs built from the customdialog layout. Each has no title bar, cannot be
 * cancelled, shows the message text and takes an icon picked by keywords in the third argument.
 * The layout's button dismisses the dialog. showDialogWait builds the same dialog and also calls
 * the activity's onBackPressed once it is dismissed, so the calling screen is left after the user
 * closes the message.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class MessageBox {

	public void showDialog(final Activity activity, String msg, String valeurMessage) {
		final Dialog dialog = new Dialog(activity);	
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The back key and outside touches do not close it, so the button is the way out.
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.customdialog);
		TextView text = (TextView) dialog.findViewById(R.id.text_dialog);
		text.setText(msg);
		ImageView image = (ImageView) dialog.findViewById(R.id.a);
        // The keyword tests are independent and run in this order, so when several keywords appear
        // the last match wins: "ERROR WARNING" ends with the warning icon. With no keyword, the
        // layout's own image stays.
        if(valeurMessage.contains("ERROR")) image.setImageResource(R.drawable.error);
        if(valeurMessage.contains("INFORMATION")) image.setImageResource(R.drawable.information);
        if(valeurMessage.contains("WARNING")) image.setImageResource(R.drawable.warning);
        if(valeurMessage.contains("QUESTION")) image.setImageResource(R.drawable.question);
	
		Button dialogButton = (Button) dialog.findViewById(R.id.btn_dialog);
		dialogButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	public void showDialogWait(final Activity activity, String msg, String valeurMessage) {
		final Dialog dialog = new Dialog(activity);	
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.customdialog);
		TextView text = (TextView) dialog.findViewById(R.id.text_dialog);
		text.setText(msg);
		ImageView image = (ImageView) dialog.findViewById(R.id.a);
        if(valeurMessage.contains("ERROR")) image.setImageResource(R.drawable.error);
        if(valeurMessage.contains("INFORMATION")) image.setImageResource(R.drawable.information);
        if(valeurMessage.contains("WARNING")) image.setImageResource(R.drawable.warning);
        if(valeurMessage.contains("QUESTION")) image.setImageResource(R.drawable.question);
	
		Button dialogButton = (Button) dialog.findViewById(R.id.btn_dialog);
		dialogButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	      		
    
        // Leave the calling screen once the dialog is closed
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
            	// Fires after the button's dismiss, so the message is read before the screen goes
            	// back.
            	activity.onBackPressed();
            }

           });
		dialog.show();
	}
}
