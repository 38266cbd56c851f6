/*
 * Drives the Settings screen, the About screen and the MobileControl II integration from
 * MainActivity against the station. Settings are picked through the number pickers' displayed
 * labels and saved when the screen is torn down. They are then read back from RtDrive.cfg, from a
 * static of MainActivity and from a reopened screen, before a connect uses them. The device test
 * makes Robolectric report an ESU manufacturer, which the after-method resets, and checks the
 * commands and LED states that the knob and the stop key produce.
 */
package com.dalvito.rtdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import eu.esu.mobilecontrol2.sdk.MobileControl2;
import eu.esu.mobilecontrol2.sdk.StopButtonFragment;
import eu.esu.mobilecontrol2.sdk.ThrottleFragment;

/** Settings, About and the MobileControl II, each from MainActivity. */
public class SettingsAndDeviceTest extends StationTest {

	/** The Settings screen's port picker holds only the station's own port. */
	@Override
	protected int port() {
		// This port ends up as the second line of the saved RtDrive.cfg, which the first test
		// checks.
		return 15471;
	}

	@After
	public void resetDevice() {
		// Puts back the manufacturer that the MobileControl test sets, so later tests do not run
		// as on an ESU device.
		ShadowBuild.reset();
	}

	/** Turns a picker to the label a user reads on it. */
	private static void pick(Activity screen, int id, String label) {
		NumberPicker picker = (NumberPicker) screen.findViewById(id);
		// The picker's value is its minimum plus the label's index among the displayed values;
		// with labels "0" to "255" starting at minimum 0, the label "127" gives value 127.
		picker.setValue(picker.getMinValue() + Arrays.asList(picker.getDisplayedValues()).indexOf(label));
	}

	/** The label a picker shows. */
	private static String shown(Activity screen, int id) {
		NumberPicker picker = (NumberPicker) screen.findViewById(id);
		// The inverse of pick: the value less the minimum indexes the displayed labels.
		return picker.getDisplayedValues()[picker.getValue() - picker.getMinValue()];
	}

	/** Picks a loco in the main screen's spinner. */
	private static void select(MainActivity main, String loco) {
		Spinner locos = (Spinner) main.findViewById(R.id.sploco);
		@SuppressWarnings("unchecked") ArrayAdapter<String> names = (ArrayAdapter<String>) locos.getAdapter();
		// getPosition gives the adapter index of the exact spinner text, such as "V 60 (60)".
		locos.setSelection(names.getPosition(loco));
	}

	private static String read(String file) throws Exception {
		// Reads the app's private file as one string, with its CRLF line ends kept.
		InputStream in = RuntimeEnvironment.getApplication().openFileInput(file);
		String text = new String(in.readAllBytes());
		in.close();
		return text;
	}

	@Test
	public void settingsAreSavedOnLeavingAndTheNextConnectUsesThem() throws Exception {
		// First run: no settings yet.
		RuntimeEnvironment.getApplication().deleteFile("RtDrive.cfg");
		// Clearing the static address along with the file makes MainActivity start as it would on
		// a first run.
		MainActivity.ipaddressofserver = null;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<ConfigActivity> settings = Robolectric.buildActivity(ConfigActivity.class, intent).setup();
		ConfigActivity config = settings.get();
		// Before any pick, the info label shows the device's address as Utils.getIPAddress(true)
		// reports it.
		assertEquals(Utils.getIPAddress(true), ((TextView) config.findViewById(R.id.ipaddressinfo)).getText().toString());
		pick(config, R.id.IP1, "127");
		pick(config, R.id.IP2, "0");
		pick(config, R.id.IP3, "0");
		pick(config, R.id.IP4, "1");
		((CheckBox) config.findViewById(R.id.usemph)).setChecked(true);
		((EditText) config.findViewById(R.id.timeoutcon)).setText("500");
		// Tearing the screen down is what writes the file, so the checks below come only after
		// destroy.
		settings.pause().stop().destroy();
		// Delivers the screen's result to main as a cancel; main's timeout then reads 500, the
		// value typed in the screen.
		shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
		// The file holds the address, the port, the image flag, the mph flag and the timeout, one
		// per line, each ended by CRLF.
		assertEquals("127.0.0.1\r\n15471\r\nFALSE\r\nTRUE\r\n500\r\n", read("RtDrive.cfg"));
		assertEquals(500, MainActivity.timeoutconnection);
		// A new screen built from the same intent must show the saved values rather than defaults.
		ConfigActivity again = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
		assertEquals("127.0.0.1", shown(again, R.id.IP1) + "." + shown(again, R.id.IP2) + "."
				+ shown(again, R.id.IP3) + "." + shown(again, R.id.IP4));
		assertTrue(((CheckBox) again.findViewById(R.id.usemph)).isChecked());

		main.findViewById(R.id.btConnect).performClick();
		Spinner locos = (Spinner) main.findViewById(R.id.sploco);
		waitFor("the loco list", () -> locos.getCount() > 1);
		select(main, "V 60 (60)");
		// get(1001, dir, speed) is the query that follows picking V 60, whose object id is 1001.
		waitForCommand("get(1001, dir, speed)");
		main.findViewById(R.id.btLoc).performClick();
		// The saved mph flag shows as the Mph unit on the loco view.
		assertEquals("Mph", ((TextView) main.findViewById(R.id.speedunit)).getText().toString());
	}

