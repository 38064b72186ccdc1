import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the NAS devices on the LAN, which are hosts and are not rebuilt here. It joins the
 * discovery group and answers each trigger of the program for the devices named on its command
 * line, each written VERSION:NAME:IP, until it is ended. Run it inside stubs/lan, with the
 * program's classes on the class path:
 *   java -cp target/classes stubs/NasStandIn.java 1:NAS-One:10.77.0.2 2:Core-Two:10.77.0.3
 */
public class NasStandIn {

  /** The app manager entry that mcSVR.decodeAppMgrInfo_1 accepts. */
  static final String APP = "PRONAS";

  public static void main(String[] args) throws IOException {
    mcCLTv2 v2trig = new mcCLTv2();
    // The v2 trigger is the whole packet that mcCLTv2 sends.
    ByteBuffer v2code = ByteBuffer.allocate(v2trig.MAX_SIZE);
    v2trig.fill(v2code);

    InetAddress ia = InetAddress.getByName(v2trig.MCAST_ADDR);
    MulticastSocket ms = new MulticastSocket(v2trig.MCAST_PORT);
    ms.joinGroup(ia);
    byte [] buf = new byte[v2trig.MAX_SIZE];
    System.out.println("answering on " + v2trig.MCAST_ADDR + ":" + v2trig.MCAST_PORT);

    while (true) {
      DatagramPacket dp = new DatagramPacket(buf, buf.length);
      ms.receive(dp);
      int vers;
      if (dp.getLength() > 0 && buf[0] == 1) // the v1 trigger that mcCLT.fill makes
        vers = 1;
      else if (Arrays.equals(Arrays.copyOf(buf, dp.getLength()), v2code.array()))
        vers = 2;
      else
        continue; // own replies and anything else

      System.out.println("v" + vers + " trigger from " + dp.getAddress().getHostAddress());
      for (String device : args) {
        String [] f = device.split(":");
        if (Integer.parseInt(f[0]) == vers) {
          byte [] reply = reply(vers, f[1], f[2], APP);
          ms.send(new DatagramPacket(reply, reply.length, ia, v2trig.MCAST_PORT));
        }
      }
    }
  }

  /**
   * A device's reply in the layout that mcSVR.pktDecode reads. A v2 device is a core device:
   * type 0x0F, its name and its interfaces. A v1 device sends type 2, five fields about its
   * system, its name, its version, one app manager entry named app, three numbers and its
   * interfaces. Each field is a length byte followed by ASCII bytes.
   */
  static byte [] reply(int vers, String name, String ip, String app) {
    ByteBuffer bb = ByteBuffer.allocate(2000);

    if (vers == 2) {
      bb.put((byte)0x0F);
      field(bb, name);
    }
    else {
      bb.put((byte)2);
      field(bb, System.getProperty("java.vm.version"));
      field(bb, System.getProperty("java.vm.vendor"));
      field(bb, System.getProperty("os.arch"));
      field(bb, System.getProperty("os.name"));
      field(bb, System.getProperty("os.version"));
      field(bb, name);
      field(bb, "1.0");

      bb.put((byte)1); // app manager entries
      field(bb, "1");
      field(bb, "");
      field(bb, app);
      field(bb, "1.0");
      bb.put((byte)0); // no entries below it
      bb.put(new byte[3]);
      field(bb, "");

      bb.putInt(0);
      bb.putInt(0);
      bb.putLong(0); // up time
    }

    bb.put((byte)1); // interfaces: name, hardware address, one byte, address
    field(bb, "eth0");
    field(bb, "");
    bb.put((byte)0);
    field(bb, ip);

    return Arrays.copyOf(bb.array(), bb.position());
  }

  private static void field(ByteBuffer bb, String s) {
    bb.put((byte) s.length());
    try { bb.put(s.getBytes("US-ASCII")); }
    catch(UnsupportedEncodingException ue) {}
  }
}
