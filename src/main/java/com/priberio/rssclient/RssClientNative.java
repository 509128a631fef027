/*
 * Declares native methods for reading and setting values, painting, actions, timers, input files
 * and download completion.
 */
package com.priberio.rssclient;

public class RssClientNative {

	public native int getInt(String arg);
	public native void setInt(String index, int value);
	public native void onPaint();
	public native boolean process(int action);
	public native boolean onTimer(long id);
	public native void copyInputToNative(String filname);
	public native void onDownloadFinished(int lastresult);
	public native boolean atHome();
}
