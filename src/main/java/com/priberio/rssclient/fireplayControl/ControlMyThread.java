/*
 * Runs a small TCP remote-control listener on its own thread: it binds port 6050, accepts one
 * connection at a time, reads a single text line from each and maps known command words to
 * UserInput codes posted to the activity. startRun must be called once to start the thread.
 * stopRun closes the current client socket and the server socket, which makes a blocked accept
 * throw. The loop only ends once isrun is false. Because the sockets are static, they are shared
 * by every instance.
 */
package com.priberio.rssclient.fireplayControl;

import com.priberio.rssclient.RssClientActivity;
import com.priberio.rssclient.UserInput;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class ControlMyThread implements Runnable{
	
	private RssClientActivity mRssClientActivity;
	
	/**
	 * Static, so stopRun on any instance closes whichever server socket was opened most recently.
	 */
	public static ServerSocket ss = null;
	public static Socket socket = null;
	private BufferedReader reader;
	/**
	 * Volatile so a change from another thread is seen. It is read only at the top of each accept
	 * cycle, so clearing it does not unblock an accept that is already waiting.
	 */
	private volatile boolean isrun = true;
	/**
	 * Holds the command line between the read and the dispatch below. It is reset to null after
	 * each dispatch, so a failed accept or read in the next cycle cannot replay the previous
	 * command.
	 */
	private String s = null;
	private Thread mThread = null;
	
	public ControlMyThread(RssClientActivity mActicity){
		mRssClientActivity = mActicity;
		// The thread is created here but not started. A Thread can be started only once, so a
		// second startRun call throws IllegalThreadStateException.
		mThread = new Thread(this);
	}
	
	public synchronized void setIsrun(boolean isrun){
		this.isrun = isrun;
	}

	public void stopRun(){
		if(socket!=null){
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(ss!=null){
			try {
				ss.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void startRun(){
		mThread.start();
	}
	
	@Override
	public void run() {
		try{
			ss = new ServerSocket(6050); 
		} catch (Exception e) {   
               e.printStackTrace();   
               // If the bind fails, for example because the port is already in use, the thread
               // ends without ever serving a connection.
               return;	// without the port there is nothing to accept
		}
		// each connection delivers one remote-control command line
		while(isrun) {
			try {
				socket=ss.accept();
				reader = new BufferedReader(new InputStreamReader(socket.getInputStream())); 
				// Only the first line of each connection is used, and the rest is dropped when the
				// socket closes. If the client closes without sending anything, readLine returns
				// null and nothing is posted.
				s = reader.readLine();
				socket.close();
            } catch (UnknownHostException e) {
            	e.printStackTrace();
            } catch (IOException e) {
            	e.printStackTrace();
            }
			
			// Matching is exact and case-sensitive. A line that matches none of the words below is
			// silently ignored.
			if(s != null){
				if(s.equals("red")) {
					mRssClientActivity.postMessage(UserInput.USR_SELECT.SELECT_OPTION_RED.getI());
				} else if (s.equals("greed")) {
					mRssClientActivity.postMessage(UserInput.USR_SELECT.SELECT_OPTION_GREEN.getI());
				} else if (s.equals("yellow")) {
					mRssClientActivity.postMessage(UserInput.USR_SELECT.SELECT_OPTION_YELLOW.getI());
				} else if (s.equals("blue")) {
					mRssClientActivity.postMessage(UserInput.USR_SELECT.SELECT_OPTION_BLUE.getI());
				} else if (s.equals("up")) {
					mRssClientActivity.postMessage(UserInput.USR_SELECT.SELECT_U.getI());
				} else if (s.equals("down")) {
					mRssClientActivity.postMessage(UserInput.USR_SELECT.SELECT_D.getI());
				} else if (s.equals("ok")) {
					mRssClientActivity.postMessage(UserInput.USR_SELECT.SELECT_S.getI());
				} else if (s.equals("left")) {
					mRssClientActivity.postMessage(UserInput.USR_SELECT.SELECT_L.getI());
				} else if (s.equals("rigth")) {
					mRssClientActivity.postMessage(UserInput.USR_SELECT.SELECT_R.getI());
				} else if (s.equals("menu")) {
					mRssClientActivity.postMessage(UserInput.USR_SELECT.MESSAGE_MENU.getI());
				} else if (s.equals("goback")) {
					mRssClientActivity.postMessage(UserInput.USR_SELECT.SELECT_RETURN.getI());
				} else if (s.equals("stop")) {
					mRssClientActivity.postMessage(UserInput.USR_SELECT.MESSAGE_STOP.getI());
				} else if (s.equals("quickback")) {
					mRssClientActivity.postMessage(UserInput.USR_SELECT.MESSAGE_qickback.getI());
				} else if (s.equals("quickplay")) {
					mRssClientActivity.postMessage(UserInput.USR_SELECT.MESSAGE_qickplay.getI());
				} else if (s.equals("play")) {
					mRssClientActivity.postMessage(UserInput.USR_SELECT.MESSAGE_play.getI());
				} else if (s.equals("backseek")) {
					mRssClientActivity.postMessage(UserInput.USR_SELECT.SELECT_PAGEDOWN.getI());
				} 
			
				s = null;
			}
		}

	}

}
