package com.app.unito.common;

/**
 * Called once the device is connected and the action may go ahead (SettingFragment.checkIfConnected).
 */
public interface DeviceConnectionStatusListener {
    /**
     * This takes no arguments, so the action to run must be held by the implementer.
     */
    void connected();
}
