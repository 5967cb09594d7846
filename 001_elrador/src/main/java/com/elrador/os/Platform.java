/*
 * Answers operating-system questions through lazily cached Boolean fields, where null means not
 * yet computed. Each getter works out its answer on first call and stores it. Windows checks use
 * the JVM's os.name and os.version properties. Mac release checks parse NativeHelper.getOSVersion
 * through isMacVersionAtLeast. isLinux asks NativeHelper.platform.
 */
package com.elrador.os;

public class Platform {
  /**
   * The fields are boxed so that null can mark a flag that has not been computed.
   */
  protected static Boolean isLeopardOrGreater = null;
  protected static Boolean isSnowLeopardOrGreater = null;
  protected static Boolean isWindows = null;
  protected static Boolean isMacOS = null;
  protected static Boolean isWindowsXp = null;
  protected static Boolean isWindowsVista = null;
  protected static Boolean isWindows7 = null;
  protected static Boolean isLinux = null;

  public static boolean isMacOS() {
    if (isMacOS == null) {
      isMacOS = System.getProperty("os.name").equals("Mac OS X");
    }
    return isMacOS;
  }

  public static boolean isSnowLeopardOrGreater() {
    if (isSnowLeopardOrGreater == null) {
      // Numeric compare of major and minor version, e.g. "10.6.8" and "10.7" are both at least 10.6.
      isSnowLeopardOrGreater = (isMacOS()) && isMacVersionAtLeast(10, 6);
    }
    return isSnowLeopardOrGreater;
  }

  private static boolean isMacVersionAtLeast(int major, int minor) {
    // Splits on dots. "10.6.8" gives major 10 and minor 6, and a bare "10" gives minor 0.
    String[] parts = NativeHelper.getOSVersion().split("\\.");
    try {
      int osMajor = Integer.parseInt(parts[0].trim());
      int osMinor = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
      // For a 10.5 check: 10.4 fails, while 10.5, 10.9 and 11.0 pass.
      return osMajor > major || (osMajor == major && osMinor >= minor);
    } catch (NumberFormatException e) {
      return false;
    }
  }

  public static boolean isMacNonSnowLeopard() {
    return isMacOS() && !isSnowLeopardOrGreater();
  }

  public static boolean isLeopardOrGreater() {
    if (isLeopardOrGreater == null) {
      isLeopardOrGreater = (isMacOS()) && isMacVersionAtLeast(10, 5);

    }
    return isLeopardOrGreater;
  }

  public static boolean isWindows() {
    if (isWindows == null) {
      // indexOf(...) == 0 is a prefix test, so any os.name that begins with "Windows" counts.
      isWindows = System.getProperty("os.name").indexOf("Windows") == 0;
    }
    return isWindows;
  }

  public static boolean isWindowsXP() {
    if (isWindowsXp == null) {
      // The release is picked by os.version prefix: 5.1 for XP, 6.0 for Vista, 6.1 for 7.
      isWindowsXp = isWindows() && System.getProperty("os.version").indexOf("5.1") == 0;
    }
    return isWindowsXp;
  }

  public static boolean isWindowsVista() {
    if (isWindowsVista == null) {
      isWindowsVista = isWindows() && System.getProperty("os.version").indexOf("6.0") == 0;
    }
    return isWindowsVista;
  }

  public static boolean isWindows7() {
    if (isWindows7 == null) {
      isWindows7 = isWindows() && System.getProperty("os.version").indexOf("6.1") == 0;
    }
    return isWindows7;
  }

  public static boolean isWindowsVistaOrHigher() {
    // True only when os.version starts with 6.0 or 6.1 on Windows.
    return isWindowsVista() || isWindows7();
  }

  public static boolean isLinux() {
    if (isLinux == null) {
      // Decided by NativeHelper.platform(), not by os.name. With this NativeHelper it is always
      // true.
      isLinux = NativeHelper.platform().equals("Linux");
    }
    return isLinux;
  }
}
