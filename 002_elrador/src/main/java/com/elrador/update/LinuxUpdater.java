package com.elrador.update;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.os.NativeHelper;

/**
 * Linux updates come as a package (.deb or .rpm, as the installed package_format resource says)
 * that NativeHelper.installUpdate hands to the system's package installer.
 */
public class LinuxUpdater extends AutoUpdater {

  /**
   * e.g. "cloudbox-1.23.deb". Linux has no zip update, so fromZip makes no difference.
   */
  @Override
  protected String getUpdateFileName(boolean fromZip) {
    String format = NativeHelper.getOSVersion();
    String extension = (format != null && format.toLowerCase().contains("rpm")) ? ".rpm" : ".deb";
    return GeneralConfig.getName().toLowerCase() + "-" + updateVersion + extension;
  }

  @Override
  protected void postDownload() throws Exception {
    // The package is installed as downloaded: nothing to unpack.
  }
}