	@Test
	public void theMenuOpensAbout() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_settings2);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		// The About text is the first child of the content frame and must equal the about_text
		// string.
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.about_text), text.getText().toString());
	}

	@Test
	public void onTheMobileControlTheKnobStopKeyAndLedsDriveTheStation() throws Exception {
		ShadowBuild.setManufacturer("ESU");
		// Both LEDs start off, so the states read later come from this test.
		MobileControl2.setLedState(1, false);
		MobileControl2.setLedState(2, false);
		MainActivity main = connectedMain();
		waitForCommand("request(1000, control, force)");
		ThrottleFragment knob = (ThrottleFragment) main.getSupportFragmentManager().findFragmentByTag("mc2:throttle");
		StopButtonFragment stopKey = (StopButtonFragment) main.getSupportFragmentManager().findFragmentByTag("mc2:stopKey");
		// With the knob present, the frame of the on-screen speed seekbar is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.frame_cran_vitesse).getVisibility());

		// A move of the seekbar moves the knob: step 7 of 28.
		((SeekBar) main.findViewById(R.id.cran_vitesse)).setProgress(7);
		// Integer arithmetic: 7 * 255 / 28 = 1785 / 28 = 63, the knob position for step 7.
		waitFor("the knob", () -> knob.getPosition() == 7 * 255 / 28);

		// BR 01 drives in 28 steps: the knob's 0..255 is scaled, with dead zones at both ends.
		knob.turnKnob(128);
		waitForCommand("set(1000, speedstep[14])");
		knob.turnKnob(250);
		waitForCommand("set(1000, speedstep[28])");
		knob.turnKnob(9);
		waitForCommand("set(1000, speedstep[0])");
		// V 60 drives in km/h up to 120 with 126 steps: position 128 is 60 km/h, step 63.
		selectLoco(main, "V 60 (60)");
		knob.turnKnob(128);
		waitForCommand("set(1001, speedstep[63])");

		// The stop key toggles power like btStopRun; the LEDs follow.
		assertEquals("on", MobileControl2.getLedState(2));
		// A press and release of the stop key sends set(1,stop), changes btStopRun's label to
		// Stop, turns LED 2 off and, on the station's stop event, sets LED 1 to "250/250".
		stopKey.pressStopButton();
		stopKey.releaseStopButton();
		waitForCommand("set(1,stop)");
		assertEquals("Stop", ((TextView) main.findViewById(R.id.btStopRun)).getText().toString());
		assertEquals("off", MobileControl2.getLedState(2));
		waitFor("the red LED blinking on the stop event", () -> "250/250".equals(MobileControl2.getLedState(1)));
		// The second press alone, with no release, already sends set(1,go) and swaps the LEDs
		// back.
		stopKey.pressStopButton();
		waitForCommand("set(1,go)");
		assertEquals("off", MobileControl2.getLedState(1));
		assertEquals("on", MobileControl2.getLedState(2));
	}
}
