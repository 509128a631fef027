/*
 * An Android service that, when created, starts a thread listening on TCP port 6000. It accepts
 * exactly one connection and prints each received line to standard output until the client closes.
 * It then closes both sockets and never accepts again.
 */
package com.priberio.rssclient.multicast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class RemoteControlLiean extends Service {
	public static ServerSocket ss = null;
	public static Socket socket = null;
	private InputStream insocket;
	private InputStreamReader ipsr;
	private BufferedReader br;
	private String s = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service; it runs only when started.
		return null;
	}
	@Override
	public void onCreate() {
		// the connection is served on a thread of its own, so onCreate does not hold the main thread
		new Thread(new Runnable() {
			public void run() {
				try{
					ss = new ServerSocket(6000); 
					socket = ss.accept();
					insocket = socket.getInputStream();
					ipsr = new InputStreamReader(insocket);
					br = new BufferedReader(ipsr);
					while((s = br.readLine()) != null) {
						System.out.println(s);
					}
					socket.close(); 
					ss.close();
				}
				catch (Exception e) {   
					e.printStackTrace();   
				}
			}
		}).start();
		
        super.onCreate();
	}
}
