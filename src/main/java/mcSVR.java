/*
 * Listens on a UDP multicast group for device announcements and keeps a short list of
 * "address:name:kind" strings built from them. listenstart() joins the group through
 * dataListener(), then starts a thread whose run() loop receives each datagram into the shared
 * buffer and passes it to pktDecode(). pktDecode() walks the packet's length-prefixed fields and
 * passes the first interface address to addSbuf(). stop() ends the loop by closing the socket, and
 * callers read the list through getIPS() and getIPSCnt().
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class mcSVR implements Runnable {
	public String MCAST_ADDR=  "228.8.8.20";
	public int MCAST_PORT= 6789;
	public int MAX_SIZE = 2000;
	public int MAX_LISTS = 20;
	
	private boolean stopped;
	private InetAddress ia=null;
	/**
	 * Reused for every datagram; pktDecode reads it both through bbuf and directly by index.
	 */
	private byte buf[] = new byte[MAX_SIZE];
	private DatagramPacket dp=null;
	private int port=0;
	private ByteBuffer bbuf=null;
	/**
	 * Filled from index 0 up to count, and the slots above count stay null.
	 */
	private String order[] = new String[MAX_LISTS];
	private int count=0;
	private MulticastSocket ms=null;
	private volatile Thread rThread;
	
	public static void main(String[] args) {
		new mcSVR();
	}
	
	public void mcSVR() {
		
	}
	
	/**
	 * Failures are only printed to standard error, so ms can remain null, which listenstart checks
	 * before starting a thread.
	 */
	public void dataListener() {
		try {
			ia = InetAddress.getByName(MCAST_ADDR);
		} catch (UnknownHostException e) {
		}
		port = MCAST_PORT;
		dp = new DatagramPacket(buf, buf.length);
		try {
			ms = new MulticastSocket(port);
			ms.joinGroup(ia);
		} catch(SocketException es) {
			System.err.println(es);
		} catch(IOException eio) {
			System.err.println(eio);
		}
	}
	
	public void listenstart(){
		stopped = false;
		dataListener();
		// Without a socket nothing can be received: no thread starts and getStatus stays false.
		if (ms == null || ms.isClosed()) return;
		rThread = new Thread(this);
		rThread.start();
	}
	
	public synchronized void stop() {
		stopped = true;
		rThread = null;
		// Closing the socket leaves the group and wakes the thread blocked in receive().
		if (ms != null) ms.close();
	}
	
	public boolean getStatus() {
		if (rThread != null){
			return true;
		}
		return false;
	}
	
	public synchronized int getIPSCnt() {
		return count;
	}
	
	/**
	 * Returns the array itself, so callers should read only the first getIPSCnt() entries.
	 */
	public String[] getIPS() {
		return order;
	}
	
	@Override
	public void run() {	
		// stop() nulls rThread and closes the socket, so receive() throws and the loop ends; a thread
		// that a later listenstart() has replaced ends the same way.
		while(rThread == Thread.currentThread()) {
			try {
				ms.receive(dp);
				pktDecode();
			} catch(IOException eio) {
	        } catch(BufferUnderflowException ebu) {
	        } catch(IndexOutOfBoundsException eib) {
	        } catch(IllegalArgumentException eia) {
	        }
		}
	}
	
	/**
	 * Wraps only the received length, so reading past the datagram throws an exception that run()
	 * catches, dropping the packet. Most fields are a length byte followed by that many bytes: the
	 * bytes 3,'a','b','c' are skipped by reading 3 and advancing by 3.
	 */
	private void pktDecode() {
		bbuf = ByteBuffer.wrap(buf, 0, dp.getLength());
		int bsize=0,bsize1=0,bsize2=0;
		String appName = null;
		long upTime = 0;
		boolean flag=true;
		boolean bRet = false;
		boolean iamCore = false;
		
		// A core device's packet lacks the five leading fields and the app-manager section, and it
		// is recorded without the PRONAS check.
		byte devType = bbuf.get();
		if (devType == 0x0F) {
			iamCore = true;
		}
		
		if (!iamCore) {
			for (int skip=0;skip<5;skip++) {
				bsize = bbuf.get();
				bbuf.position(bbuf.position()+bsize);
			}
		}
		bsize = bbuf.get();
		try {
			// The buffer position doubles as the array index because the wrap starts at offset 0.
			appName = new String(buf, bbuf.position(), bsize, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
		}
		bbuf.position(bbuf.position()+bsize);
		if (!iamCore) {
			bsize = bbuf.get();
			bbuf.position(bbuf.position()+bsize);
			
			// appmgr info
			bsize = bbuf.get();
			// bRet becomes true if any entry is named PRONAS. Every entry is still decoded so that
			// the position reaches the fields after the list.
			if (bsize > 0) {
				for (int app=0;app<bsize;app++) {
					if (decodeAppMgrInfo_1()){
						if (flag) {
							bRet = true;
							flag=false;
						}
					}
				}
			}
			bsize1 = bbuf.getInt();
			bsize2 = bbuf.getInt();
			upTime = bbuf.getLong();
		} else {
			bRet = true;
		}
		// Every interface entry must be decoded to keep the position aligned.
		bsize = bbuf.get();
		for (int i=0;i<bsize;i++) {
	         String ip = ethInfoDecode(bRet);
	         if (bRet) {
	        	 // only the first interface address is recorded
	        	 if (i == 0) addSbuf(ip,appName,iamCore);
	         }
		}
	}
	
	private synchronized void addSbuf(String IPAddr, String appname,boolean bCore) {
		String sbuf_add = null;
		if (bCore) {
			sbuf_add = IPAddr.concat(":").concat(appname).concat(":").concat("2");
		} else {
			sbuf_add = IPAddr.concat(":").concat(appname).concat(":").concat("1");
		}
		for (int j=0;j<MAX_LISTS;j++) {
			if (sbuf_add.equalsIgnoreCase(order[j])) return;
		}
		if (count >= order.length) return;
		order[count] = sbuf_add;
		count++;
	}
	
	/**
	 * Skips a field, then skips an optional field when its length is positive, reads the name,
	 * skips another field and decodes a counted list of nested entries. It then skips three fixed
	 * bytes and a final field, and returns whether the name is PRONAS.
	 */
	public boolean decodeAppMgrInfo_1(){
		byte bsize=0;
		String appName = null;
		boolean aisPro = false;
		
		bsize = bbuf.get();
		bbuf.position(bbuf.position()+bsize);
		
		bsize = bbuf.get();
		if (bsize > 0) {
			bbuf.position(bbuf.position()+bsize);
		}
 	
		bsize = bbuf.get();
		if (bsize > 0) {
			try {
				appName = new String(buf, bbuf.position(), bsize, "US-ASCII");
				bbuf.position(bbuf.position()+bsize);
			} catch (UnsupportedEncodingException e) {
			}		
		} else {
			appName = "";
		}
		if (appName.equalsIgnoreCase("PRONAS")) {
			aisPro = true;
		}
		bsize = bbuf.get();
		bbuf.position(bbuf.position()+bsize);
		bsize=bbuf.get();
		for (byte n=0;n<bsize;n++){
			decodeAppMgrInfo_2();
		}
		bbuf.position(bbuf.position()+3);
		bsize = bbuf.get();
		bbuf.position(bbuf.position()+bsize);
		return aisPro;
	}
	
	/**
	 * Same layout one level deeper, with the name skipped.
	 */
	public void decodeAppMgrInfo_2(){
		byte bsize=0;
		
		bsize = bbuf.get();
		bbuf.position(bbuf.position()+bsize);
		
		bsize = bbuf.get();
		if (bsize > 0) {
			bbuf.position(bbuf.position()+bsize);
		}
 	
		bsize = bbuf.get();
		if (bsize > 0) {
			bbuf.position(bbuf.position()+bsize);
		}		
		bsize = bbuf.get();
		bbuf.position(bbuf.position()+bsize);
		bsize=bbuf.get();
		for (byte n=0;n<bsize;n++){
			decodeAppMgrInfo_3();
		}
		bbuf.position(bbuf.position()+3);
		bsize = bbuf.get();
		bbuf.position(bbuf.position()+bsize);
	}
	
	public void decodeAppMgrInfo_3(){
		byte bsize=0;
		
		bsize = bbuf.get();
		bbuf.position(bbuf.position()+bsize);
		
		bsize = bbuf.get();
		if (bsize > 0) {
			bbuf.position(bbuf.position()+bsize);
		}
 	
		bsize = bbuf.get();
		if (bsize > 0) {
			bbuf.position(bbuf.position()+bsize);
		}		
		bsize = bbuf.get();
		bbuf.position(bbuf.position()+bsize);
		bsize=bbuf.get();
		for (byte n=0;n<bsize;n++){
			decodeAppMgrInfo_4();
		}
		bbuf.position(bbuf.position()+3);
		bsize = bbuf.get();
		bbuf.position(bbuf.position()+bsize);
	}
	public void decodeAppMgrInfo_4(){
		int bsize=0;
		
		bsize = bbuf.get();
		bbuf.position(bbuf.position()+bsize);
		
		bsize = bbuf.get();
		if (bsize > 0) {
			bbuf.position(bbuf.position()+bsize);
		}
 	
		bsize = bbuf.get();
		if (bsize > 0) {
			bbuf.position(bbuf.position()+bsize);
		}		
		bsize = bbuf.get();
		bbuf.position(bbuf.position()+bsize);
		bsize=bbuf.get();
		for (byte n=0;n<bsize;n++){
		}
		bbuf.position(bbuf.position()+3);
		bsize = bbuf.get();
		bbuf.position(bbuf.position()+bsize);
	}
	
	public String ethInfoDecode(boolean bCore){
		int bsize = 0;
		String ip=null;
		bsize = bbuf.get();
		bbuf.position(bbuf.position()+bsize);
		bsize = bbuf.get();
		bbuf.position(bbuf.position()+bsize);
		// The first byte is discarded, and the second gives the address length.
		bsize = bbuf.get();
		bsize = bbuf.get();

		try {
			ip = new String(buf, bbuf.position(), bsize, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
		}
		bbuf.position(bbuf.position()+bsize);
		return ip;
	}
	
}
