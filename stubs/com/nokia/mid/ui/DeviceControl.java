/*
 * Stand-in for the Nokia UI API's DeviceControl. The phone's backlight is not there on this
 * machine, so the call only keeps the level asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private static int lightLevel;

    public static void setLights(int num, int level) {
        // num is ignored here.
        lightLevel = level;
    }
}
