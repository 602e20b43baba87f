// Stand-in for hidapi and the USB scope: lists the one stand-in scope.
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDManager {
  private static HIDManager instance;

  private HIDManager() {
  }

  public static HIDManager getInstance() throws IOException {
    if (instance == null)
      instance = new HIDManager();
    return instance;
  }

  public HIDDeviceInfo[] listDevices() throws IOException {
    return new HIDDeviceInfo[] { new HIDDeviceInfo() };
  }
}
