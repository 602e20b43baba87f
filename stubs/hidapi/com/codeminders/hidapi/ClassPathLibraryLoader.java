// Stand-in for hidapi and the USB scope: the stand-in has no native library to load.
package com.codeminders.hidapi;

public class ClassPathLibraryLoader {
  public static boolean loadNativeHIDLibrary() {
    return true;
  }
}
