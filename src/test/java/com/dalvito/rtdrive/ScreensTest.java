/*
 * Opens each screen of the app under Robolectric and checks only that it comes up. The main screen
 * is checked for its views, its title and its About menu entry. Most other screens start from an
 * empty intent, and those that read extras get them either from the intent their starter builds or
 * by hand. The second test runs against a connected main screen whose loco functions have been
 * requested.
 */
package com.dalvito.rtdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Every screen opens with the extras its starter gives it. */
public class ScreensTest extends StationTest {

	@Test
	public void mainActivityStartsWithItsLayoutMenuAndTitle() {
		// setup() takes the activity through create, start and resume, so its layout and action
		// bar exist for the checks below.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(main.findViewById(R.id.gauge_view2));
		assertNotNull(main.getActionBar().getTitle());
		// Clicking the About entry records a started intent on the shadow, which
		// getNextStartedActivity takes off the queue.
		Shadows.shadowOf(main).clickMenuItem(R.id.action_settings2);
		assertEquals(AboutActivity.class.getName(),
				Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The intent MainActivity starts for a menu item. */
	private static Intent started(MainActivity main, int item) {
		// Each call clicks the item again, so the two screens opened from action_settings4 each
		// get an intent of their own; with no started activity the result is null.
		Shadows.shadowOf(main).clickMenuItem(item);
		return Shadows.shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void everyOtherScreenOpens() throws Exception {
		MainActivity main = connectedMain();
		// The pattern matches commands such as "get(1000, func)", the function query for the loco
		// main has picked.
		waitFor("the loco's functions", () -> station.commands().stream().anyMatch(c -> c.matches("get\\(\\d+, func\\)")));
		ArrayList<String> locos = new ArrayList<String>();
		locos.add("BR 01 (3)");
		Class<?>[] plain = { AccessoryActivity.class, ConfigActivity.class,
				EcosRouteActivity.class, FunctionsActivity.class,
				ListeFonctionsActivity.class, MenuRouteActivity.class,
				RouteCreateActivity.class, RouteDeleteActivity.class, RouteModifyActivity.class,
				RouteName.class, Cv.class, CvBinary.class, CvLoco.class };
		// Each of these is opened with an empty Intent; the class name is the assertion message,
		// so a failure names the screen.
		for (Class<?> screen : plain) {
			@SuppressWarnings("unchecked") Class<Activity> c = (Class<Activity>) screen;
			assertNotNull(screen.getName(), open(c, new Intent()).getWindow().getDecorView());
		}
		open(MenuCv.class, started(main, R.id.action_settings4));
		open(CvPom.class, started(main, R.id.action_settings4));
		open(ConfigTouchesActivity.class, started(main, R.id.action_settings1));
		ArrayList<Integer> functions = new ArrayList<Integer>();
		functions.add(1);
		// This screen needs its extras put in by hand; the same one-element list [1] serves for
		// icons, types and active functions, with one function in all.
		open(ConfigPreferredActivity.class, new Intent().putExtra("ListFuncIcones", functions)
				.putExtra("ListFuncTypes", functions).putExtra("listfonctionactive", functions)
				.putExtra("ButtonName", 0).putExtra("LocoName", "BR 01").putExtra("numberoffunctions", 1));
		assertEquals(RouteExecuteActivity.class, open(RouteExecuteActivity.class, new Intent()).getClass());
	}
}
