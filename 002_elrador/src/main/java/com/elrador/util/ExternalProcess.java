/*
 * Wraps either a JDK Process or a yajsw process behind one interface. Each constructor sets
 * exactly one of the two, and every method forwards to whichever is non-null.
 */
package com.elrador.util;

import java.io.InputStream;
import java.io.OutputStream;

public class ExternalProcess {

  private final Process process;
  private final org.rzo.yajsw.os.Process yajswProcess;

  public ExternalProcess(Process process) {
    this.process = process;
    yajswProcess = null;
  }

  public ExternalProcess(org.rzo.yajsw.os.Process process) {
    this.process = null;
    yajswProcess = process;
  }

  public InputStream getInputStream() {
    if (process != null) {
      return process.getInputStream();
    }

    return yajswProcess.getInputStream();
  }

  public InputStream getErrorStream() {
    if (process != null) {
      return process.getErrorStream();
    }

    return yajswProcess.getErrorStream();
  }

  public OutputStream getOutputStream() {
    if (process != null) {
      return process.getOutputStream();
    }

    return yajswProcess.getOutputStream();
  }

  public int waitFor() throws InterruptedException {
    if (process != null) {
      return process.waitFor();
    }

    // yajsw's waitFor returns no exit code, so the code is read after waiting.
    yajswProcess.waitFor();
    return yajswProcess.getExitCode();
  }

  public int exitValue() {
    if (process != null) {
      return process.exitValue();
    }

    // Reads the yajsw process's exit code.
    return yajswProcess.getExitCode();
  }

  public void destroy() {
    if (process != null) {
      process.destroy();
    }
    else {
      yajswProcess.destroy();
    }
  }

}
