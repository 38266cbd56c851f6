/*
 * Small stand-in for the ESU MobileControl II device SDK, written for RTDrive from its callers in
 * MainActivity: the scale of the throttle knob, which RTDrive only constructs.
 */
package eu.esu.mobilecontrol2.sdk;

public class ThrottleScale {

    public ThrottleScale(int zeroOffset, int stepCount) {
    }
}
