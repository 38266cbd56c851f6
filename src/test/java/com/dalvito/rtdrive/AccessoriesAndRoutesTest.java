/*
 * Drives the accessory screen and the own route screens (menu, create, modify, delete, execute)
 * under Robolectric against the test station, opening each screen from the intent its parent
 * actually started. Static helpers, also used by the station route test, open screens, idle the
 * main looper and read a ListView row's text, icon and background by adapter position. longPress
 * and drop replay a drag: the local state is taken from the view root, then started, drop and
 * ended events go to the window. storeRoute and route write and read routes straight through
 * SQLiteDatabaseHandler, so tests can seed the database before a screen opens and check it
 * afterwards.
 */
package com.dalvito.rtdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Accessories and own routes, each from MainActivity as the app opens it. */
public class AccessoriesAndRoutesTest extends StationTest {

	/** The intent a screen started last, checked to be for the given screen. */
	static Intent started(Activity from, Class<?> screen) {
		// getNextStartedActivity consumes the intent; when nothing was started the null is
		// compared with the class name, so the test fails with a message rather than a
		// NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup takes the activity through create, start and resume and makes it visible, so its
		// views exist when the test reads them.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static void idle() {
		// Advances the main looper's clock by 100 ms and runs the tasks that fall due, enough for
		// posted list updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static View row(ListView list, int position) {
		// Only visible rows have child views, so the adapter position is shifted by the first
		// visible one: with row 3 first, position 8 is child 5; a row scrolled away gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String text(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.rowTextView)).getText().toString();
	}

	/** The drawable a row shows. */
	static int icon(ListView list, int position) {
		// getCreatedFromResId returns the resource the drawable was loaded from, so icons compare
		// as R.drawable ids.
		return shadowOf(((ImageView) row(list, position).findViewById(R.id.rowImageView)).getDrawable()).getCreatedFromResId();
	}

	static int background(ListView list, int position) {
		// The cast expects a plain colour background on the row.
		return ((ColorDrawable) row(list, position).getBackground()).getColor();
	}

	static void tap(ListView list, int position) {
		// The row's id is passed as its position.
		list.performItemClick(row(list, position), position, position);
		idle();
	}

	/** Long-presses a row through the listener the screen gave its list; returns what the started drag carries. */
	static Object longPress(ListView list, int position) {
		View row = row(list, position);
		// The screen's listener is called directly instead of by touch events and must report the
		// long press handled; the view root keeps the started drag's local state in
		// mLocalDragState, which is read back.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, position, position));
		return ReflectionHelpers.getField(row.getViewRootImpl(), "mLocalDragState");
	}

