/*
 * Checks the functions screen, the function-button setup with its picker, and the plain function
 * list against the station. Tests connect through the inherited connectedMain, wait for the
 * selected loco's replies with waitForChain, then build each screen from the intent the main
 * screen started. Results go back by hand through receiveResult. A function's on state is read
 * from the tint on its button background, and sent commands are counted in the station's record.
 * Tests whose names start with olderStation run on a separate layout file.
 */
package com.dalvito.rtdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The functions screen, the function-button setup and the function list picker. */
public class FunctionsTest extends StationTest {
	@Rule
	public TestName test = new TestName();

	/** A station older than 4.2.6 for the test named so: descriptions, 29 functions. */
	@Override
	protected Path layout() {
		// The file path is relative to the working directory the tests run in.
		return test.getMethodName().startsWith("olderStation")
				? Paths.get("src/test/resources/com/dalvito/rtdrive/older_station.txt") : super.layout();
	}

	private long count(String command) {
		// Counts exact matches, so "get(1000, func)" does not count "get(1000, funcicon)".
		return station.commands().stream().filter(command::equals).count();
	}

	/** The main screen, connected, once the selected loco's reply chain is through. */
	private MainActivity mainWithLoco() throws InterruptedException {
		MainActivity main = connectedMain();
		waitForChain(main);
		return main;
	}

