import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job, through QLaunch as its main starts it, inside stubs/lan with the stand-in
 * devices of stubs/NasStandIn answering. The jobs run in their order: the rescan adds a device.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QLaunchTest {

  /**
   * Set by start, and stays null if no visible frame matches, so every helper would then fail.
   */
  private static Frame window;

  @BeforeClass
  public static void start() throws Exception {
    standIn("1:NAS-One:10.77.0.2", "2:Core-Two:10.77.0.3", "1:Gone:10.77.0.9");
    QLaunch.main(new String[0]);
    for (Frame f : Frame.getFrames())
      if (f.isVisible() && f.getTitle().startsWith("QLaunch "))
        window = f;
  }

  @AfterClass
  public static void stop() {
    ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    window.dispose();
  }

  @Test
  public void job1StartShowsLocalIpAndOneButtonPerDevice() {
    assertTrue(find(JLabel.class).stream().anyMatch(l -> l.getText().equals(" Local IP: 10.77.0.1")));
    // Sorted because the button order is not asserted.
    assertEquals(Arrays.asList("10.77.0.2 NAS-One", "10.77.0.3 Core-Two", "10.77.0.9 Gone"), sorted(devices()));
    assertEquals("Connect with v1", device("10.77.0.2 NAS-One").getToolTipText());
    // v1 devices get the tdev.png icon and v2 devices get tdev-2.png, judged by the icon
    // description's ending.
    assertTrue(((ImageIcon) device("10.77.0.2 NAS-One").getIcon()).getDescription().endsWith("/tdev.png"));
    assertEquals("Connect with v2", device("10.77.0.3 Core-Two").getToolTipText());
    assertTrue(((ImageIcon) device("10.77.0.3 Core-Two").getIcon()).getDescription().endsWith("/tdev-2.png"));
  }

  @Test
  public void job2RescanAddsTheDeviceThatAnsweredLate() throws Exception {
    standIn("1:Late-One:10.77.0.4");
    click("Discover Network");
    List<String> devices = devices();
    for (String d : Arrays.asList("10.77.0.2 NAS-One", "10.77.0.3 Core-Two", "10.77.0.9 Gone", "10.77.0.4 Late-One"))
      assertEquals(d, 1, Collections.frequency(devices, d));
  }

  @Test
  public void job3V1DeviceWritesJnlpAndStartsJavaWebStart() throws Exception {
    // Cleared first so the single .jnlp counted below comes from this click.
    deleteJnlp();
    click("10.77.0.2 NAS-One");
    assertEquals("Connect to Target device. (10.77.0.2)", status());
    File [] jnlp = jnlp();
    assertEquals(1, jnlp.length);
    assertTrue(new String(Files.readAllBytes(jnlp[0].toPath())).contains(" codebase=\"http://10.77.0.2/\" "));
    // commandLine can be empty on some platforms, hence orElse.
    assertTrue(ProcessHandle.current().children()
        .anyMatch(p -> p.info().commandLine().orElse("").contains(System.getProperty("java.home") + "/bin/javaws ")));
    deleteJnlp();
  }

  @Test
  public void job4V2DeviceOpensTheBrowser() throws Exception {
    deleteJnlp();
    click("10.77.0.3 Core-Two");
    // The expected status depends on whether /usr/bin/firefox exists on the test machine.
    assertEquals(new File("/usr/bin/firefox").exists()
        ? "Connect to Target device. (10.77.0.3)" : "Could not found Web Browser!!", status());
    assertEquals(0, jnlp().length);
  }

  @Test
  public void job5UnreachableDeviceGivesCannotReach() throws Exception {
    click("10.77.0.9 Gone");
    assertEquals("Cannot reach to Target device. (10.77.0.9)", status());
  }

  /** Starts a stand-in for the devices and waits until it has joined the group. */
  private static void standIn(String... devices) throws Exception {
    List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-cp", "target/classes" + File.pathSeparator + "target/test-classes", "NasStandIn"));
    cmd.addAll(Arrays.asList(devices));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
  }

  private static <T extends Component> List<T> find(Class<T> type) {
    List<T> found = new ArrayList<T>();
    collect(window, type, found);
    return found;
  }

  /**
   * Depth-first, and it also descends into matches, since a JButton is itself a Container.
   */
  private static <T extends Component> void collect(Container c, Class<T> type, List<T> found) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child))
        found.add(type.cast(child));
      if (child instanceof Container)
        collect((Container) child, type, found);
    }
  }

  private static List<String> devices() {
    List<String> names = new ArrayList<String>();
    // Buttons with action command "99" are left out of the device list.
    for (JButton b : find(JButton.class))
      if (!b.getActionCommand().equals("99"))
        names.add(b.getText());
    return names;
  }

  private static List<String> sorted(List<String> l) {
    Collections.sort(l);
    return l;
  }

  private static JButton device(String text) {
    // Takes the first match in tree order; get throws if no button has this text.
    return find(JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
  }

  private static void click(String text) throws Exception {
    JButton b = device(text);
    // invokeAndWait returns after the listeners have run, so the assertions that follow see the
    // status they set.
    SwingUtilities.invokeAndWait(b::doClick);
  }

  private static String status() {
    // The first text field in tree order is read as the status line.
    return find(JTextField.class).get(0).getText();
  }

  private static File [] jnlp() {
    return new File(".").listFiles((dir, name) -> name.endsWith(".jnlp"));
  }

  private static void deleteJnlp() {
    for (File f : jnlp())
      f.delete();
  }
}