	/**
	 * Drops near the bottom of the target as the window delivers a drag: started to every view,
	 * the drop to the view under that point, then ended.
	 */
	static void drop(Object dragged, View target) {
		// Window coordinates, because the root view routes the drop by position: a 200 by 300
		// target at (0, 400) gets the drop at (100, 698), two pixels above its bottom edge.
		int[] at = new int[2];
		target.getLocationInWindow(at);
		View window = target.getRootView();
		// Every view sees the drag start first; without it a drop listener may ignore the later
		// events.
		window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(dragged).build());
		window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(dragged)
				.setX(at[0] + target.getWidth() / 2f).setY(at[1] + target.getHeight() - 2).build());
		// The end event follows the drop, as the window sends it, and idle then lets the screen
		// apply the change.
		window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setLocalState(dragged).build());
		idle();
	}

	/**
	 * Reads the text_dialog view of the most recently shown dialog.
	 */
	static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog)).getText().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Stores an own route as the route screens save it, one row per member {id, symbol, base file, state}. */
	static void storeRoute(String name, int[]... members) {
		// Each call opens and closes its own handler, so the rows are stored before any screen
		// reads them.
		SQLiteDatabaseHandler db = new SQLiteDatabaseHandler(RuntimeEnvironment.getApplication());
		for (int[] member : members) {
			Accessory row = new Accessory();
			row.setRouteName(name);
			// member[1] is the symbol, member[2] the base file and member[3] the state; the family
			// is always 0, and the text Accessory <id> is what a route shows when the station
			// cannot name its members.
			row.setAccessoryId(member[0]);
			row.setIconeNum(member[1]);
			row.setIconeFileNum(member[2]);
			row.setIconeSate(member[3]);
			row.setIconeFamilly(0);
			row.setItemString("Accessory " + member[0]);
			row.setItemDrawable("icon");
			row.setReserved("0");
			db.addAccessoryRoute(row);
		}
		db.close();
	}

	/** A stored route as {id, symbol, base file, state, family} per row. */
	static List<String> route(String name) {
		SQLiteDatabaseHandler db = new SQLiteDatabaseHandler(RuntimeEnvironment.getApplication());
		// Each row is flattened to one space-separated string, so a whole route compares with a
		// single List.of.
		List<String> rows = db.findRoute(name).stream().map(a -> a.getAccessoryId() + " " + a.getIconeNum() + " "
				+ a.getIconeFileNum() + " " + a.getIconeState() + " " + a.getIconeFamilly()).collect(Collectors.toList());
		db.close();
		return rows;
	}

	/** The commands the station received that start with the prefix. */
	List<String> received(String prefix) {
		return station.commands().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
	}

	/** The station's object views are asked for once each, then the chain stops. */
	void assertEachViewRequestedOnce(int objects) throws InterruptedException {
		// First waits until each object has been asked for, then runs 15 rounds of a looper idle
		// and a 20 ms real sleep, so a chain that kept going would add requests before the count
		// is checked.
		waitFor("the views", () -> views() >= objects);
		for (int i = 0; i < 15; i++) {
			idle();
			Thread.sleep(20);
		}
		assertEquals(objects, views());
	}

	private long views() {
		// Only five-digit object ids match, such as request(20001,view).
		return station.commands().stream().filter(c -> c.matches("request\\(\\d{5},view\\)")).count();
	}

	/** The accessory or route list of a screen once its load chain has filled it. */
	static ListView loaded(Activity screen, int list, int rows) throws InterruptedException {
		ListView view = (ListView) screen.findViewById(list);
		// Waits for the adapter count and for at least one laid-out child, since the row helpers
		// read child views.
		waitFor("the list", () -> view.getAdapter() != null && view.getAdapter().getCount() == rows && view.getChildCount() > 0);
		return view;
	}

	@Test
	public void accessoriesShowStatesSwitchFollowEventsFilterAndMove() throws Exception {
		// A second client sets 20001 to state 2 before the app connects, so the station already
		// holds a changed state.
		try (Socket cab = new Socket("127.0.0.1", station.port())) {
			cab.getOutputStream().write("set(20001,state[2])".getBytes());
		}
		waitForCommand("set(20001,state[2])");
		MainActivity main = connectedMain();
		main.findViewById(R.id.btAc1).performClick();
		AccessoryActivity screen = open(AccessoryActivity.class, started(main, AccessoryActivity.class));
		// Route 30000 has a symbol, so object 11 lists it among the accessories.
		ListView list = loaded(screen, R.id.listview1, 5);
		assertEquals("Einfahrt Gleis 1 ", text(list, 0));
		assertEquals("Weiche 2 Bf Nord W2", text(list, 4));
		assertEquals(R.drawable.a162, icon(list, 4));
		assertEachViewRequestedOnce(5);

		// Tapping row 2, 20002, sends it state 1, and the row turns to a11.
		tap(list, 2);
		waitForCommand("set(20002,state[1])");
		assertEquals(R.drawable.a11, icon(list, 2));
		// An event caused by another client's set of 20000 must reach the open screen and change
		// row 3's icon without any tap.
		try (Socket cab = new Socket("127.0.0.1", station.port())) {
			cab.getOutputStream().write("set(20000,state[1])".getBytes());
			waitFor("the event", () -> icon(list, 3) == R.drawable.a141);
		}

		// Each radio button filters by family: light leaves one row, turnout three, other puts the
		// uncoupler first; All brings back the five rows for the drags.
		screen.findViewById(R.id.radioLight).performClick();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Signal A  ", text(list, 0));
		screen.findViewById(R.id.radioTurnout).performClick();
		idle();
		assertEquals(3, list.getAdapter().getCount());
		screen.findViewById(R.id.radioOther).performClick();
		idle();
		assertEquals("Entkuppler Gleis 3 ", text(list, 0));
		screen.findViewById(R.id.radioAll).performClick();
		idle();

		// Row 0 dropped on row 2 moves there; the row then at 0 dropped low on the pane goes to
		// the end, position 4.
		drop(longPress(list, 0), row(list, 2));
		assertEquals("Einfahrt Gleis 1 ", text(list, 2));
		drop(longPress(list, 0), screen.findViewById(R.id.pane1));
		assertEquals("Entkuppler Gleis 3 ", text(list, 4));
	}

	@Test
	public void filterShowsAndTapsFromTheStatesTheStationHolds() throws Exception {
		MainActivity main = connectedMain();
		main.findViewById(R.id.btAc1).performClick();
		AccessoryActivity screen = open(AccessoryActivity.class, started(main, AccessoryActivity.class));
		ListView list = loaded(screen, R.id.listview1, 5);
		assertEachViewRequestedOnce(5);
		// After 20002 is set to 1 on the station, the row shows a11 once the event arrives.
		ask("set(20002,state[1])");
		waitFor("the event", () -> icon(list, 2) == R.drawable.a11);
		screen.findViewById(R.id.radioLight).performClick();
		idle();
		assertEquals(R.drawable.a11, icon(list, 0));
		// The filter changes before the station's event of the tap is read.
		list.performItemClick(row(list, 0), 0, 0);
		screen.findViewById(R.id.radioAll).performClick();
		// The full list already holds state 0 for 20002 right after the switch back, before the
		// set command is seen.
		assertEquals(0, (long) ((AccessoryActivity.Item) list.getAdapter().getItem(2)).IconeState);
		waitForCommand("set(20002,state[0])");
	}

	@Test
	public void screensTakeAFamilyPickAndEventsBeforeTheirListsAreLoaded() throws Exception {
		MainActivity main = connectedMain();
		// An event for 20000 in the station's reply framing, handed straight to analyseCommand
		// before the list has loaded; each screen must still fill its five rows.
		String event = "<EVENT 20000>\n20000 state[1]\n<END 0 (OK)>\n";
		main.findViewById(R.id.btAc1).performClick();
		AccessoryActivity accessories = open(AccessoryActivity.class, started(main, AccessoryActivity.class));
		accessories.findViewById(R.id.radioLight).performClick();
		accessories.analyseCommand(event);
		loaded(accessories, R.id.listview1, 5);

		MenuRouteActivity menu = routeMenu(main);
		menu.findViewById(R.id.btadd).performClick();
		RouteCreateActivity create = open(RouteCreateActivity.class, started(menu, RouteCreateActivity.class));
		create.analyseCommand(event);
		loaded(create, R.id.listview1, 5);
	}

	/** The route menu, opened from MainActivity's menu. */
	static MenuRouteActivity routeMenu(MainActivity main) {
		// The route menu is reached through MainActivity's options item.
		shadowOf(main).clickMenuItem(R.id.action_settings3);
		return open(MenuRouteActivity.class, started(main, MenuRouteActivity.class));
	}

	@Test
	public void routeMenuWarnsWhileNoRouteIsStored() throws Exception {
		MenuRouteActivity menu = routeMenu(connectedMain());
		// The dialog count is taken first, since earlier dialogs stay in ShadowDialog; with no
		// route stored, modify and delete each add one and start no screen.
		int dialogs = ShadowDialog.getShownDialogs().size();
		menu.findViewById(R.id.btmodify).performClick();
		assertEquals(string(R.string.message_emptydata), dialogText());
		menu.findViewById(R.id.btdelete).performClick();
		assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
		assertNull(shadowOf(menu).getNextStartedActivity());
		menu.findViewById(R.id.btadd).performClick();
		// Add still starts the create screen when no route exists.
		Intent create = started(menu, RouteCreateActivity.class);

		storeRoute("GARE", new int[] {20000, 0, 140, 1});
		// After a route is stored and the create screen's result comes back, delete and modify
		// start their screens instead of warning.
		shadowOf(menu).receiveResult(create, Activity.RESULT_CANCELED, null);
		menu.findViewById(R.id.btdelete).performClick();
		started(menu, RouteDeleteActivity.class);
		menu.findViewById(R.id.btmodify).performClick();
		started(menu, RouteModifyActivity.class);
	}

	/** Names the route in RouteName, started by the screen, and returns to the screen. */
	static void name(Activity screen, String typed) {
		// Takes the RouteName intent the screen has just started.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		RouteName name = open(RouteName.class, intent);
		((EditText) name.findViewById(R.id.tbroutename)).setText(typed);
		name.findViewById(R.id.btsaveroute).performClick();
		assertTrue(name.isFinishing());
		// The screen then gets a cancelled result carrying no data.
		shadowOf(screen).receiveResult(intent, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void createRouteByDraggingTappingAndNaming() throws Exception {
		MenuRouteActivity menu = routeMenu(connectedMain());
		menu.findViewById(R.id.btadd).performClick();
		RouteCreateActivity screen = open(RouteCreateActivity.class, started(menu, RouteCreateActivity.class));
		ListView accessories = loaded(screen, R.id.listview1, 5);
		ListView route = (ListView) screen.findViewById(R.id.listview2);
		assertEachViewRequestedOnce(5);
		// Saving an empty route shows label4 and stores nothing.
		screen.findViewById(R.id.btsaveroute).performClick();
		assertEquals(string(R.string.label4_activity_route_create), dialogText());

		// Each drop moves a row out of the accessory list into the route; after three drops and
		// one row dragged back, three accessories remain.
		drop(longPress(accessories, 2), screen.findViewById(R.id.pane2));
		drop(longPress(accessories, 1), screen.findViewById(R.id.pane2));
		drop(longPress(accessories, 2), screen.findViewById(R.id.pane2));
		assertEquals("Signal A  ", text(route, 0));
		assertEquals("Entkuppler Gleis 3 ", text(route, 1));
		drop(longPress(route, 2), screen.findViewById(R.id.pane1));
		assertEquals(3, accessories.getAdapter().getCount());
		// Tapping Signal A in the route sets its state to 1 and shows a11.
		tap(route, 0);
		assertEquals(R.drawable.a11, icon(route, 0));
		screen.findViewById(R.id.btsaveroute).performClick();
		// The name typed as gare is stored as GARE, with the family each accessory belongs to.
		name(screen, "gare");
		assertEquals(string(R.string.label6_activity_route_create), dialogText());
		// id, symbol, base file, state, family (5 is a light, 8 is other)
		assertEquals(List.of("20002 5 10 1 1", "20003 8 40 0 2"), route("GARE"));

		// Saving again under the same name is refused with label5, and GARE keeps its two rows.
		screen.findViewById(R.id.btsaveroute).performClick();
		name(screen, "GARE");
		assertEquals(string(R.string.label5_activity_route_create), dialogText());
		assertEquals(2, route("GARE").size());
	}

	/** The modify screen, opened from the route menu, once it has loaded route GARE (Signal A). */
	RouteModifyActivity modifyGare() throws InterruptedException {
		storeRoute("GARE", new int[] {20002, 5, 10, 1});
		MenuRouteActivity menu = routeMenu(connectedMain());
		menu.findViewById(R.id.btmodify).performClick();
		RouteModifyActivity screen = open(RouteModifyActivity.class, started(menu, RouteModifyActivity.class));
		// Four accessories are listed, because the route's one member, Signal A, is kept out of
		// the accessory list.
		loaded(screen, R.id.listview1, 4);
		loaded(screen, R.id.listview2, 1);
		return screen;
	}

	@Test
	public void modifyRouteThenRenameIt() throws Exception {
		RouteModifyActivity screen = modifyGare();
		ListView accessories = (ListView) screen.findViewById(R.id.listview1);
		ListView route = (ListView) screen.findViewById(R.id.listview2);
		// One view request per station object, including the member already in the route.
		assertEachViewRequestedOnce(5);

		assertEquals("Entkuppler Gleis 3 ", text(accessories, 1));
		// The uncoupler is appended to the route, then Weiche 1 is dropped on the route's row 0
		// and goes first, so the tapped uncoupler is row 2.
		drop(longPress(accessories, 1), screen.findViewById(R.id.pane2));
		assertEquals("Weiche 1 Bf Nord W1", text(accessories, 1));
		drop(longPress(accessories, 1), row(route, 0));
		tap(route, 2);
		assertEquals(R.drawable.a41, icon(route, 2));
		screen.findViewById(R.id.btsaveroute).performClick();
		assertEquals(string(R.string.label4_activity_route_modify), dialogText());
		// Weiche 1 is stored first with state 0, Signal A keeps its seeded row, and the uncoupler
		// has the state 1 the tap gave it.
		assertEquals(List.of("20000 0 140 0 0", "20002 5 10 1 0", "20003 8 40 1 2"), route("GARE"));

		// The rename item passes the current name as the RouteName extra; peek leaves the intent
		// for name() to take.
		shadowOf(screen).clickMenuItem(R.id.action_menu_routemodify1);
		assertEquals("GARE", shadowOf(screen).peekNextStartedActivity().getStringExtra("RouteName"));
		name(screen, "BAHNHOF");
		assertEquals(string(R.string.label6_activity_route_modify), dialogText());
		// Renaming moves all three rows to BAHNHOF, leaves none under GARE, and the spinner shows
		// the new name.
		assertEquals(3, route("BAHNHOF").size());
		assertEquals(0, route("GARE").size());
		assertEquals("BAHNHOF", ((Spinner) screen.findViewById(R.id.cbmodifyroutename)).getSelectedItem());
	}

	@Test
	public void modifyRouteSavesNoEmptyRouteAndBackRenamesNothing() throws Exception {
		RouteModifyActivity screen = modifyGare();
		ListView route = (ListView) screen.findViewById(R.id.listview2);
		// With its only member dragged out, saving gives label5 and the stored row stays.
		drop(longPress(route, 0), screen.findViewById(R.id.pane1));
		screen.findViewById(R.id.btsaveroute).performClick();
		assertEquals(string(R.string.label5_activity_route_modify), dialogText());
		assertEquals(1, route("GARE").size());

		shadowOf(screen).clickMenuItem(R.id.action_menu_routemodify1);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// Leaving RouteName with Back keeps both the name and the rows.
		open(RouteName.class, intent).onBackPressed();
		shadowOf(screen).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertEquals("GARE", ((Spinner) screen.findViewById(R.id.cbmodifyroutename)).getSelectedItem());
		assertEquals(1, route("GARE").size());
	}

	@Test
	public void modifyTakesAnotherRoutePickedWhileTheStationIsGone() throws Exception {
		storeRoute("HALT", new int[] {20003, 8, 40, 1});
		storeRoute("GARE", new int[] {20002, 5, 10, 1});
		MenuRouteActivity menu = routeMenu(connectedMain());
		// The station is stopped before the modify screen opens; spinner index 1 holds HALT, whose
		// member is still listed by its stored text.
		station.stop();
		menu.findViewById(R.id.btmodify).performClick();
		RouteModifyActivity screen = open(RouteModifyActivity.class, started(menu, RouteModifyActivity.class));
		((Spinner) screen.findViewById(R.id.cbmodifyroutename)).setSelection(1);
		idle();
		assertEquals("Accessory 20003", text(loaded(screen, R.id.listview2, 1), 0));
	}

	@Test
	public void deleteRoutesUntilNoneIsLeft() throws Exception {
		storeRoute("HALT", new int[] {20003, 8, 40, 1});
		storeRoute("GARE", new int[] {20000, 0, 140, 1}, new int[] {20002, 5, 10, 1});
		MenuRouteActivity menu = routeMenu(connectedMain());
		menu.findViewById(R.id.btdelete).performClick();
		RouteDeleteActivity screen = open(RouteDeleteActivity.class, started(menu, RouteDeleteActivity.class));
		ListView route = loaded(screen, R.id.listview1, 2);
		// GARE is shown first with two rows; 20000 in state 1 shows a141.
		assertEquals(R.drawable.a141, icon(route, 0));
		// A tap cycles a member's state, a long press drags it.
		tap(route, 0);
		// The tap moves 20000 to state 0 and its icon to a140.
		assertEquals(R.drawable.a140, icon(route, 0));
		// Dropped on row 1, the member moves there, keeping its a140.
		drop(longPress(route, 0), row(route, 1));
		assertEquals(R.drawable.a140, icon(route, 1));

		// Delete removes the shown route and the spinner falls back to HALT; deleting the last
		// route finishes the screen.
		screen.findViewById(R.id.btdeleteroute).performClick();
		assertEquals(string(R.string.label3_activity_route_delete), dialogText());
		assertEquals(0, route("GARE").size());
		assertEquals("HALT", ((Spinner) screen.findViewById(R.id.cbdeleteroutename)).getSelectedItem());
		screen.findViewById(R.id.btdeleteroute).performClick();
		assertEquals(0, route("HALT").size());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void updatingOrDeletingOneMemberOfARouteKeepsTheOthers() {
		storeRoute("GARE", new int[] {20000, 0, 140, 1}, new int[] {20002, 5, 10, 1});
		SQLiteDatabaseHandler db = new SQLiteDatabaseHandler(RuntimeEnvironment.getApplication());
		// Index 1 is the second stored member, 20002; the update changes exactly one row, and
		// neither the update nor the delete touches 20000 in the same route.
		Accessory signal = db.findRoute("GARE").get(1);
		signal.setIconeSate(0);
		assertEquals(1, db.updateAccessoryRoute(signal));
		assertEquals(List.of("20000 0 140 1 0", "20002 5 10 0 0"), route("GARE"));
		db.deleteAccessoryRoute(signal);
		assertEquals(List.of("20000 0 140 1 0"), route("GARE"));
	}

	/** The own route screen, opened from MainActivity's button, with the first stored route shown. */
	static RouteExecuteActivity routeExecute(MainActivity main, int rows) throws InterruptedException {
		main.findViewById(R.id.btAc2).performClick();
		RouteExecuteActivity screen = open(RouteExecuteActivity.class, started(main, RouteExecuteActivity.class));
		loaded(screen, R.id.listview1, rows);
		return screen;
	}

	/** Presses Execute and waits for the toast that ends the run. */
	static void execute(RouteExecuteActivity screen) throws InterruptedException {
		// Reset so that an end toast from an earlier run cannot satisfy the wait.
		ShadowToast.reset();
		screen.findViewById(R.id.btexecuteroute).performClick();
		waitFor("the end of the route", () -> string(R.string.label4_activity_route_execute).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void executeOwnRouteOneSetAfterAnother() throws Exception {
		storeRoute("GARE", new int[] {20000, 0, 140, 1}, new int[] {20002, 5, 10, 1}, new int[] {20001, 2, 160, 2});
		RouteExecuteActivity screen = routeExecute(connectedMain(), 3);
		execute(screen);
		// The sets reach the station in stored order, each carrying its member's state.
		assertEquals(List.of("set(20000,state[1])", "set(20002,state[1])", "set(20001,state[2])"), received("set(2"));
		ListView route = (ListView) screen.findViewById(R.id.listview1);
		// Every route row is highlighted after the run.
		for (int i = 0; i < 3; i++) assertEquals(screen.getColor(R.color.mcpa_blue), background(route, i));
	}

	@Test
	public void routeLongerThanTheScreenRunsToItsEnd() throws Exception {
		int[][] members = new int[9][];
		// Nine members of 20000 with states alternating 1 and 0, more rows than the list lays out,
		// as asserted below.
		for (int i = 0; i < members.length; i++) members[i] = i % 2 == 0 ? new int[] {20000, 0, 140, 1} : new int[] {20000, 0, 140, 0};
		storeRoute("LANG", members);
		// ZUG is a second route, picked in the spinner at the end.
		storeRoute("ZUG", new int[] {20002, 5, 10, 1});
		RouteExecuteActivity screen = routeExecute(connectedMain(), 9);
		ListView route = (ListView) screen.findViewById(R.id.listview1);
		assertTrue(route.getChildCount() < 9);
		// Scrolled to the last row before the run, so the first rows are off screen while it
		// executes.
		route.setSelection(8);
		idle();
		execute(screen);
		// All nine sets are sent despite the scroll, and both the last row and the first visible
		// one end highlighted.
		assertEquals(9, received("set(20000,").size());
		assertEquals(screen.getColor(R.color.mcpa_blue), background(route, 8));
		assertEquals(screen.getColor(R.color.mcpa_blue), background(route, route.getFirstVisiblePosition()));
		// Another route picked while the long one is shown.
		((Spinner) screen.findViewById(R.id.cbexecuteroutename)).setSelection(1);
		// Picking index 1 reloads the list with ZUG's single row.
		loaded(screen, R.id.listview1, 1);
	}
}
