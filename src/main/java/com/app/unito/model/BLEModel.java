/*
 * Pairs a scanned BluetoothDevice with its signal strength, stored as a String; the no-argument
 * constructor leaves both fields null, and neither field has a setter.
 */
package com.app.unito.model;

import android.bluetooth.BluetoothDevice;

public class BLEModel {
  private String rssi;
  private BluetoothDevice bluetoothDevice;

  public BLEModel(String rssi, BluetoothDevice bluetoothDevice) {
    this.rssi = rssi;
    this.bluetoothDevice = bluetoothDevice;
  }

  public BLEModel() {}

  public String getRssi() {
    return rssi;
  }

  public BluetoothDevice getBluetoothDevice() {
    return bluetoothDevice;
  }
}
