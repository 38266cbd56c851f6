/*
 * Rewrites every accessory symbol of the example layout to one value, then drives the route menu,
 * the create and modify screens and the accessory screen of a connected main screen against that
 * station. The list helper runs the main looper until a screen has filled its accessory list, and
 * the other steps reuse the open, started, longPress, drop and storeRoute helpers of
 * AccessoriesAndRoutesTest.
 */
package com.dalvito.rtdrive;

import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.drop;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.idle;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.longPress;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.open;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.routeMenu;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.started;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.storeRoute;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.nio.file.Path;

import org.junit.Test;

/** The accessory and route screens over a station whose accessories all have symbols without an icon. */
public class RoutesWithoutAccessoriesTest extends StationTest {

	@Override
	protected Path layout() {
		// The pattern matches any bracketed number after symbol, so "symbol[3]" and "symbol[12]"
		// both become "symbol[50]" in the temporary copy the station loads.
		return changedLayout(text -> text.replaceAll("symbol\\[\\d+\\]", "symbol[50]"));
	}

	/** The accessory list of a screen once the object query has been answered. */
	static ListView answered(android.app.Activity screen) throws InterruptedException {
		ListView list = (ListView) screen.findViewById(R.id.listview1);
		// The adapter is set only once the screen has handled the station's reply, so a count read
		// earlier would not reflect that reply; waitFor fails the test after its 10 s.
		waitFor("the list", () -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void routeScreensShowAnEmptyAccessoryList() throws Exception {
		storeRoute("GARE", new int[] {20002, 5, 10, 1});
		MainActivity main = connectedMain();
		MenuRouteActivity menu = routeMenu(main);
		menu.findViewById(R.id.btadd).performClick();
		// Under the rewritten symbols the create screen's answered list holds no accessory at all.
		assertEquals(0, answered(open(RouteCreateActivity.class, started(menu, RouteCreateActivity.class))).getCount());

		menu.findViewById(R.id.btmodify).performClick();
		RouteModifyActivity modify = open(RouteModifyActivity.class, started(menu, RouteModifyActivity.class));
		ListView accessories = answered(modify);
		// Drags the first entry of listview2 onto pane1; after the drop the accessory list must
		// count one entry.
		drop(longPress((ListView) modify.findViewById(R.id.listview2), 0), modify.findViewById(R.id.pane1));
		assertEquals(1, accessories.getCount());

		main.findViewById(R.id.btAc1).performClick();
		AccessoryActivity screen = open(AccessoryActivity.class, started(main, AccessoryActivity.class));
		// The accessory screen must have sent its object query, and the looper must be idle,
		// before the event is fed straight into analyseCommand; the test passes if handling the
		// state change of object 20000 throws nothing.
		waitForCommand("queryObjects(11,name1,name2,name3,symbol)");
		idle();
		screen.analyseCommand("<EVENT 20000>\n20000 state[1]\n<END 0 (OK)>\n");
	}
}
