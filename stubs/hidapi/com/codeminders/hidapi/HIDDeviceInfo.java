// Stand-in for hidapi and the USB scope: describes the stand-in scope, vendor 1240, product 0.
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDDeviceInfo {
  private int vendor_id = 1240;
  private int product_id = 0;

  HIDDeviceInfo() {
  }

  public int getVendor_id() {
    return vendor_id;
  }

  public int getProduct_id() {
    return product_id;
  }

  public HIDDevice open() throws IOException {
    return new HIDDevice(1);
  }

  public String toString() {
    return "HIDDeviceInfo [vendor_id=" + vendor_id + ", product_id=" + product_id + ", stand-in scope]";
  }
}
