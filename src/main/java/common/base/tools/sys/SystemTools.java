/*
 * Looks up the local host name, turning a failed lookup into an unchecked IllegalStateException
 * that keeps the cause.
 */
package common.base.tools.sys;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SystemTools {
  /**
   * This machine's host name.
   */
  public static String getHostname() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      throw new IllegalStateException(e);
    }
  }
}
