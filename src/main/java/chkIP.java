import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/* Checks whether a host is reachable */

public class chkIP {
  
  private String targetIP;
  private InetAddress ia;

  public chkIP(String targetIP)
  {
   this.targetIP = targetIP;
  }

  /**
   * Resolves the target and pings it with a one-second timeout; an unresolvable name or an I/O
   * error gives false.
   */
  public boolean getResult()
  {
    boolean ok = false;

    try {
      ia = InetAddress.getByName(targetIP);
    }catch(UnknownHostException e){ //do not care, ia == null
    }

    if(ia == null) {
      return ok;
    }

    try {
      ok = ia.isReachable(1000); //ms, timeout value
    }catch(IOException ioe) {
      ok = false;
    }

    return ok;

  }
}
