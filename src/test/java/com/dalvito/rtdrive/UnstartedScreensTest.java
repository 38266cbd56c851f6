/*
 * Opens MenuActivity, TestActivity and SelectionLocomotiveActivity directly, since nothing in the
 * app starts them, and checks what each does with the station and the app's files. The menu tests
 * run once without a connection, where only About and Main open. They run again over a connected
 * main screen, where the started intents appear on main and a second client's direction change
 * shows which main screen receives the station's frames. The last two tests check a screen that
 * opens its own connection and a screen that loads and saves loco choices in private files.
 */
package com.dalvito.rtdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens that nothing in the app starts, opened by the host as the manifest allows. */
public class UnstartedScreensTest extends StationTest {

	private static void write(String file, String text) throws Exception {
		// Mode 0 is MODE_PRIVATE, so the file is replaced, not appended to.
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(file, 0);
		out.write(text.getBytes());
		out.close();
	}

	@Test
	public void menuButtonsOpenAboutAndMainAndWarnOtherwiseWhileNotConnected() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.btapropos).performClick();
		AccessoriesAndRoutesTest.started(menu, AboutActivity.class);
		menu.findViewById(R.id.btlocomotives).performClick();
		AccessoriesAndRoutesTest.started(menu, MainActivity.class);
		// Counting the dialogs first keeps the final check to the three shown in this loop.
		int dialogs = ShadowDialog.getShownDialogs().size();
		for (int button : new int[] { R.id.btconfiguration, R.id.btaccessoires, R.id.btitineraires }) {
			menu.findViewById(button).performClick();
			// Each of the three buttons must show the not-connected message instead of opening its
			// screen.
			assertEquals(menu.getString(R.string.message_notconnected), AccessoriesAndRoutesTest.dialogText());
		}
		assertEquals(dialogs + 3, ShadowDialog.getShownDialogs().size());
		// A null here shows that nothing further was started on the menu's shadow.
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	/** Opens MenuActivity, as the host does, over a connected main screen once its loco is ready. */
	private static MenuActivity menuOver(MainActivity main) throws InterruptedException {
		// Waiting for the loco's function states first means the menu opens only after main's
		// reply chain for its loco has ended.
		waitForChain(main);
		return Robolectric.buildActivity(MenuActivity.class).setup().get();
	}

	/** Another controller turns loco 1000 round; waits for the main screen to show it. */
	private void waitForDirectionEvent(MainActivity main) throws InterruptedException {
		// ask uses a second socket, so the change reaches main only as an event from the station;
		// "<==" on btDirection shows it arrived.
		ask("request(1000, control, force)", "set(1000, dir[1])");
		waitFor("the direction event", () -> ((TextView) main.findViewById(R.id.btDirection)).getText().toString().equals("<=="));
	}

	@Test
	public void menuButtonsOverAConnectedMainOpenItsScreensWhichGiveItTheFramesBack() throws Exception {
		MainActivity main = connectedMain();
		MenuActivity menu = menuOver(main);
		menu.findViewById(R.id.btaccessoires).performClick();
		// The menu's buttons start their screens through main, so the intents are looked for on
		// main's shadow, not the menu's.
		AccessoriesAndRoutesTest.started(main, AccessoryActivity.class);
		menu.findViewById(R.id.btitineraires).performClick();
		AccessoriesAndRoutesTest.started(main, RouteCreateActivity.class);
		menu.findViewById(R.id.btconfiguration).performClick();
		Intent setup = AccessoriesAndRoutesTest.started(main, ConfigTouchesActivity.class);
		// Building the key setup screen makes it query loco 1000's functions over main's
		// connection.
		Robolectric.buildActivity(ConfigTouchesActivity.class, setup).setup();
		waitForCommand("get(1000, funcexists)");
		// A cancelled result returns control to main, which must still take the station's frames,
		// as the direction event then shows.
		shadowOf(main).receiveResult(setup, Activity.RESULT_CANCELED, null);
		waitForDirectionEvent(main);
		main.stopTimertask(null);
	}

	@Test
	public void locomotivesButtonOnceStartedOpensAScreenThatTakesTheFrames() throws Exception {
		MainActivity first = connectedMain();
		MenuActivity menu = menuOver(first);
		menu.findViewById(R.id.btlocomotives).performClick();
		// The new main screen is built from the intent the menu started, and it is this one that
		// must show the direction event.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		waitForDirectionEvent(main);
		first.stopTimertask(null);
		main.stopTimertask(null);
	}

	@Test
	public void testScreenConnectsToTheConfiguredStationAndToastsItsReplies() throws Exception {
		ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
		TestActivity test = controller.get();
		// TestActivity connects on creation to the station named in RtDrive.cfg and sends
		// queryObjects(11) with no attributes.
		waitForCommand("queryObjects(11)");
		Application app = RuntimeEnvironment.getApplication();
		waitFor("the connected toast", () -> ShadowToast.showedToast(app.getString(R.string.message_connected)));
		// The whole raw reply, six object ids between REPLY and END, is toasted as one string.
		waitFor("the reply toast", () -> ShadowToast.showedToast("<REPLY queryObjects(11)>\n20000\n20001\n20002\n20003\n"
				+ "30000\n30001\n<END 0 (OK)>\n"));
		waitFor("every object's name", () -> test.listaccname1.size() == 6);
		// The six ids give six names, in exactly this order.
		assertEquals(List.of("Weiche 1", "Weiche 2", "Signal A", "Entkuppler", "Einfahrt", "Ausfahrt"), test.listaccname1);

		// Leaving the screen ends its connection; so does a station that closes it.
		controller.destroy();
		// Destroying the activity ends its network task; the status reaches FINISHED once its
		// background work returns.
		waitFor("the task's end", () -> test.networktask.getStatus() == AsyncTask.Status.FINISHED);
		TestActivity again = Robolectric.buildActivity(TestActivity.class).setup().get();
		waitFor("every object's name", () -> again.listaccname1.size() == 6);
		// Stopping the station closes the socket from the far end, which must end the second
		// screen's task as well.
		station.stop();
		waitFor("the task's end", () -> again.networktask.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void locoSelectionFillsItsSpinnersFromTheListAndSavesTheChoice() throws Exception {
		// The list file gives three locos, and the choice file gives one loco per spinner, line by
		// line.
		write("RtDrive_ListeLocos.cfg", "V 60 (60)\r\nBR 01 (3)\r\nCe 6/8 (12)\r\n");
		write("RtDrive_LocSel.cfg", "V 60 (60)\r\nBR 01 (3)\r\n");
		SelectionLocomotiveActivity selection = Robolectric.buildActivity(SelectionLocomotiveActivity.class).setup().get();
		Spinner loco1 = (Spinner) selection.findViewById(R.id.cbLoc1);
		Spinner loco2 = (Spinner) selection.findViewById(R.id.cbLoc2);
		// BR 01 comes first although the file lists V 60 first, so the spinner does not keep the
		// file's order; in the order it does use, position 1 is Ce 6/8.
		assertEquals("BR 01 (3)", loco1.getItemAtPosition(0));
		assertEquals("V 60 (60)", loco1.getSelectedItem());
		assertEquals("BR 01 (3)", loco2.getSelectedItem());
		loco2.setSelection(1);
		// The choice file must be rewritten with its second line replaced; waitFor polls until the
		// saved text matches.
		waitFor("the saved choice", () -> read("RtDrive_LocSel.cfg").equals("V 60 (60)\r\nCe 6/8 (12)\r\n"));
	}

	private static String read(String file) {
		try (InputStream in = RuntimeEnvironment.getApplication().openFileInput(file)) {
			return new String(in.readAllBytes());
		} catch (Exception e) {
			return "";
		}
	}
}
