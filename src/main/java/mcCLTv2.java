/*
 * Sends one multicast datagram carrying the ASCII bytes of T_CODES to the group and port in
 * MCAST_ADDR and MCAST_PORT. trigstart starts a thread whose run calls sendTrig once and then sets
 * stopped; stop clears sThread. sendTrig resolves the group, wraps a new MAX_SIZE buffer and lets
 * fill write the code at its start. It then sends from a socket that joins the group, sends,
 * leaves and is closed in finally.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class mcCLTv2 implements Runnable {
  public String MCAST_ADDR = "228.8.8.20";
  public int MCAST_PORT = 6789;
  public int MAX_SIZE = 2000;
  public String T_CODES = "ProWareMcasT";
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
    new mcCLTv2();
  }
    
  public void mcCLTv2() {
   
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
      
    // The packet covers the whole 2000-byte buffer, so the 12 code bytes are followed by zeros;
    // rewind only resets bbuf's position, not what dp sends.
    dp = new DatagramPacket(buf, buf.length,ia,port);
      
    fill(bbuf);
    
    bbuf.rewind();
    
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
    
  public void fill(ByteBuffer bb) {
    
    try { bb.put(T_CODES.getBytes("US-ASCII")); }
    catch(UnsupportedEncodingException ue) {} 
  
  }
  

}
