/*
 * Small stand-in for the ESU MobileControl II device SDK, written for RTDrive from its callers in
 * MainActivity. It does not drive a device: it tells whether the app runs on one and keeps the
 * LED states that a real device would show.
 */
package eu.esu.mobilecontrol2.sdk;

import android.os.Build;

public final class MobileControl2 {

    /** State of LED 1 (red) and LED 2 (green): "on", "off", or "onMillis/offMillis" when blinking. */
    private static final String[] ledStates = {"off", "off", "off"};

    private MobileControl2() {
    }

    public static boolean isMobileControl2() {
        return "ESU".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static void setLedState(int led, boolean on) {
        ledStates[led] = on ? "on" : "off";
    }

    public static void setLedState(int led, int onMillis, int offMillis) {
        ledStates[led] = onMillis + "/" + offMillis;
    }

    /** What LED led shows now, as the device would: "on", "off" or "onMillis/offMillis". */
    public static String getLedState(int led) {
        return ledStates[led];
    }
}
