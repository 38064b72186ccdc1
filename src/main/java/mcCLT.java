import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Enumeration;

/**
 * Sends one v1 discovery packet to the multicast group on a background thread and records the
 * local host name and IPv4 address while filling it.
 */
public class mcCLT implements Runnable {
  public String MCAST_ADDR = "228.8.8.20";
  public int MCAST_PORT = 6789;
  public int MAX_SIZE = 2000;
  private InetAddress ia = null;
  private byte [] buf = null;
  private DatagramPacket dp = null;
  private int port = 0;
  private ByteBuffer bbuf = null;
  private MulticastSocket ms = null;
  
  private volatile Thread sThread;
   
  private boolean stopped;
  private String localHostName;
  private String iaddress;
   
  public static void main(String [] args) {
    new mcCLT();
  }
    
  public void mcCLT() {
   
    }
      
  public void trigstart() {

    stopped = false;

    sThread = new Thread(this);
    sThread.start();
  
  }
    
  public synchronized void stop() {
    stopped = true;
    sThread = null;
  }
  
  public String getHostName() {
    return localHostName;
    }
  
  public String getIAddress() {
    return iaddress;
    }
     
  /**
   * Sleeps the full timeout and returns true whenever a thread was started and not stopped,
   * whether or not a reply came.
   */
  public boolean doWait(int timeout) {
  
    boolean success = false;
      
    if(sThread != null) {
      try {
        Thread.sleep(timeout);
        }
      catch(InterruptedException ie) {}
      success = true;
        
      }
    return success;
  
    }
    
  /**
   * Runs the loop body at most once: stopped is set right after the send.
   */
  public void run() {
    
    // sends a single trigger
    while( sThread != null && !stopped) {
      sendTrig();
      stopped = true;
    }

  } 
  
  private void sendTrig() {
  
    try {
      ia = InetAddress.getByName(MCAST_ADDR);
      }
    catch(UnknownHostException ue) {}
  
    port = MCAST_PORT;
    
    buf = new byte[MAX_SIZE];
    
    bbuf = ByteBuffer.wrap( buf );
      
    // The packet covers the whole 2000-byte buffer, so unused space after the fields is sent as
    // zeros.
    dp = new DatagramPacket(buf, buf.length,ia,port);
      
    fill(bbuf);
    
    bbuf.rewind();

    // Absolute put so the type byte 1 replaces the placeholder without moving the position.
    bbuf.put(0, (byte)1);
    
    try {
      ms = new MulticastSocket(port);
      
      ms.joinGroup(ia);
      ms.send(dp);
      ms.leaveGroup(ia);
      }
    catch(SocketException se) {
      }
    catch(IOException e) {}
    finally {
      if (ms != null) ms.close();
      }
    
    }
    
  /**
   * Layout: type byte, then seven fields each as one length byte plus ASCII bytes. A field longer
   * than 127 characters gets a negative length byte when cast; an unknown host name is sent empty.
   */
  public void fill(ByteBuffer bb) {
    
    String vmVersion = null;
    String vmVendor = null;
    String osArch = null;
    String osName = null;
    String osVersion = null;
    String hostName = null;
    
    vmVersion = System.getProperty("java.vm.version");
    vmVendor = System.getProperty("java.vm.vendor");
    osArch = System.getProperty("os.arch");
    osName = System.getProperty("os.name");
    osVersion = System.getProperty("os.version");
    
    try {
      hostName = InetAddress.getLocalHost().getHostName();
      }
    catch(UnknownHostException ue) {
      hostName = "";
    }
    
    // IPv4 address of the first non-loopback interface
    iaddress = getLinuxAddress();
    
    localHostName = hostName;
    
    String version = "1.0";
  
    bb.put((byte)0); // first byte, overwritten in sendTrig
   
    // each field is written as a length byte followed by its ASCII bytes
    bb.put((byte) vmVersion.length());
    try { bb.put(vmVersion.getBytes("US-ASCII")); }
    catch(UnsupportedEncodingException ue) {}
   
    bb.put((byte) vmVendor.length());
    try { bb.put(vmVendor.getBytes("US-ASCII")); }
    catch(UnsupportedEncodingException ue) {}
   
    bb.put((byte) osArch.length());
    try { bb.put(osArch.getBytes("US-ASCII")); }
    catch(UnsupportedEncodingException ue) {}
   
    bb.put((byte) osName.length());
    try { bb.put(osName.getBytes("US-ASCII")); }
    catch(UnsupportedEncodingException ue) {}
   
    bb.put((byte) osVersion.length());
    try { bb.put(osVersion.getBytes("US-ASCII")); }
    catch(UnsupportedEncodingException ue) {}
   
    bb.put((byte) hostName.length());
    try { bb.put(hostName.getBytes("US-ASCII")); }
    catch(UnsupportedEncodingException ue) {}

    bb.put((byte) version.length());
    try { bb.put(version.getBytes("US-ASCII")); }
    catch(UnsupportedEncodingException ue) {}
  }
  
  /**
   * Interfaces named "lo" are skipped; only the first other interface is read, and its last
   * address of up to 15 characters (the longest dotted IPv4 form) is kept. Returns null when none
   * qualifies.
   */
  public String getLinuxAddress() {
    Enumeration ifaces = null;
    NetworkInterface iface = null;
    Enumeration addrs = null;
    InetAddress addr = null;
    String ipaddress = null;
    /*
     * Only the first interface that is not "lo" is inspected;
     * the last IPv4 address found on it is returned.
     */
    
    try {
      ifaces = NetworkInterface.getNetworkInterfaces();
      boolean done = false;
      
      while ( ifaces.hasMoreElements() ) {
        iface = (NetworkInterface)ifaces.nextElement();

        if(iface.getName().equalsIgnoreCase("lo")) {
          continue; // next round
          }
        else {
          if(!done) {
            done = true;
            addrs = iface.getInetAddresses();

            while(addrs.hasMoreElements() ) {
              addr = (InetAddress)addrs.nextElement();
              if(addr.getHostAddress().length() > 15){ 
                // skip the address length > 15, which means it is an IPV6 address
                continue;
              }
              ipaddress = addr.getHostAddress();

            }
          }// end of !done

        }//end of label not lo, non-local address

      }//end of label while

    }
    catch (SocketException e) {}
    
    return ipaddress;

  }
}
