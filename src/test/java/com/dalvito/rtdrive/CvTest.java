/*
 * Drives the CV screens through their keypads and buttons, then checks the command strings the
 * station receives and the values, toasts and spinners the screens show. Each test connects
 * through the inherited connectedMain and opens MenuCv from the main menu. From there it reaches
 * Cv, CvPom, CvBinary or CvLoco by clicking a button and building the activity from the intent
 * that click started. Results are passed back by hand through back. Keypad digits go to the field
 * last touched, so tests touch a field before pressing keys. Three tests run on a layout whose
 * text is altered according to the test's name.
 */
package com.dalvito.rtdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** CV programming: MenuCv, Cv, CvBinary, CvPom and CvLoco against the station stand-in. */
public class CvTest extends StationTest {
	/**
	 * Gives the running test's method name, which layout reads to choose the text changes for that
	 * test.
	 */
	@Rule
	public TestName test = new TestName();

	/**
	 * The example layout; the railcom test gets it with railcom[0], the CV29 test without the decoder's CV29, the CV1
	 * test with a short address (CV29 6) and without CV1.
	 */
	@Override
	protected Path layout() {
		String name = test.getMethodName();
		// Any test outside these three names keeps the unchanged layout.
		if (!name.equals("pomReadIsOffWithoutRailcom") && !name.startsWith("locoAddressReadWithout")) return super.layout();
		// A name containing Cv29 drops the decoder's CV29 entry. The other locoAddressReadWithout
		// test drops CV1's value and turns CV29 from 38 into 6, which is 38 with bit 5 (32)
		// cleared.
		return changedLayout(text -> name.equals("pomReadIsOffWithoutRailcom") ? text.replace("railcom[1]", "railcom[0]")
				: name.contains("Cv29") ? text.replace(" cv[29,38]", "") : text.replace("5 cv[1,3]", "5").replace("cv[29,38]", "cv[29,6]"));
	}

