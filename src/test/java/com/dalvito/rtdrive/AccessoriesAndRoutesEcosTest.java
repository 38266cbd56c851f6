/*
 * Runs the station's route screen, reached from the own route screen, against a layout with more
 * routes, so the route list grows to the ten rows the test waits for and cannot show them all at
 * once. Routes are tapped and dragged to fill the members pane, row icons are checked, and the
 * last route is executed on the station. Control then returns to the own route screen, whose
 * stored route must still run to its end. An @After step resets a static the route screen keeps
 * between visits.
 */
package com.dalvito.rtdrive;

import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.background;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.drop;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.execute;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.icon;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.idle;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.loaded;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.longPress;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.open;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.routeExecute;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.started;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.storeRoute;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.tap;
import static com.dalvito.rtdrive.AccessoriesAndRoutesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The station's own routes, from the own route screen, with more routes than the screen shows. */
public class AccessoriesAndRoutesEcosTest extends StationTest {

	@Override
	protected Path layout() {
		// Adds accessory 20004 with symbol 50 and routes 30002 to 30009, eight in all since the
		// bound 30010 is left out; each has member 20003 in state 1, and only 30002 also has 20004
		// in state 0.
		return changedLayout(text -> {
			text += "20004 name1[\"Drehscheibe\"] name2[\"\"] name3[\"\"] symbol[50] state[0]\n";
			for (int id = 30002; id < 30010; id++) {
				text += id + " name1[\"Strecke " + id + "\"] name2[\"\"] name3[\"\"] member[20003,1]" + (id == 30002 ? " member[20004,0]" : "") + "\n";
			}
			return text;
		});
	}

	/** The tapped route is kept in a static across visits. */
	@After
	public void forgetTappedRoute() {
		// Set back to -1 through reflection after each test, so a later screen starts with no
		// route tapped.
		ReflectionHelpers.setStaticField(EcosRouteActivity.class, "posrouteinlist", -1);
	}

	@Test
	public void stationRoutesShowMembersAndExecuteThenOwnRoutesStillRun() throws Exception {
		// GARE has two members, so the own route screen loads two rows and its final run sends
		// set(20002,state[1]).
		storeRoute("GARE", new int[] {20000, 0, 140, 1}, new int[] {20002, 5, 10, 1});
		RouteExecuteActivity own = routeExecute(connectedMain(), 2);
		own.findViewById(R.id.btecosroute).performClick();
		Intent intent = started(own, EcosRouteActivity.class);
		EcosRouteActivity screen = open(EcosRouteActivity.class, intent);
		ListView routes = loaded(screen, R.id.listviewecos1, 10);
		// 30009 is the last route, so its view request shows the load chain has reached the end of
		// the list.
		waitForCommand("request(30009,view)");
		assertEquals("Einfahrt Gleis 1 ", text(routes, 0));
		// A route without a symbol has the route icon.
		assertEquals(R.drawable.a430, icon(routes, 1));

		// A drop on the members pane before any route is opened.
		ListView members = (ListView) screen.findViewById(R.id.listviewecos2);
		// The dragged route row itself becomes the first member row, listed under its own name.
		drop(longPress(routes, 1), screen.findViewById(R.id.paneecos2));
		assertEquals("Ausfahrt  ", text(members, 0));

		tap(routes, 0);
		waitFor("the members", () -> members.getChildCount() == 2 && text(members, 1).equals("Signal A  "));
		assertEquals("Weiche 1 Bf Nord W1", text(members, 0));
		assertEquals(R.drawable.a141, icon(members, 0));
		View bar = screen.findViewById(R.id.layoutbtexecute);
		assertEquals(View.VISIBLE, bar.getVisibility());

		// A member whose symbol has no icon of its own shows the first one.
		tap(routes, 1);
		// Row 1's text is checked too, because route 0 also has two members and the count alone
		// would pass before the reload.
		waitFor("the members", () -> members.getChildCount() == 2 && text(members, 1).equals("Drehscheibe  "));
		assertEquals(R.drawable.a140, icon(members, 1));

		// Row 8 starts off screen; setSelection scrolls it in and idle lays it out before the tap.
		routes.setSelection(8);
		idle();
		tap(routes, 8);
		assertEquals(screen.getColor(R.color.mcpa_blue), background(routes, 8));
		waitFor("the members", () -> members.getChildCount() == 1 && text(members, 0).equals("Entkuppler Gleis 3 "));
		assertEquals(R.drawable.a41, icon(members, 0));
		screen.findViewById(R.id.btexecuteroute).performClick();
		waitForCommand("set(30009,state[1])");
		// The state read back after the set reloads the list and its views.
		waitFor("the route set", () -> bar.getVisibility() == View.GONE
				&& station.commands().stream().filter(c -> c.equals("request(30009,view)")).count() == 2);
		assertTrue(station.commands().contains("get(30009,state)"));
		routes.setSelection(9);
		idle();
		// Route 30009, now set, shows a431 where the unset route in row 1 showed a430.
		assertEquals(R.drawable.a431, icon(routes, 9));
		// No command the station received during the whole run starts with '>'.
		assertTrue(station.commands().stream().noneMatch(c -> c.startsWith(">")));

		screen.finish();
		// The cancelled result of the station screen brings back the own route screen, whose
		// Execute must still reach GARE's second member.
		shadowOf(own).receiveResult(intent, Activity.RESULT_CANCELED, null);
		execute(own);
		assertTrue(station.commands().contains("set(20002,state[1])"));
	}
}
