package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The phone's backlight
 * is a device this host does not have, so setLights does nothing.
 */
public class DeviceControl {

    /**
     * On a Nokia phone this sets light num to level. Here nothing changes.
     */
    public static void setLights(int num, int level) {
    }
}