	/** Connects, then opens MenuCv from MainActivity's menu. */
	private MenuCv menuCv() throws InterruptedException {
		MainActivity main = connectedMain();
		shadowOf(main).clickMenuItem(R.id.action_settings4);
		// setup runs the activity through create, start and resume, so its views and listeners are
		// ready for clicks.
		return Robolectric.buildActivity(MenuCv.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Clicks a button of the starter and opens the screen from the intent it started. */
	private static <T extends Activity> T open(Activity starter, int button, Class<T> screen) {
		starter.findViewById(button).performClick();
		Intent intent = shadowOf(starter).getNextStartedActivity();
		// Fails here if the button started a different screen, before anything is built from the
		// intent.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Back in the child: its result goes to the starter's onActivityResult. */
	private static void back(Activity starter, Activity child) {
		child.onBackPressed();
		// The activities are built separately, so the child's result code and intent reach the
		// starter's onActivityResult only through this receiveResult call.
		shadowOf(starter).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Presses keypad keys: bt<digit><suffix>, '<' is btdel<suffix>. */
	private static void keys(Activity screen, String suffix, String keys) {
		for (char key : keys.toCharArray()) {
			// For example, key '2' with suffix "pom" names the view bt2pom, and '<' names
			// btdelpom.
			String name = "bt" + (key == '<' ? "del" : String.valueOf(key)) + suffix;
			screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName())).performClick();
		}
	}

	private static void touch(View view, int action) {
		// An ACTION_DOWN on a field is what selects it for the keypad; the coordinates and times
		// are left at 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static boolean spinning(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The eight boxes of CvBinary, bit 0 first. */
	private static String bits(CvBinary binary) {
		String bits = "";
		// Reads bit 0 first, so 38 (32 + 4 + 2, bits 1, 2 and 5) gives "01100100".
		for (int box : new int[] { R.id.cbbit0, R.id.cbbit1, R.id.cbbit2, R.id.cbbit3, R.id.cbbit4, R.id.cbbit5, R.id.cbbit6, R.id.cbbit7 }) {
			bits += ((CheckBox) binary.findViewById(box)).isChecked() ? "1" : "0";
		}
		return bits;
	}

	private void assertSent(String command) {
		// The failure message lists every received command so a near miss shows. The match is
		// exact, spaces included.
		assertTrue(command + " in " + station.commands(), station.commands().contains(command));
	}

	@Test
	public void programmingTrackReadsAndWritesInDccAndMotorolaWithXl() throws Exception {
		Cv cv = open(menuCv(), R.id.btcvprog, Cv.class);
		touch(cv.findViewById(R.id.cvnumber), MotionEvent.ACTION_DOWN);
		keys(cv, "", "29");
		cv.findViewById(R.id.btread).performClick();
		// The layout's decoder holds 38 in CV29 (cv[29,38]).
		waitFor("CV29 read", () -> text(cv, R.id.cvvalue).equals("38"));
		assertSent("set(5,reference[\"RtDriveReadCv\"],mode[readdccdirect],current[normal],cv[29 ],indexed[0])");

		touch(cv.findViewById(R.id.tvcvvalue), MotionEvent.ACTION_DOWN);
		// The two deletes clear the "38" just read, so the value becomes 6.
		keys(cv, "", "<<6");
		cv.findViewById(R.id.btwrite).performClick();
		// The hidden progress bar marks the write as finished.
		waitFor("the DCC write", () -> !spinning(cv, R.id.progressBar2));
		assertSent("set(5,reference[\"RtDriveWriteCv\"],mode [writedccdirect],current[normal],cv[29,6],indexed[0])");

		cv.findViewById(R.id.cbmotorola).performClick();
		cv.findViewById(R.id.cbxl).performClick();
		// With Motorola and XL both checked, reading is off. The write below goes out as writemm
		// with current[high].
		assertFalse(cv.findViewById(R.id.btread).isEnabled());
		cv.findViewById(R.id.btwrite).performClick();
		waitFor("the Motorola write", () -> !spinning(cv, R.id.progressBar2));
		assertSent("set(5,reference[\"RtDriveWriteCv\"],mode [writemm],current[high],cv[29,6],indexed[0])");
	}

	@Test
	public void outOfRangeInputAndMissingCvGiveToasts() throws Exception {
		Cv cv = open(menuCv(), R.id.btcvprog, Cv.class);
		// No field has been touched yet, so the digit is not taken and the selectcv toast shows.
		keys(cv, "", "1");
		assertEquals(cv.getString(R.string.message_selectcv), ShadowToast.getTextOfLatestToast());
		touch(cv.findViewById(R.id.cvnumber), MotionEvent.ACTION_DOWN);
		// The digits 1, 0 and 2 are taken; the 5 would make 1025 and is refused, leaving 102.
		keys(cv, "", "1025");
		assertEquals(cv.getString(R.string.message_incorrectcvnumber), ShadowToast.getTextOfLatestToast());
		assertEquals("102", text(cv, R.id.cvnumber));
		touch(cv.findViewById(R.id.cvvalue), MotionEvent.ACTION_DOWN);
		// Likewise 256 is over the range, so the final 6 is refused and 25 stays.
		keys(cv, "", "256");
		assertEquals(cv.getString(R.string.message_incorrectcvvalue), ShadowToast.getTextOfLatestToast());
		assertEquals("25", text(cv, R.id.cvvalue));

		// The decoder has no CV 102.
		cv.findViewById(R.id.btwrite).performClick();
		// Both the write and the read of CV 102 fail, each with its own toast.
		waitFor("the write error", () -> cv.getString(R.string.label6_activity_cv).equals(ShadowToast.getTextOfLatestToast()));
		cv.findViewById(R.id.btread).performClick();
		waitFor("the read error", () -> cv.getString(R.string.label7_activity_cv).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(spinning(cv, R.id.progressBar2));
		// The read cleared the value: a digit starts it afresh.
		keys(cv, "", "7");
		assertEquals("7", text(cv, R.id.cvvalue));
	}

	@Test
	public void bitEditorKeepsBitsInStepAndReturnsTheValueToCvAndCvPom() throws Exception {
		MenuCv menu = menuCv();
		Cv cv = open(menu, R.id.btcvprog, Cv.class);
		touch(cv.findViewById(R.id.cvvalue), MotionEvent.ACTION_DOWN);
		// 38 is the value the bit editor opens with.
		keys(cv, "", "38");
		CvBinary binary = open(cv, R.id.btbinary, CvBinary.class);
		assertEquals("01100100", bits(binary));
		binary.findViewById(R.id.cbbit0).performClick();
		// Checking bit 0 adds 1 to 38.
		assertEquals("39", text(binary, R.id.cvcalc));
		TextView cvcalc = binary.findViewById(R.id.cvcalc);
		cvcalc.setText("200");
		// Typing a value and pressing done sets the boxes: 200 = 128 + 64 + 8, so bits 3, 6 and 7
		// give "00010011".
		cvcalc.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("00010011", bits(binary));

		View fab = binary.findViewById(R.id.fab_cv29);
		// While the button is held, the bit labels show CV29's meanings. Letting go clears them
		// again.
		touch(fab, MotionEvent.ACTION_DOWN);
		assertEquals(binary.getString(R.string.b5_cv29), text(binary, R.id.tvbit5));
		assertEquals(binary.getString(R.string.b7_cv29), text(binary, R.id.tvbit7));
		touch(fab, MotionEvent.ACTION_UP);
		assertEquals("", text(binary, R.id.tvbit5));

		back(cv, binary);
		// The editor's value comes back into Cv's value field.
		assertEquals("200", text(cv, R.id.cvvalue));

		CvPom pom = open(menu, R.id.btcvmain, CvPom.class);
		binary = open(pom, R.id.btbinarypom, CvBinary.class);
		// The result 128 has bit 7 alone set, so the editor opened from CvPom started from 0.
		binary.findViewById(R.id.cbbit7).performClick();
		back(pom, binary);
		assertEquals("128", text(pom, R.id.cvvaluepom));
	}

	@Test
	public void pomReadsAndWritesTheSpinnersLocoAndAccessoriesAfterTheAddressScreen() throws Exception {
		CvPom pom = open(menuCv(), R.id.btcvmain, CvPom.class);
		// Opens the address screen and backs straight out before any POM work.
		back(pom, open(pom, R.id.btadresslocpom, CvLoco.class));
		Spinner locos = pom.findViewById(R.id.spmodlocomotivepom);
		for (int i = 0; i < locos.getCount(); i++) {
			// Spinner labels end with the loco's address in brackets, so this selects address 60.
			if (locos.getItemAtPosition(i).toString().endsWith("(60)")) locos.setSelection(i);
		}
		// Running the main looper lets the spinner's selection listener act before the read.
		shadowOf(Looper.getMainLooper()).idle();

		touch(pom.findViewById(R.id.cvnumberpom), MotionEvent.ACTION_DOWN);
		keys(pom, "pom", "3");
		pom.findViewById(R.id.btreadpom).performClick();
		// The layout gives loco 60 the value 12 in CV3.
		waitFor("CV3 of loco 60", () -> text(pom, R.id.cvvaluepom).equals("12"));
		assertSent("set(7,reference[\"RtDriveReadCvPom\"],addr[60], mode[readdccpomloco],cv[3],indexed[0])");

		touch(pom.findViewById(R.id.cvvaluepom), MotionEvent.ACTION_DOWN);
		// Both deletes clear "12", so the write has no value and is refused with a toast.
		keys(pom, "pom", "<<");
		pom.findViewById(R.id.btwritepom).performClick();
		assertEquals(pom.getString(R.string.message_incorrectcvvalue), ShadowToast.getTextOfLatestToast());
		keys(pom, "pom", "20");
		// The accessory box switches the mode to writedccpomaccessory; the address stays 60.
		pom.findViewById(R.id.cbaccessorypom).performClick();
		pom.findViewById(R.id.btwritepom).performClick();
		waitFor("the accessory write", () -> !spinning(pom, R.id.progressBar2pom));
		assertSent("set(7,reference[\"RtDriveWriteCvPom\"],addr[60], mode[writedccpomaccessory],cv[3,20],indexed[0])");
	}

	@Test
	public void pomReadIsOffWithoutRailcom() throws Exception {
		CvPom pom = open(menuCv(), R.id.btcvmain, CvPom.class);
		// With railcom[0] in the layout, the read button is off and the railcom notice shows.
		assertFalse(pom.findViewById(R.id.btreadpom).isEnabled());
		assertEquals(View.VISIBLE, pom.findViewById(R.id.tvrailcom).getVisibility());
	}

	@Test
	public void locoAddressReadsAndWritesShortAndLongAddresses() throws Exception {
		CvLoco loco = open(open(menuCv(), R.id.btcvprog, Cv.class), R.id.btadressloc, CvLoco.class);
		loco.findViewById(R.id.btwriteloco).performClick();
		// Write with no address typed gives the label1 toast.
		assertEquals(loco.getString(R.string.label1_activity_cv_loco), ShadowToast.getTextOfLatestToast());

		// Before any read, CV29 is not known and not written.
		write(loco, "5");
		// The short address 5 goes to CV1 alone.
		assertSent("set(5,reference[\"RtDriveWriteLocoCv\"],current[normal],mode[writedccdirect],cv[1,5],indexed[0])");
		read(loco, "1234");
		// One command reads CV1, CV29, CV17 and CV18. The layout's decoder yields 1234, a long
		// address, since CV29 38 has bit 5 set.
		assertSent("set(5,reference[\"RtDriveReadLocoCv\"],current[normal],mode[readdccdirect],cv[1],cv[29],cv[17],cv[18],indexed[0])");

		// Four deletes clear "1234". Address 3 is short, so CV29 is written as 38 with bit 5
		// cleared, which is 6.
		write(loco, "<<<<3");
		assertSent("set(5,reference[\"RtDriveWriteLocoCv\"],current[normal],mode[writedccdirect],cv[1,3],cv[29,6],indexed[0])");
		read(loco, "3");

		write(loco, "<2000");
		// Long address 2000: CV17 = 192 + 2000 / 256 = 192 + 7 = 199, and CV18 = 2000 mod 256 =
		// 208, with CV29 back to 38.
		assertSent("set(5,reference[\"RtDriveWriteLocoCv\"],current[normal],mode[writedccdirect],cv[29,38],cv[17,199],cv[18,208],indexed[0])");
		read(loco, "2000");

		// The highest long address is 10239: the keypad refuses a digit that goes past it.
		write(loco, "<<<<10240");
		// The digits 1, 0, 2 and 4 are taken and the last 0 is refused, so the address is 1024:
		// CV17 = 192 + 4 = 196 and CV18 = 0.
		assertSent("set(5,reference[\"RtDriveWriteLocoCv\"],current[normal],mode[writedccdirect],cv[29,38],cv[17,196],cv[18,0],indexed[0])");
	}

	/** Opens CvLoco and reads the address, which fails on a CV the layout leaves out; the field shows none. */
	private CvLoco failedAddressRead() throws InterruptedException {
		CvLoco loco = open(open(menuCv(), R.id.btcvprog, Cv.class), R.id.btadressloc, CvLoco.class);
		loco.findViewById(R.id.btreadloco).performClick();
		// The read error toast confirms the failure before the empty field is checked.
		waitFor("the read error", () -> loco.getString(R.string.label7_activity_cv).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(loco, R.id.tvadrlocovalue));
		return loco;
	}

	@Test
	public void locoAddressReadWithoutCv29ShowsNoAddress() throws Exception {
		// Without CV29 the info line stays empty as well.
		assertEquals("", text(failedAddressRead(), R.id.tvinfo));
	}

	@Test
	public void locoAddressReadWithoutCv1ShowsNoAddressToWrite() throws Exception {
		CvLoco loco = failedAddressRead();
		loco.findViewById(R.id.btwriteloco).performClick();
		// After the failed read there is no address to write, which gives the same toast as an
		// empty field.
		assertEquals(loco.getString(R.string.label1_activity_cv_loco), ShadowToast.getTextOfLatestToast());
	}

	private static void write(CvLoco loco, String keys) throws InterruptedException {
		keys(loco, "", keys);
		loco.findViewById(R.id.btwriteloco).performClick();
		// The info line shows label3 right after the click; the write is done once that line is
		// empty and the spinner hidden.
		assertEquals(loco.getString(R.string.label3_activity_cv_loco), text(loco, R.id.tvinfo));
		waitFor("the address write", () -> text(loco, R.id.tvinfo).isEmpty() && !spinning(loco, R.id.progressBar));
	}

	private static void read(CvLoco loco, String address) throws InterruptedException {
		loco.findViewById(R.id.btreadloco).performClick();
		// A read is done when the expected address shows and the info line is empty again.
		waitFor("address " + address, () -> text(loco, R.id.tvadrlocovalue).equals(address) && text(loco, R.id.tvinfo).isEmpty());
	}
}
