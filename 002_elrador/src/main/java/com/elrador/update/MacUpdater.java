package com.elrador.update;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.util.FileUtility;

import java.io.IOException;

/**
 * Mac updates come as a zip of the application bundle, unpacked into the updates directory.
 */
public class MacUpdater extends AutoUpdater {

  @Override
  protected String getUpdateFileName(boolean fromZip) {
    return GeneralConfig.getName() + "-" + updateVersion + (fromZip ? ".zip" : ".dmg");
  }

  @Override
  protected void postDownload() throws Exception {
    if (updateFile.getName().endsWith(".zip")
        && !FileUtility.unzip(updateFile, AppSettings.getUpdateDirectory())) {
      throw new IOException("Could not unpack " + updateFile);
    }
  }
}
