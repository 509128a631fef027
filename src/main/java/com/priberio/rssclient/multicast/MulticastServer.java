package com.priberio.rssclient.multicast;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * 广播服务
 *
 */
public class MulticastServer implements Runnable {
    private String lastAddress = null;
    private String currentAddress = null;
    private byte[] mBuffer = null;
    private byte[] currentBuffer = null;
    private DatagramSocket mSocket;
    private InetAddress mBroadcastAddr;
    private DatagramPacket mDatagram;
    private Thread mThread = null;
    /**
     * Volatile so that stopSend, called from another thread, is seen by the loop. The flag is
     * checked only after each send-and-sleep cycle.
     */
    private volatile boolean SEND_FLAG = true;
    private String sendStr = "";

    private static final String TAG = "MulticastServer";
    
    public static final String BROADCAST_IP = "234.5.6.7";
    
    public static final int SERVER_SEND_PORT = 4445;
    
    public static final int CLIENT_RECEIVE_PORT = 4446;
    
    private final int TOAST_MSG_SEND = 1;

    
    /**
     * 构造方法
     * **/
    public MulticastServer() {
    	Log.d(TAG, "######## MulticastServer ##########");
        try {
            // If binding port 4445 fails, mSocket stays null. The loop still runs, but
            // broadcast_data skips the send.
            mSocket = new DatagramSocket(SERVER_SEND_PORT);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        
        try {
            mBroadcastAddr = InetAddress.getByName(System.getProperty("rssclient.broadcast.ip", BROADCAST_IP));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
       
        Log.d(TAG, "MulticastServer");
        // The initial address is both the first payload and the baseline that run compares against
        // to detect a change.
        mBuffer = getLocalIpAddress().getBytes();
        lastAddress = new String(mBuffer);
        Log.d(TAG, "mBuffer = " + lastAddress);
        mDatagram = new DatagramPacket(mBuffer, mBuffer.length,
                mBroadcastAddr, CLIENT_RECEIVE_PORT);
        
        mThread = new Thread(this);
    }

    
    /**
     * 开始发送广播
     * **/
    public void startSend() {
        Log.d(TAG, "startSend");
        SEND_FLAG = true;
        // A Thread can be started only once, so calling startSend again after the thread has run
        // throws.
        mThread.start();
    }

    /**
     * 停止
     * **/
    public void stopSend() {
        SEND_FLAG = false;
        if (mSocket != null) {
            mSocket.close();
        }
    }
    
    @Override
    public void run() {
        while (SEND_FLAG) {
            currentBuffer = getLocalIpAddress().getBytes();
            currentAddress = new String(currentBuffer);
            // The comparison is between address strings. When the address is unchanged, the
            // existing packet is reused as is.
            if (lastAddress.equals( currentAddress)) {
                currentAddress = null;
                currentBuffer = null;
            } else {
                mBuffer = currentBuffer;                
                lastAddress = currentAddress;
                currentAddress = null;
                currentBuffer = null;
                // A new packet is built because the old one still wraps the buffer holding the
                // previous address.
                mDatagram = new DatagramPacket(mBuffer, mBuffer.length,
                        mBroadcastAddr, CLIENT_RECEIVE_PORT);
            }
            // The datagram is sent on every cycle, whether or not the address changed.
            broadcast_data();
        }
    }

    /**
     * 发送数据
     * **/
    private void broadcast_data() {
        try {
            Log.d(TAG, "broadcast_data");
            // sendStr is used only for the log line.
            sendStr = new String(mDatagram.getData());
            Log.d(TAG, "send ok data = " + sendStr);
            if (mSocket != null) {
                mSocket.send(mDatagram);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        try {
            // This sleep sets the five-second period. An interrupt is only logged, and the loop
            // carries on.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    
    /**
     * 获得设备的IP地址
     * **/
	public String getLocalIpAddress() {    
		try {    
			// Returns the first non-loopback address of the first interface that has one, in the
			// order the system enumerates them. The result may be an IPv4 or an IPv6 address.
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); 
				en.hasMoreElements();) {    
				NetworkInterface intf = (NetworkInterface) en.nextElement();    
				for (Enumeration enumIpAddr = intf.getInetAddresses();
					enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();    
					if (!inetAddress.isLoopbackAddress()) {    
						return inetAddress.getHostAddress();    
					}    
				}    
			}    
		} catch (SocketException e) {    
			Log.e("WifiPreference IpAddress", e.toString());    
		}    
		// Returned when no non-loopback address exists or listing the interfaces fails.
		return "";   
    } 
    
    
}
