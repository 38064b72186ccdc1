import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The discovery rules of mcSVR that the job tests do not reach, with replies built as the stand-in
 * devices build them, sent to the group inside stubs/lan as soon as listenstart returns, or once
 * stop is done.
 */
public class mcSVRTest {

  @Test
  public void v1DeviceIsListedOnlyWithTheAppManagerEntry() throws Exception {
    // "Lower-Case" is listed although its entry is in lower case, while a device with another app
    // is left out. Entries read IP:NAME:VERSION.
    assertEquals(Arrays.asList("10.77.0.6:Lower-Case:1"), listed(false,
        NasStandIn.reply(1, "Lower-Case", "10.77.0.6", NasStandIn.APP.toLowerCase()),
        NasStandIn.reply(1, "Other-App", "10.77.0.5", "OTHER")));
  }

  @Test
  public void deviceIsListedOnceHoweverOftenItAnswers() throws Exception {
    // Three replies from one IP give one entry, and the name from the first reply is kept.
    assertEquals(Arrays.asList("10.77.0.7:Twice:2"), listed(false,
        NasStandIn.reply(2, "Twice", "10.77.0.7", NasStandIn.APP),
        NasStandIn.reply(2, "Twice", "10.77.0.7", NasStandIn.APP),
        NasStandIn.reply(2, "TWICE", "10.77.0.7", NasStandIn.APP)));
  }

  @Test
  public void stoppedListenerListsNoFurtherReply() throws Exception {
    assertEquals(Arrays.asList(), listed(true, NasStandIn.reply(1, "After-Stop", "10.77.0.8", NasStandIn.APP)));
  }

  private static List<String> listed(boolean stopped, byte []... replies) throws Exception {
    mcSVR svr = new mcSVR();
    MulticastSocket ms = new MulticastSocket();
    InetAddress ia = InetAddress.getByName(svr.MCAST_ADDR);
    svr.listenstart();
    if (stopped) {
      // These pauses give the listener time to start, and then time to stop, before anything is
      // sent.
      Thread.sleep(500);
      svr.stop();
      Thread.sleep(500);
    }
    for (byte [] reply : replies)
      ms.send(new DatagramPacket(reply, reply.length, ia, svr.MCAST_PORT));
    ms.close();
    Thread.sleep(500);
    // Only the first getIPSCnt slots hold entries.
    return Arrays.asList(svr.getIPS()).subList(0, svr.getIPSCnt());
  }
}