	/** The button's own background (a framework state list of nine-patches) carries the tint. */
	private static boolean tinted(Activity screen, int id) {
		Drawable shown = screen.findViewById(id).getBackground().getCurrent();
		// A non-null colour filter on the nine-patch's paint means the function is shown on.
		return ((NinePatchDrawable) shown).getPaint().getColorFilter() != null;
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// Uses the real uptime and a point inside the view, so the press and release timing
		// reaches the view's handlers.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	private static int icon(Activity screen, int id) {
		// The resource id the button's drawable was created from, comparable to R.drawable values.
		return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void functionsScreenTogglesHoldsFollowsEventsAndGivesTheFramesBack() throws Exception {
		MainActivity main = mainWithLoco();
		assertEquals("1000", MainActivity.selectedlocoid);
		main.findViewById(R.id.btFunc).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		FunctionsActivity screen = Robolectric.buildActivity(FunctionsActivity.class, started).setup().get();
		// F31 turns enabled only once the screen has every function's state.
		waitFor("every function's state", () -> screen.findViewById(R.id.btF31).isEnabled());
		// The icons have been asked for twice in all since connecting.
		assertEquals(2, count("get(1000, funcicon)"));
		// The icon name carries a leading '@', which AtNameResources strips before the lookup.
		assertEquals(R.drawable.i00, icon(screen, R.id.btF1));

		screen.findViewById(R.id.btF1).performClick();
		waitFor("F1 shown on", () -> tinted(screen, R.id.btF1));

		View moment = screen.findViewById(R.id.btF2);
		touch(moment, MotionEvent.ACTION_DOWN);
		// Advances the main looper 250 ms with F2 held so the hold's delayed work runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		waitForCommand("set(1000, func[2,1])");
		touch(moment, MotionEvent.ACTION_UP);
		waitForCommand("set(1000, func[2,0])");
		// A press the system cancels ends as a release does.
		touch(moment, MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		touch(moment, MotionEvent.ACTION_CANCEL);
		waitFor("the second release", () -> count("set(1000, func[2,0])") == 2);
		waitFor("F2 shown off", () -> !tinted(screen, R.id.btF2));

		// Another throttle switches F3: the station's event lights it here.
		try (Socket other = new Socket("127.0.0.1", station.port())) {
			OutputStream out = other.getOutputStream();
			out.write("request(1000, control, force)set(1000, func[3,1])".getBytes());
			waitFor("F3 shown on", () -> tinted(screen, R.id.btF3));
		}

		screen.onBackPressed();
		// Leaving the screen releases the loco's view.
		waitForCommand("release(1000,view)");
		shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
		// The view is taken back only if a request(1000, view) comes after that release.
		waitFor("the view taken back", () -> station.commands().lastIndexOf("request(1000, view)")
				> station.commands().indexOf("release(1000,view)"));
		assertEquals("MAIN", MainActivity.activityName);
		// Afterwards the main screen is again the named activity and the network task's parent.
		assertEquals(main, NetworkTask.mParentActivity);
	}

	@Test
	public void olderStationGivesDescriptionsAndTwentyNineFunctions() throws Exception {
		MainActivity main = mainWithLoco();
		main.findViewById(R.id.btFunc).performClick();
		FunctionsActivity screen = Robolectric.buildActivity(FunctionsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// With the older station, F28 is the last function to turn enabled.
		waitFor("the states", () -> screen.findViewById(R.id.btF28).isEnabled());
		// This station gives descriptions, asked for twice, in place of icons.
		assertEquals(2, count("get(1000, funcdesc)"));
		// 29 functions run F0 to F28, so F29 stays off.
		assertFalse(screen.findViewById(R.id.btF29).isEnabled());
		// Icons come from the descriptions: F1 maps to i60 and F5 to i00.
		assertEquals(R.drawable.i60, icon(screen, R.id.btF1));
		assertEquals(R.drawable.i00, icon(screen, R.id.btF5));
	}

	@Test
	public void functionButtonSetupSavesTheChoiceAndTheMainScreenUsesIt() throws Exception {
		MainActivity main = mainWithLoco();
		shadowOf(main).clickMenuItem(R.id.action_settings1);
		Intent started = shadowOf(main).getNextStartedActivity();
		// Only create has run, so the lifecycle steps that fetch the loco's functions have not
		// happened yet.
		ActivityController<ConfigTouchesActivity> controller = Robolectric.buildActivity(ConfigTouchesActivity.class, started).create();
		ConfigTouchesActivity setup = controller.get();
		// A slot tapped before the loco's functions are asked for offers none.
		setup.findViewById(R.id.bt2).performClick();
		ConfigPreferredActivity early = Robolectric.buildActivity(ConfigPreferredActivity.class,
				shadowOf(setup).getNextStartedActivityForResult().intent).setup().get();
		// The picker opened that early offers no functions; even F0 is off.
		assertFalse(early.findViewById(R.id.btF0).isEnabled());
		// Finishing the lifecycle starts the funcexists query, seen when slot 2's drawable
		// changes.
		controller.start().postCreate(null).resume().visible();
		ImageView slot2 = (ImageView) setup.findViewById(R.id.im2);
		Drawable firstDraw = slot2.getDrawable();
		waitFor("the loco's existing functions", () -> slot2.getDrawable() != firstDraw);
		assertTrue(station.commands().contains("get(1000, funcexists)"));

		setup.findViewById(R.id.bt2).performClick();
		IntentForResult pick = shadowOf(setup).getNextStartedActivityForResult();
		// Request code 1 belongs to slot 2's button; the main screen's function count travels in
		// the intent.
		assertEquals(1, pick.requestCode);
		assertEquals(main.numberoffunctions, pick.intent.getIntExtra("numberoffunctions", 0));
		ConfigPreferredActivity picker = Robolectric.buildActivity(ConfigPreferredActivity.class, pick.intent)
				.setup().get();
		// The layout's loco has F3 but not F4.
		assertTrue(picker.findViewById(R.id.btF3).isEnabled());
		assertFalse(picker.findViewById(R.id.btF4).isEnabled());
		picker.findViewById(R.id.btF3).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(setup).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The picked function shows beside slot 2 and is stored: getNumfunc2 of showOneFonction(3)
		// gives 3.
		assertEquals("F3", ((TextView) setup.findViewById(R.id.textView2A)).getText().toString());
		SQLiteDatabaseHandler db = new SQLiteDatabaseHandler(setup);
		assertEquals(3, db.showOneFonction(3).getNumfunc2());
		db.close();

		long asked = count("get(1000, func)");
		// Coming back from the setup makes the main screen ask for the functions again.
		shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
		waitFor("the main screen's functions again", () -> count("get(1000, func)") > asked);
		main.findViewById(R.id.btF2).performClick();
		// Slot 2's button on the main screen now switches F3.
		waitForCommand("set(1000, func[3,1])");
	}

	@Test
	public void functionListReturnsTheTappedRowsNumber() {
		ListeFonctionsActivity list = Robolectric.buildActivity(ListeFonctionsActivity.class, new Intent())
				.setup().get();
		ListView rows = (ListView) list.findViewById(R.id.mainListView);
		// 31 rows with zero-based positions, so position 4 is "Function F5" and returns "5".
		assertEquals(31, rows.getCount());
		assertEquals("Function F5", rows.getItemAtPosition(4));
		rows.performItemClick(null, 4, 4);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("5", shadowOf(list).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void functionScreensNeedAConnection() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String notConnected = main.getString(R.string.message_notconnected);
		main.findViewById(R.id.btFunc).performClick();
		// Without a connection, both entries show the not-connected dialog and start nothing.
		assertEquals(notConnected, dialogText());
		// Clearing the dialogs ensures the second check sees a dialog from the menu item.
		ShadowDialog.reset();
		shadowOf(main).clickMenuItem(R.id.action_settings1);
		assertEquals(notConnected, dialogText());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog)).getText().toString();
	}
}
