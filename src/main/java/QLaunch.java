/*
 * Discovers devices on the local network and shows a window with one button per device for opening
 * it. The constructor starts the mcSVR listener and sends two multicast triggers, mcCLT then
 * mcCLTv2. It then reads the collected "ip:name:version" entries from the listener and builds the
 * main frame. Pressing a device button pings it through chkIP and, if it answers, starts Java Web
 * Start with a generated JNLP file for version 1 or a browser on port 3000 otherwise. The Discover
 * Network button repeats the scan and swaps in a new centre grid. nases_cnt, ipList, ipIndexes,
 * ipVers and ipnamesBt are indexed together by button number.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class QLaunch extends JFrame implements ActionListener {

  /**
   * Device count reported by the listener after the last scan. It sizes ipIndexes, ipVers and
   * ipnamesBt and bounds removeAction's loop, so it must not change between building the buttons
   * and detaching them.
   */
  private int nases_cnt = 0;
  private mcSVR dataListen;
  private mcCLT triggData;
  private mcCLTv2 triggNAS2;
  
  private String [] ipList;
  private String localName;
  private String localIp;
  /**
   * True when the last scan found at least one device; buildCenter adds buttons only when it is
   * set.
   */
  private boolean addmore; 
  private JLabel emptyLabel;
  /**
   * Button i matches ipIndexes[i], ipVers[i] and the action command Integer.toString(i).
   */
  private JButton [] ipnamesBt; 
  /**
   * Scratch values that addIpNames overwrites for each entry; afterwards they hold the last parsed
   * entry.
   */
  private String connectIp;
  private String connectNames;
  private String [] ipIndexes; //Store the ip address, for action command
  private int [] ipVers; //Store the vers, for connect action 
  /**
   * Status line. actionPerformed clears it first, then the connect methods set its text, font and
   * colour to report the outcome.
   */
  private JTextField scTF;
  private URL imgURL;
  private URL imgURL2;
  

  private JFrame mainFrame;
  private JFrame searchFrame;
  private JButton rescanBt;
  private Container centerC;
  private String qver = "1.72";
  
  public QLaunch() {
    super("");
    
    // The notice stays up through startListen and the trigger waits (about four seconds in dotrig)
    // and is disposed only after the count has been read.
    displaySearchFrame();
    
    // The listener must exist before trig, which reads dataListen's count; a false status ends the
    // process with exit code 1.
    boolean startlisten = this.startListen();
    
    if(startlisten) { 
      //do nothing
    }
    else {
      System.exit(1);
    }
    
  
    boolean loadModule = this.loadModule();
    
    if(loadModule) {
      this.trig();
    }
    else {
      System.exit(1);
    }
    
    searchFrame.dispose();

    // This part will only run once
    
    // Prepare the images
    imgURL = ClassLoader.getSystemResource("tdev.png");
    imgURL2 = ClassLoader.getSystemResource("tdev-2.png");

    // Both triggers are stopped in either branch, which sets stopped and clears sThread. Only a
    // non-zero count copies the listener's entries into ipList.
    if(nases_cnt > 0) { //found some ipsc

      triggData.stop();
      triggNAS2.stop();
      
      this.procIpList(); //found some ipsc, update the variable ipList
      addmore = true;
    }
    else {
      triggData.stop();
      triggNAS2.stop();
      
      this.addmore = false; //found nothing
    }


    // buildMainFrame reads localIp and addmore, so it must run after trig and the branch above.
    buildMainFrame();

    mainFrame.pack();
    mainFrame.setLocationRelativeTo(null);
    mainFrame.setVisible(true);
  }
  
  /**
   * When dotrig succeeds, takes the device count from the listener, plus the local host name and
   * IPv4 address that mcCLT.fill recorded while sending. Otherwise the count is forced to 0, so no
   * buttons are built.
   */
  private void trig() {
    boolean dotrig = this.dotrig();
    
    if(dotrig) { 
      nases_cnt = dataListen.getIPSCnt();
      localName = triggData.getHostName();
      localIp = triggData.getIAddress();

    }
    else {
      nases_cnt = 0;
    }
    
  }

  /**
   * A small centred notice shown while discovery blocks the constructor.
   */
  private void displaySearchFrame() {
    searchFrame = new JFrame();

    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());

    JLabel searchLb = new JLabel("Searching network .. ", JLabel.CENTER);
    searchLb.setFont( new Font("vendana", Font.BOLD, 14) );

    panel.add(searchLb);
    searchFrame.add(panel);

    searchFrame.setSize(200,100);
    searchFrame.setLocationRelativeTo(null);
	searchFrame.setVisible(true);
  }

  /**
   * The north grid holds the title, the local IP and the rescan button, the centre holds the
   * device buttons, and the south holds a read-only status field. Closing this frame exits the VM.
   */
  private void buildMainFrame(){
    mainFrame = new JFrame();

    mainFrame.setLayout(new BorderLayout());
    mainFrame.setTitle("QLaunch "+qver);

    Container northC = new Container();
    northC.setLayout(new GridLayout(3, 1));
    
    JLabel titleLb = new JLabel ("NAS Quick Finding Utility", JLabel.CENTER);
    titleLb.setFont( new Font("verdana", Font.BOLD, 18) );
    northC.add(titleLb);
    
    JLabel clearLb = new JLabel("");
    northC.add(clearLb);
    
    Container ipLbC = new Container();
    ipLbC.setLayout(new GridLayout(1, 3));
    
    JLabel ipLocalLb = new JLabel(" Local IP: "+localIp, JLabel.LEFT);
    ipLbC.add(ipLocalLb);
    
    JLabel emptyLb = new JLabel("");
    ipLbC.add(emptyLb);
    
    rescanBt = new JButton("Discover Network");
    rescanBt.setFont( new Font("verdana", Font.PLAIN, 12) );
    // Device buttons use their indices as commands, so "99" is what tells actionPerformed this is
    // the rescan button.
    rescanBt.setActionCommand("99"); // set this one is 99
    rescanBt.setToolTipText("Click to discover the network");
    rescanBt.addActionListener(this);
    rescanBt.setEnabled(true);
    ipLbC.add(rescanBt);
    
    northC.add(ipLbC);
    
    mainFrame.add(northC, BorderLayout.NORTH);

    
    //main block
    buildCenter(addmore);
    mainFrame.add(centerC, BorderLayout.CENTER);
    
    //Status
    Container southC = new Container();
    southC.setLayout(new BorderLayout());
    JLabel statusLb = new JLabel("STATUS: ", JLabel.LEFT);
    statusLb.setFont( new Font("verdana", Font.PLAIN, 12) );
    southC.add(statusLb, BorderLayout.WEST);
    scTF = new JTextField(40);
    scTF.setFont( new Font("verdana", Font.PLAIN, 12) );
    scTF.setEditable(false);
    southC.add(scTF, BorderLayout.CENTER); 
    mainFrame.add(southC, BorderLayout.SOUTH);

    mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    

  }
  
  /**
   * Creates a fresh three-column grid whose rows grow as needed, so 7 devices give 3 rows. Buttons
   * are added only when found is true.
   */
  private void buildCenter(boolean found) {
    centerC = new Container();
    centerC.setLayout(new GridLayout(0,3));
    
    if(found)
    {
      addIpNames(centerC); 
    }

  }
  
  /**
   * Only empties the old container; rescan then builds a new one and adds it at
   * BorderLayout.CENTER.
   */
  private void removeCenter() {
    centerC.removeAll();
    
    }

    
  
  
  /**
   * Allocates the parallel arrays at nases_cnt and parses the first nases_cnt entries of ipList,
   * so ipList must hold at least that many.
   */
  private void addIpNames(Container c) {

    // Initialize the names and versions
    ipIndexes = new String[nases_cnt];
    ipVers = new int[nases_cnt];

    ipnamesBt = new JButton[nases_cnt];
    ImageIcon icon = new ImageIcon(imgURL);
    ImageIcon icon2 = new ImageIcon(imgURL2);

    for(int i = 0; i < nases_cnt; i++) {

      // entry format: ip:name:version
      int idx1 = ipList[i].indexOf(":");
      // Example: "host:nas:1" gives idx1 = 4 and connectIp "host", then idx2 = 8 and connectNames
      // "nas", then vers "1". An entry without two colons makes substring throw.
      connectIp = ipList[i].substring(0, idx1);
      
      int idx2 = ipList[i].indexOf(":", idx1+1);
      connectNames = ipList[i].substring(idx1+1, idx2);
      
      String vers = ipList[i].substring(idx2+1, ipList[i].length());
      ipIndexes[i] = connectIp;

      String names_ip = connectIp + " " + connectNames; 

      // Only "2" selects the v2 icon and launch; any other value, such as "3", falls back to v1.
      if(vers.equalsIgnoreCase("2")) {
        ipVers[i] = 2;
        ipnamesBt[i] = new JButton(names_ip, icon2);
        ipnamesBt[i].setToolTipText("Connect with v2");
      }
      else {
        ipVers[i] = 1;
        ipnamesBt[i] = new JButton(names_ip, icon);
        ipnamesBt[i].setToolTipText("Connect with v1");
      }

      ipnamesBt[i].setFont( new Font("verdana", Font.PLAIN, 12) );
      // The index as the action command lets actionPerformed find this device's address and
      // version.
      ipnamesBt[i].setActionCommand(Integer.toString(i));
      ipnamesBt[i].setVerticalTextPosition(SwingConstants.BOTTOM);
      ipnamesBt[i].setHorizontalAlignment(SwingConstants.LEFT);
      ipnamesBt[i].addActionListener(this);

      // Add Component
      c.add(ipnamesBt[i]);
    }

  }
 
  //Handles the Events/Actions
  public void actionPerformed(ActionEvent e) {
    // The command is either "99" for rescan or a button index, which is parsed back into ipIndexes
    // and ipVers; the status line is cleared before each action.
    String cmds = e.getActionCommand();
 
    scTF.setText("");
    
    if (cmds == "99") {
      this.rescan();
      return;
    } 
    else { 
      // chkIP resolves the address and waits up to 1000 ms for InetAddress.isReachable; a lookup
      // failure counts as unreachable.
      boolean connect = checkReachable(ipIndexes[Integer.parseInt(cmds)], localIp);

      if(connect)
      {  
        scTF.setFont( new Font("verdana", Font.BOLD, 12) );
        scTF.setForeground(Color.blue); 
        scTF.setText("Connect to Target device. ("+ipIndexes[Integer.parseInt(cmds)]+")");
  
          // Version 1 devices get the Java Web Start launch and any other value the browser
          // launch; the blue status text is already set before either runs.
          if(ipVers[Integer.parseInt(cmds)] == 1)
            doRunJnlp(ipIndexes[Integer.parseInt(cmds)]);
          else
            doRunV2(ipIndexes[Integer.parseInt(cmds)]); 
      }
      else { //cannt reach, no connection.
        scTF.setFont( new Font("verdana", Font.ITALIC|Font.BOLD, 12) );
        scTF.setForeground(Color.red);
        scTF.setText("Cannot reach to Target device. ("+ipIndexes[Integer.parseInt(cmds)]+")");
        } 

      return;
    }

  }

  /**
   * Must run before trig updates nases_cnt, because the loop uses the old count to reach the old
   * buttons. With no earlier devices the count is 0 and ipnamesBt is never touched.
   */
  private void removeAction() {
    for(int i = 0; i < nases_cnt; i++) {
      ipnamesBt[i].removeActionListener(this);
    }
  }

  private void doRunV2(String ip) { //For proNAS V2 or later
        
    boolean isMacOs = false;
    boolean isWindows = false;
    boolean isLinux = false;
    String HTTP_PREFIX = "http://";

    String defaultBrowser = ""; // resource
    String processExe = null;
    String paramsExe = "open";

    String os = System.getProperty("os.name");// get os

    // Matching is by lowercase substring, so "Windows 10" or "Mac OS X" both match; the first
    // matching branch wins.
    if ( os.toLowerCase().indexOf("windows") != -1 ) { //Found windows
      isLinux = false;
      isMacOs = false;
      isWindows = true;
      processExe = "iexplore.exe";
    } 
    else if ( os.toLowerCase().indexOf("linux") != -1 ) { // Found linux
      isLinux = true;
      isWindows = false;
      isMacOs = false;
      processExe = "firefox";
    }
    else if ( os.toLowerCase().indexOf("mac os") != -1 ) {
      isMacOs = true;
      isLinux = false;
      isWindows = false;
      processExe = "Safari";
    }

    String fileSep = System.getProperty("file.separator");

    if (isLinux) {
      // /usr/bin/firefox
      defaultBrowser = fileSep.concat("usr")
        .concat(fileSep)
        .concat("bin")
        .concat(fileSep)
        .concat(processExe);
    }
    else if(isMacOs) {
      // On Mac, paramsExe becomes "open -a " plus the browser name, which is later split on spaces
      // into separate arguments.
      paramsExe = paramsExe.concat(" ")
         .concat("-a").concat(" ")
         .concat(processExe);
      // /Applications/Safari.app/Contents/MacOS/Safari
      defaultBrowser = fileSep.concat("Applications")
          .concat(fileSep).concat("Safari.app").concat(fileSep)
          .concat("Contents").concat(fileSep)
          .concat("MacOS").concat(fileSep)
          .concat(processExe);
    }
    else if (isWindows) {
      // \Program Files\Internet Explorer
      defaultBrowser = fileSep.concat("Program Files")
                              .concat(fileSep)
                              .concat("Internet Explorer")
                              .concat(fileSep)
                              .concat(processExe);
    }

    String urlLink = HTTP_PREFIX.concat(ip).concat(":3000");
    String[] shellScript;
    if (isMacOs) {
      String[] params = paramsExe.split(" ");
      shellScript = new String[params.length + 1];
      System.arraycopy(params, 0, shellScript, 0, params.length);
      shellScript[params.length] = urlLink;
    }
    else
      shellScript = new String[] { defaultBrowser, urlLink };
    Runtime rt;

    // Launch is attempted only if the browser binary exists at the fixed path; an unknown OS
    // leaves defaultBrowser empty, which never exists.
    File f = new File(defaultBrowser);

    // Any IOException from exec is swallowed, so the status line keeps the connect message.
    if(f.exists()) {
    try {
      rt = Runtime.getRuntime();
      rt.exec(shellScript);
    }
    catch(IOException e) {
      }
    }
    else {
      scTF.setText("");
      scTF.setFont( new Font("verdana", Font.BOLD|Font.ITALIC, 12) );
      scTF.setForeground(Color.red);
      scTF.setText("Could not found Web Browser!!");
            
      }

  }
  
  
  /**
   * Writes the JNLP file in the working directory and starts javaws from java.home/bin with that
   * relative file name as its single argument.
   */
  private void doRunJnlp(String ip) {
    String jnlpFile = "proNAS.jnlp";

    String javaHome = System.getProperty("java.home");
    
    String fileSep = System.getProperty("file.separator");
    String pathSep = System.getProperty("path.separator");
    String execDir = System.getProperty("user.dir");

    String os = System.getProperty("os.name");

    String arch = "";
    Runtime rt;

    // arch keeps at most the first 7 characters of os.name, so "Windows 10" becomes "Windows" and
    // matches, while a short name such as "Linux" is kept whole.
    if(os.length() < 7)
      arch = os.substring(0, os.length());
    else
      arch = os.substring(0,7);

    String javaws = "";
    String[] cmds; 
    
    // Both branches build the same two-element command; only the executable name gains ".exe" on
    // Windows.
    if(arch.equalsIgnoreCase("WINDOWS"))
    {
      javaws = javaHome + fileSep + "bin" + fileSep + "javaws.exe";
      cmds = new String[2];
      cmds[0] = javaws;
      cmds[1] = jnlpFile;
    }
    else
    {
      javaws = javaHome + fileSep + "bin" + fileSep + "javaws";
      cmds = new String[2];
      cmds[0] = javaws;
      cmds[1] = jnlpFile;
    }

    // prepare jnlp file
    // Exec: javaws ....jnlp
    
    File ftmp = new File(javaws);
    
    // The JNLP file is written only when javaws exists, and before exec, so the launcher reads the
    // address just chosen.
    if(ftmp.exists())
    {
      this.prepareJnlp(ip, jnlpFile);
      try {
        rt = Runtime.getRuntime();
        rt.exec(cmds);
      }
      catch(IOException e) {
        scTF.setFont( new Font("verdana", Font.BOLD|Font.ITALIC, 12) );
        scTF.setForeground(Color.red);
        scTF.setText("Could not found Java Web Start!!");
      }

    }
    else 
    {
      scTF.setText("");
      scTF.setFont( new Font("verdana", Font.BOLD|Font.ITALIC, 12) );
      scTF.setForeground(Color.red);
      scTF.setText("Could not found Java Web Start!!");
      }
        
    
  }


  private void prepareJnlp(String ip, String jnlpFile) {
    // remove any previous file, the writer below does not truncate
    File f = new File(jnlpFile);
    f.delete();

    StringBuffer part1 = new StringBuffer();
    StringBuffer part2 = new StringBuffer();
    StringBuffer part3 = new StringBuffer();
    StringBuffer part4 = new StringBuffer();
    StringBuffer part5 = new StringBuffer();
    StringBuffer part6 = new StringBuffer();
    
    // part1
    part1.append("<jnlp spec=\"1.0+\" codebase=\"http://"); 
    // Escaping stops a quote or ampersand in ip from ending or breaking the attribute value.
    part1.append(escapeXmlAttr(ip));
    part1.append("/\" href=\"");
    part1.append(jnlpFile);
    part1.append("\">\n");
    
    String string1 = part1.toString();

    // part2
    part2.append("<information>\n<title>proNAS v1.1</title>\n");
    part2.append("<vendor>Sample Devices Inc.</vendor>\n");
    part2.append("<homepage href=\"http://www.sample-devices.example/\" />\n");
    part2.append("<icon href=\"image/pronas_logo64.jpg\" width=\"32\" heigth=\"32\" />\n");
    part2.append("<description kind=\"short\">test v1.0</description>\n");
    part2.append("</information>\n");

    String string2 = part2.toString();
  
    // part3
    part3.append("<security>\n<all-permissions />\n</security>\n");
    
    String string3 = part3.toString(); 
    
    // part4
    part4.append("<resources>\n<j2se version=\"1.4+\" max-heap-size=\"96m\" />\n");
    part4.append("<jar href=\"lib/sroot.jar\" main=\"true\" />\n");
    part4.append("<jar href=\"lib/sjnlp.jar\" />\n");
    part4.append("<jar href=\"lib/sjdom.jar\" />\n");
    part4.append("<!--jar href=\"lib/sintegrator.jar\"/-->\n");
    part4.append("</resources>\n");
    part4.append("<resources os=\"Mac OS\">\n");
    part4.append("<j2se version=\"1.3+\" />\n");
    part4.append("</resources>\n");
    String string4 = part4.toString(); 

    // part5
    part5.append("<application-desc main-class=\"com.proware.profamily.ProFamLauncher\">\n");
    part5.append("<argument>lib/org.jar;1211970296000</argument>\n");
    part5.append("<argument>lib/sproexplorer.jar;1211970298000</argument>\n");
    part5.append("<argument>lib/sgpronas.jar;1212027807000</argument>\n");
    part5.append("<argument>lib/spronasc.jar;1212027808000</argument>\n");
    part5.append("<argument>lib/sprofamilyc.jar;1211970298000</argument>\n");
    part5.append("<argument>NOMOREJAR</argument>\n");
    part5.append("<argument>1099</argument>\n<!-- This app should be the default one to logon. -->\n");
    part5.append("<argument>proNAS</argument>\n");
    part5.append("<argument>proNAS</argument>\n<!-- Resource ID -->\n");
    part5.append("<argument>title_bar.jpg</argument>\n<!-- Title bar file name -->\n");
    part5.append("<argument>0xE3F7E1</argument>\n<!-- Light Color -->\n");
    part5.append("<argument>0x2E8B57</argument>\n<!-- Base Color -->\n");
    part5.append("<argument>0x043502</argument>\n<!-- Dark Color -->\n");
    part5.append("<argument>proware</argument>\n<!-- Logo -->\n");
    part5.append("</application-desc>\n");
    
    String string5 = part5.toString(); 

    // part6
    part6.append("</jnlp>\n");
    
    String string6 = part6.toString();

    // write to the file.

    try {
      RandomAccessFile raf = new RandomAccessFile(jnlpFile, "rw");
      try {
        // getBytes uses the platform default charset.
        raf.write(string1.getBytes());
        raf.write(string2.getBytes());
        raf.write(string3.getBytes());
        raf.write(string4.getBytes());
        raf.write(string5.getBytes());
        raf.write(string6.getBytes());
        raf.close();


      }
      catch(IOException e)
      {

      }
   
    }
    catch(FileNotFoundException e1){
      
    }

  }

  /**
   * Replaces the five XML-reserved characters with entities and copies everything else, so "a&b"
   * becomes "a&amp;b".
   */
  private static String escapeXmlAttr(String s) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public void paint(Graphics g) {
    super.paint(g);
    
  }

  
  /**
   * Reruns discovery from the button. It detaches and clears the old buttons, creates fresh
   * trigger objects, sends the triggers and re-reads the count, then rebuilds the centre grid and
   * repacks. Swing calls this on the event dispatch thread, so the window does not repaint during
   * the waits.
   */
  private void rescan() {
      
    removeAction();
    removeCenter();
      
    this.loadModule();
    triggData.doWait(1000);
    this.trig();
  
    if(nases_cnt > 0) { //found some ipsc
      triggData.stop();
      triggNAS2.stop();
      this.procIpList(); //found some ipsc, update the variable ipList
      addmore = true;
    }
    else {
      triggData.stop();
      triggNAS2.stop();
      this.addmore = false; //found nothing
    }

    buildCenter(addmore);
    // Adding at CENTER makes the new container the one BorderLayout lays out there, and pack
    // resizes the frame to the new grid.
    mainFrame.add(centerC,BorderLayout.CENTER);

    mainFrame.pack();
    mainFrame.setLocationRelativeTo(null);
    mainFrame.repaint();
  
  
  }

  /**
   * Delegates to chkIP with a 1000 ms timeout; an unknown host or an I/O error counts as
   * unreachable.
   */
  private boolean checkReachable(String ip, String localAddress)
  {
    chkIP myCheck = new chkIP(ip); 
    boolean ok = myCheck.getResult();


    return ok;
  }


  public static void main(String[] args) {
    new QLaunch();
  }
  
  /**
   * Returns whatever mcSVR.getStatus reports after listenstart; the constructor exits when it is
   * false.
   */
  private boolean startListen() {
    
    boolean done = false;
    
    dataListen = new mcSVR();
    
    dataListen.listenstart();
    
    done = dataListen.getStatus();
    
    return done;
    
  }
  
  /**
   * Replaces both trigger objects. Since new never yields null, the check passes whenever both
   * constructors return.
   */
  private boolean loadModule() {
    triggData = new mcCLT();
    triggNAS2 = new mcCLTv2();

    if(triggData != null && triggNAS2 != null)
      return true;

    return false;

  }
  
  /**
   * Sends the v1 trigger, waits 1000 ms, sends the v2 trigger, then waits 3000 ms before the count
   * is read. doWait sleeps and returns true only while that trigger's sThread is set.
   */
  private boolean dotrig() {
    boolean success = false;
   
    triggData.trigstart();
  
    triggData.doWait(1000);

    triggNAS2.trigstart();

    success = triggData.doWait(3000);

    return success;

  }
  
  /**
   * Copies the listener's entries; addIpNames parses them in "ip:name:version" form.
   */
  private void procIpList() {
    ipList = dataListen.getIPS();
  }

}
