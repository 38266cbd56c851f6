package com.dalvito.rtdrive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import station.EcosStation;

/**
 * Base of the tests that talk to the station: starts the stand-in of stubs/station on a free port
 * with the example layout, points RtDrive.cfg at it, and resets the app's static connection state
 * that Robolectric keeps from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StationTest {
	protected EcosStation station;

	/** The station's layout; a test class may give its own. */
	protected Path layout() {
		return Paths.get("stubs/station/layout.txt");
	}

	/** The example layout with a change made to its text, in a temporary file. */
	protected static Path changedLayout(UnaryOperator<String> change) {
		try {
			Path file = Files.createTempFile("layout", ".txt");
			file.toFile().deleteOnExit();
			return Files.writeString(file, change.apply(Files.readString(Paths.get("stubs/station/layout.txt"))));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The protocol port of the station; 0 is a free one. */
	protected int port() {
		return 0;
	}

	/** The HTTP port of the station; 0 is a free one (the app reaches port 80 only). */
	protected int httpPort() {
		return 0;
	}

	@Before
	public void startStation() throws Exception {
		station = new EcosStation(layout());
		station.start(port(), httpPort());
		writeConfig("127.0.0.1", station.port(), false, false);
		resetStatics();
	}

	@After
	public void stopStation() throws InterruptedException {
		if (MainActivity.networktask != null) MainActivity.networktask.cancel(true);
		// The task's thread closes the socket as it ends; reset only then, or it fails on the
		// reset socket and toasts into the next test.
		for (int i = 0; i < 100 && NetworkTask.nsocket != null && !NetworkTask.nsocket.isClosed(); i++) Thread.sleep(20);
		resetStatics();
		station.stop();
	}

	private static void resetStatics() {
		MainActivity.networktask = null;
		MainActivity.isconnected = false;
		MainActivity.activityName = "MAIN";
		MainActivity.selectedlocoid = "-1";
		MainActivity.version = "0.0.0";
		MainActivity.railcom = "0";
		NetworkTask.nsocket = null;
		NetworkTask.receiveframe = "";
	}

	/** Writes RtDrive.cfg as ConfigActivity does. */
	protected static void writeConfig(String address, int port, boolean image, boolean mph) throws Exception {
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("RtDrive.cfg", 0);
		out.write((address + "\r\n" + port + "\r\n" + (image ? "TRUE" : "FALSE") + "\r\n"
				+ (mph ? "TRUE" : "FALSE") + "\r\n750\r\n").getBytes());
		out.close();
	}

	/** Runs the main looper, advancing its clock, until the condition holds (10 s at most). */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** Waits until the station has received a command that starts with the given text. */
	protected void waitForCommand(final String prefix) throws InterruptedException {
		waitFor(prefix, () -> station.commands().stream().anyMatch(c -> c.startsWith(prefix)));
	}

	/** Starts MainActivity, connects, and waits for the loco list. */
	protected MainActivity connectedMain() throws InterruptedException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.btConnect).performClick();
		waitForCommand("queryObjects(10");
		waitFor("the loco list", () -> ((android.widget.Spinner) main.findViewById(R.id.sploco)).getCount() > 1);
		return main;
	}

	/** Sends commands from a second client, as another controller would, and returns its replies. */
	protected String ask(String... commands) {
		try (Socket socket = new Socket("127.0.0.1", station.port())) {
			socket.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			StringBuilder replies = new StringBuilder();
			for (String command : commands) {
				socket.getOutputStream().write(command.getBytes());
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					replies.append(line).append('\n');
					if (line.startsWith("<END")) break;
				}
			}
			return replies.toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Waits until the selected loco's reply chain has ended with its function states (the loco
	 * list and selectLoco set numberoffunctions to 0 before it).
	 */
	protected static void waitForChain(MainActivity main) throws InterruptedException {
		waitFor("the loco's function states", () -> main.numberoffunctions > 0);
	}

	/** Selects another loco in the spinner, as a user does, and waits for its reply chain. */
	protected static void selectLoco(MainActivity main, String item) throws InterruptedException {
		android.widget.Spinner locos = main.findViewById(R.id.sploco);
		for (int i = 0; i < locos.getCount(); i++) {
			if (item.equals(locos.getItemAtPosition(i))) {
				main.numberoffunctions = 0;
				locos.setSelection(i);
			}
		}
		waitForChain(main);
	}
}
