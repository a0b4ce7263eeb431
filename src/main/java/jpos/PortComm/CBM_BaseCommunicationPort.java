/*
 * Writes bytes to a file in the working directory named by strPortName. openPort creates the
 * stream, writeData sends each array at once, and closePort ends it.
 */
package jpos.PortComm;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import jpos.config.JposEntry;

public class CBM_BaseCommunicationPort {
  public File file = null;
  public BufferedOutputStream bout = null;
  public String strPortName = "CBMCode";

  public CBM_BaseCommunicationPort() {
  }

  /**
   * None of type, name or entry is used. The target is always the file named by strPortName, so
   * change that field before calling this method to write somewhere else.
   */
  public void openPort(int type, String name, JposEntry entry) throws
      CommException {
    try {
      file = new File(this.strPortName);
      // FileOutputStream truncates any existing file of that name, so each open starts it empty.
      bout = new BufferedOutputStream(new FileOutputStream(file));
    }
    catch (Exception e) {
      throw new CommException();
    }
  }

  public void writeData(byte[] data) throws CommException {
    try {
      bout.write(data);
      // Flushing after every write pushes the data to the file at once instead of holding it in
      // the buffer.
      bout.flush();
    }
    catch (Exception e) {
      throw new CommException();
    }
  }

  /**
   * Any failure is ignored, including the null stream left when openPort never succeeded.
   */
  public void closePort() {
    try {
      bout.close();
    }
    catch (Exception e) {
    }
  }
}
