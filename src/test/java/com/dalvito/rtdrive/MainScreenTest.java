/*
 * Exercises MainActivity over a live connection to the station: connecting, command order, loco
 * choice, each way of setting speed, direction, power, function buttons, screen cycling, the loco
 * picture and exiting. Each test sets main through connect, which waits for the chain of the loco
 * selected first. Tests then act on views and wait for commands the station records, or for the
 * screen to follow station events. ask sends commands to the station and returns its reply. The
 * @After step stops MainActivity's timer for any test that built main.
 */
package com.dalvito.rtdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The main screen's tasks, from MainActivity against the station stand-in. */
public class MainScreenTest extends StationTest {
	/**
	 * Set by connect or by a test itself; it stays null if a test stops before building the
	 * screen.
	 */
	private MainActivity main;

	/** The picture server listens on port 80, where the app looks for it. */
	@Override
	protected int httpPort() {
		// The picture server must be on port 80, where the app looks for it.
		return 80;
	}

	@After
	public void stopTimer() {
		// Stops the timer so it does not keep running after the test.
		if (main != null) main.stopTimertask(null);
	}

	/** Connects and waits for the chain of the loco the spinner selects first (BR 01, 1000). */
	private void connect() throws InterruptedException {
		main = connectedMain();
		waitForChain(main);
	}

	private void reconnect() throws InterruptedException {
		view(R.id.btConnect).performClick();
		// The toggle turns the connection off; the second click waits for the socket to close
		// first.
		waitFor("the socket to close", () -> NetworkTask.nsocket.isClosed());
		// The function count is zeroed before the toggle turns the connection on again.
		main.numberoffunctions = 0;
		view(R.id.btConnect).performClick();
		waitForChain(main);
	}

	private <T extends View> T view(int id) {
		return main.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static void touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// The touch lands at height mid-way and at the given x, with real uptime for both times.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
	}

	private static void tap(View view, float x) {
		touch(view, MotionEvent.ACTION_DOWN, x);
		touch(view, MotionEvent.ACTION_UP, x);
	}

	private void waitForCommand(String command, int times) throws InterruptedException {
		// Counts exact matches, so a repeated command can be waited for by its number of sends.
		waitFor(command + " " + times + " times", () -> Collections.frequency(station.commands(), command) == times);
	}

	/** Whether the button's background carries the tint of a function that is on. */
	private boolean tinted(int id) {
		return ((NinePatchDrawable) view(id).getBackground().getCurrent()).getPaint().getColorFilter() != null;
	}

	private Dialog dialogSaying(int message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The app's dialogs show their message in text_dialog1; this asserts it before returning
		// the dialog.
		assertEquals(main.getString(message), ((TextView) dialog.findViewById(R.id.text_dialog1)).getText().toString());
		return dialog;
	}

	@Test
	public void connectListsTheLocosAndDisconnectClosesTheSocket() throws Exception {
		connect();
		Spinner locos = view(R.id.sploco);
		// Labels are "name (address)" in the station's order.
		assertEquals(Arrays.asList("BR 01 (3)", "Ce 6/8 (12)", "V 60 (60)"), Arrays.asList(locos.getItemAtPosition(0),
				locos.getItemAtPosition(1), locos.getItemAtPosition(2)));
		assertEquals(main.getString(R.string.message_connected), ShadowToast.getTextOfLatestToast());
		assertTrue(((ToggleButton) view(R.id.btConnect)).isChecked());
		assertEquals("Go", text(R.id.btStopRun));

		view(R.id.btConnect).performClick();
		waitFor("the socket to close", () -> NetworkTask.nsocket.isClosed());
		assertFalse(MainActivity.isconnected);
		// After disconnecting, the spinner keeps a single placeholder item.
		assertEquals(1, locos.getCount());
		assertEquals(main.getString(R.string.label4_activity_main), locos.getItemAtPosition(0));
	}

	@Test
	public void commandsReachTheStationInTheOrderSent() throws Exception {
		connect();
		String[] sent = new String[100];
		for (int i = 0; i < sent.length; i++) {
			// 100 distinct get commands for addresses 90000 to 90099 are sent in a burst without
			// waiting.
			sent[i] = "get(" + (90000 + i) + ", name)";
			MainActivity.networktask.SendDataToNetwork(sent[i]);
		}
		waitForCommand(sent[sent.length - 1]);
		// Only these commands start with "get(9", so the filtered record must equal the sent order
		// exactly.
		assertEquals(Arrays.asList(sent), station.commands().stream().filter(c -> c.startsWith("get(9")).collect(Collectors.toList()));
	}

	@Test
	public void noStationListeningGivesItsToastAndTheToggleOff() throws Exception {
		// The station is stopped before the screen exists, so the connect attempt finds nothing.
		station.stop();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		view(R.id.btConnect).performClick();
		// The toggle turns on at once and goes off only after the attempt fails.
		assertTrue(((ToggleButton) view(R.id.btConnect)).isChecked());
		waitFor("the toast and the toggle off", () -> !((ToggleButton) view(R.id.btConnect)).isChecked()
				&& main.getString(R.string.message_notavalaible).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(MainActivity.isconnected);
	}

	@Test
	public void selectedLocoRunsItsChainAndIsSelectedAgainAfterReconnect() throws Exception {
		connect();
		selectLoco(main, "V 60 (60)");
		// Choosing V 60 runs the chain for 1001 and releases control of 1000.
		waitFor("the chain and the release of BR 01", () -> station.commands().containsAll(Arrays.asList(
				"get(1001, speedindicator)", "get(1001, dir, speed)", "get(1001, protocol)",
				"request(1001, control, force)", "get(1001, funcicon)", "release(1000, control)")));
		SeekBar seekbar = view(R.id.cran_vitesse);
		// This loco's bar runs to 120, while BR 01's runs to 28.
		assertEquals(120, seekbar.getMax());
		assertEquals("<==", text(R.id.btDirection));

		reconnect();
		assertEquals("V 60 (60)", ((Spinner) view(R.id.sploco)).getSelectedItem());
		tap(seekbar, seekbar.getWidth() / 2f);
		// The tap at mid-width sends a speed for 1001.
		waitForCommand("set(1001, speed[");
		waitFor("the station to take the speed", () -> !ask("get(1001, speed)").contains("speed[0]"));
	}

	@Test
	public void drivesBySeekbarArrowsVolumeKeyAndTriangleAndFollowsSpeedEvents() throws Exception {
		connect();
		// The timer moves the bar to the station's echo of each set in real time, while the looper
		// replays the held arrow at once: it waits until the station's own event below.
		main.stopTimertask(null);
		SeekBar seekbar = view(R.id.cran_vitesse);
		assertEquals(28, seekbar.getMax());
		tap(seekbar, seekbar.getWidth() / 2f);
		// The step the tap produced is the base for every later expected step.
		int step = seekbar.getProgress();
		waitForCommand("set(1000, speedstep[" + step + "])");

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Volume up adds one step.
		waitForCommand("set(1000, speedstep[" + (step + 1) + "])");

		view(R.id.btLoc).performClick();
		touch(view(R.id.btup), MotionEvent.ACTION_DOWN, 1);
		// Holding the up arrow for 600 ms of looper time gives three more steps: step + 1 becomes
		// step + 4.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		touch(view(R.id.btup), MotionEvent.ACTION_UP, 1);
		waitForCommand("set(1000, speedstep[" + (step + 4) + "])");
		tap(view(R.id.btdown), 1);
		// A tap on down returns to step + 3. That command was already sent once on the way up, so
		// it must now appear twice.
		waitForCommand("set(1000, speedstep[" + (step + 3) + "])", 2);
		waitFor("the speed text", () -> text(R.id.speed).equals(String.valueOf(step + 3)));

		view(R.id.btLoc).performClick();
		View triangle = view(R.id.triangleSeekBar);
		waitFor("the triangle's size", () -> triangle.getWidth() > 0);
		// A touch at the triangle's right edge gives the highest step, 28.
		touch(triangle, MotionEvent.ACTION_DOWN, triangle.getWidth());
		waitForCommand("set(1000, speedstep[28])");
		assertEquals("28", text(R.id.speedtriangle));

		main.startTimer();
		waitFor("the station's echo of step 28", () -> seekbar.getProgress() == 28);
		// These commands, sent through ask, take control of loco 1000 and set step 5 at the
		// station; the bar follows the station's event.
		ask("request(1000, control, force)", "set(1000, speedstep[5])");
		waitFor("the seekbar to follow the station", () -> seekbar.getProgress() == 5);
		assertEquals("5", text(R.id.speed));
		// An event with the step alone on its only line.
		main.analyseCommand("<EVENT 1000>\n1000 speedstep[7]\n<END 0 (OK)>\n");
		waitFor("the seekbar to follow the event", () -> seekbar.getProgress() == 7);
	}

	@Test
	public void directionButtonSetsItAndEventsShowIt() throws Exception {
		connect();
		assertEquals("==>", text(R.id.btDirection));
		view(R.id.btDirection).performClick();
		// The label flips on the click itself; dir[1] is the command for "<==".
		assertEquals("<==", text(R.id.btDirection));
		waitForCommand("set(1000, dir[1])");
		// The station's own dir[0] brings back "==>".
		ask("request(1000, control, force)", "set(1000, dir[0])");
		waitFor("the direction event", () -> text(R.id.btDirection).equals("==>"));
	}

	@Test
	public void powerButtonStopsAndEventsShowGo() throws Exception {
		connect();
		view(R.id.btStopRun).performClick();
		// The label switches on click, and the station reports STOP.
		assertEquals("Stop", text(R.id.btStopRun));
		waitForCommand("set(1,stop)");
		assertTrue(ask("get(1,status)").contains("status[STOP]"));
		// The station's go event turns the label back to "Go".
		ask("set(1,go)");
		waitFor("the power event", () -> text(R.id.btStopRun).equals("Go"));
	}

	@Test
	public void functionButtonsLatchOnClickAndHoldWhilePressed() throws Exception {
		connect();
		view(R.id.btF1).performClick();
		waitForCommand("set(1000, func[1,1])");
		// A click latches F1 on and tints only that button.
		waitFor("F1's tint", () -> tinted(R.id.btF1));
		assertFalse(tinted(R.id.btF2));
		assertTrue(ask("get(1000, func)").contains("1000 func[1,1]"));

		View f2 = view(R.id.btF2);
		touch(f2, MotionEvent.ACTION_DOWN, 1);
		// With F2 held, the looper runs 150 ms, so the on command goes out while pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		waitForCommand("set(1000, func[2,1])");
		touch(f2, MotionEvent.ACTION_UP, 1);
		waitForCommand("set(1000, func[2,0])");
		// A press the system cancels ends as a release does.
		touch(f2, MotionEvent.ACTION_DOWN, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		touch(f2, MotionEvent.ACTION_CANCEL, 1);
		waitForCommand("set(1000, func[2,0])", 2);
		waitFor("F2's tint to go", () -> !tinted(R.id.btF2));
		// Releasing F2 leaves the latched F1 on.
		assertTrue(tinted(R.id.btF1));
	}

	@Test
	public void locButtonCyclesTheThreeScreens() throws Exception {
		connect();
		View loc = view(R.id.btLoc);
		loc.performClick();
		// Screen 2 hides screen 1 and the speed bar's frame.
		assertEquals(View.VISIBLE, view(R.id.screen2).getVisibility());
		assertEquals(View.GONE, view(R.id.screen1).getVisibility());
		assertEquals(View.GONE, view(R.id.frame_cran_vitesse).getVisibility());
		loc.performClick();
		assertEquals(View.VISIBLE, view(R.id.screen3).getVisibility());
		assertEquals(View.GONE, view(R.id.screen2).getVisibility());
		loc.performClick();
		// The third click returns to screen 1 with the speed bar.
		assertEquals(View.VISIBLE, view(R.id.screen1).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.frame_cran_vitesse).getVisibility());
		assertEquals(View.GONE, view(R.id.screen3).getVisibility());
	}

	private long cachedPictures() {
		// Rows in the locoext table are the cached pictures.
		return DatabaseUtils.queryNumEntries(new SQLiteDatabaseHandler(main).getReadableDatabase(), "locoext");
	}

	@Test
	public void pictureIsFetchedCachedAndReloaded() throws Exception {
		// The config is written before connecting, so the connection uses it.
		writeConfig("127.0.0.1", station.port(), true, false);
		connect();
		ImageView picture = view(R.id.imgloco);
		waitFor("the picture", () -> cachedPictures() == 1);
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertNotNull(picture.getDrawable());

		picture.performClick();
		// Confirming the update dialog empties the cache, and the picture is fetched again.
		dialogSaying(R.string.main_activity_updateimagedialog).findViewById(R.id.btn_dialog_ok).performClick();
		assertEquals(0, cachedPictures());
		waitFor("the picture again", () -> cachedPictures() == 1);

		reconnect();
		assertEquals(View.VISIBLE, picture.getVisibility());
		// After reconnecting, the cached picture is shown without a second row.
		assertEquals(1, cachedPictures());
	}

	@Test
	public void backAsksAndOkClosesTheConnection() throws Exception {
		connect();
		main.onBackPressed();
		Dialog dialog = dialogSaying(R.string.message_exit);
		SecurityManager before = System.getSecurityManager();
		// The manager allows every permission but throws on exit, so System.exit(0) becomes a
		// catchable exception.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			dialog.findViewById(R.id.btn_dialog_ok).performClick();
			fail("the app did not exit");
		} catch (SecurityException exit) {
			// OK ends with System.exit(0), which would end the test run too
		} finally {
			// Restored in finally so later tests run under the previous manager.
			System.setSecurityManager(before);
		}
		assertTrue(main.isFinishing());
		// Before exiting, OK finishes the screen, kills the process and closes the socket.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		waitFor("the socket to close", () -> NetworkTask.nsocket.isClosed());
	}
}
