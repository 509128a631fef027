/*
 * Serves text commands on behalf of native code. menuCommand either answers through
 * JniObjManager.nativeObj.copyInputToNative or starts another app's activity. The answered queries
 * cover network link state, this app's version name, device presence, the Wi-Fi MAC address, IPv4
 * addresses of eth0 and wlan0, and whether fixed DIY.rss paths exist. The static exec runs an
 * external command and returns its error output, a newline and then its standard output. The
 * getWifiMacAddr command also stores the MAC it reads in the public wifiMacAddr field.
 */
package com.priberio.rssclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class RssClientScritFunction  {

	public String ethMacAddr = "";
	/**
	 * Updated each time the getWifiMacAddr command runs, so it holds the last MAC that was read.
	 */
	public String wifiMacAddr = "";
	
    private Context appContext = null;
    RssClientScritFunction(Context context)
    {
    	appContext = context;
    }
    
	
	/**
	 * Replies are pushed to native code rather than returned, and which is only logged. Branches
	 * are tested in order with prefix or exact matching, so the first match wins, and a command
	 * that matches nothing gets no reply. The method is synchronized, so commands on one instance
	 * run one at a time.
	 */
	public synchronized void menuCommand(int which, String cmd) 
	{
		String str = null;
		
		Log.i("(RssClientScritFunction)", which + " " + cmd);
		Intent i = new Intent();
		
		if(cmd.startsWith("checkNetworkLinkup"))
		{
			boolean status=false;
    		ConnectivityManager conMan=(ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);//网络连接管理类
    		NetworkInfo mobileInfo=conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    		NetworkInfo wifiInfo=conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    		// getNetworkInfo returns null for a network type the device lacks, so a missing type
    		// is treated as not connected.
    		NetworkInfo.State mobile=mobileInfo==null? null : mobileInfo.getState();     //获取移动网络的连接状态
    		NetworkInfo.State wifi=wifiInfo==null? null : wifiInfo.getState();       //获取Wifi网络的连接状态
    		// Either mobile or Wi-Fi being CONNECTED is enough to answer "linkup".
    		if(mobile==NetworkInfo.State.CONNECTED)
    		{
    			status=true;
    		}
    		if(wifi==NetworkInfo.State.CONNECTED)
    		{
    			status=true;
    		}
    		if (status)
    		{
    			//如果网络已经连接
    			JniObjManager.nativeObj.copyInputToNative("linkup");
    		}
    		else
    		{
    			//如果网络未连接
    			JniObjManager.nativeObj.copyInputToNative("linkdown");
    		}
		}
		
        else if(cmd.startsWith("getVerName"))
        {
        	// Uses the shared package manager in JniObjManager, so the reply is an empty string if
        	// that manager's package lookup failed.
        	JniObjManager.nativeObj.copyInputToNative(JniObjManager.m_packageManager.getVerName());
		}
		else if(cmd.startsWith("isDeviceExist"))
		{
			//"isDeviceExist/sdcard"
			//eth0
			//wlan0
			//sdcard
			//hdmi
			str = cmd.replace("isDeviceExist", "");
			// For example, "isDeviceExist/sdcard" becomes "/SDCARD" and takes the SDCARD branch.
			// Uppercasing makes the match case-insensitive, and contains accepts any surrounding
			// text. ETH0, WLAN0 and HDMI are answered "true" without probing anything.
			str = str.toUpperCase();
			if(str.contains("ETH0") 
				|| str.contains("WLAN0"))
			{
				JniObjManager.nativeObj.copyInputToNative("true");
			}
			else if(str.contains("SDCARD"))
			{
			    String state = Environment.getExternalStorageState();
			    if(state.equals(Environment.MEDIA_MOUNTED))
			    {
					// When the card is mounted, the reply is the storage path, not "true".
					JniObjManager.nativeObj.copyInputToNative(Environment.getExternalStorageDirectory().getPath());
			    }
			    else
			    {
					JniObjManager.nativeObj.copyInputToNative("false");
			    }
			}
			else if(str.contains("HDMI"))
			{
				JniObjManager.nativeObj.copyInputToNative("true");
			}
			else
			{
				JniObjManager.nativeObj.copyInputToNative("false");
			}
		}
		else if(cmd.startsWith("getEthernetMacAddr"))
		{
			String macString = "";
			// This branch always replies with an empty string.
			JniObjManager.nativeObj.copyInputToNative(macString);
		}
		else if(cmd.startsWith("getWifiMacAddr"))
		{
			WifiManager wifi = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
			
	    	WifiInfo info= wifi.getConnectionInfo();
	    	
	    	wifiMacAddr= info.getMacAddress();
			JniObjManager.nativeObj.copyInputToNative(wifiMacAddr);
		}
		else if(cmd.startsWith("getWiredLanIpAddr"))
		{
			String ipString = "";
			try
	        {
				// Scans every interface and matches the display name exactly. If eth0 has several
				// IPv4 addresses, the last one seen wins, and the reply stays empty when none is
				// found or an exception is caught.
				List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface intf : interfaces)
				{
				    if(intf.getDisplayName().equals("eth0"))
					{
					    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
					    for (InetAddress addr : addrs)
					    {
					        if (addr instanceof Inet4Address){
					            ipString = addr.getHostAddress();
					        }
					    }
					}
				}
			}
			catch (SocketException e)
			{
			    e.printStackTrace();
			}
			catch (Exception ex)
			{
			    ex.printStackTrace();
			}
			JniObjManager.nativeObj.copyInputToNative(ipString);
		}
		else if(cmd.startsWith("getWirelessIpAddr"))
		{
			String ipString = "";
			try
	        {
				List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface intf : interfaces)
				{
				    // Same scan as the wired branch but for wlan0, and only SocketException is
				    // caught here.
				    if(intf.getDisplayName().equals("wlan0"))
					{
					    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
					    for (InetAddress addr : addrs)
					    {
					        if (addr instanceof Inet4Address)
					        {
					            ipString = addr.getHostAddress();
					        }
					    }
					}
				}
			}
			catch (SocketException e)
			{
			    e.printStackTrace();
			}
			JniObjManager.nativeObj.copyInputToNative(ipString);
		}
		else if (cmd.equals("File_manager--"))
		{
			// The following exact-match commands start fixed activities by explicit component, and
			// ActivityNotFoundException from startActivity is not caught, so it reaches the
			// caller.
			i.setComponent(new ComponentName("com.lihuikun.fileManager", "com.lihuikun.fileManager.FileManagerActivity"));
			i.setAction("android.intent.action.VIEW");
			appContext.startActivity(i);
		}
		else if (cmd.equals("Movie--"))
		{
			i.setComponent(new ComponentName("com.huawei.activity", "com.huawei.activity.Main"));
			i.setAction("android.intent.action.VIEW");
			appContext.startActivity(i);
		}
		else if (cmd.equals("Picture--"))
		{
		    // Uses the package's own launch intent instead of an explicit component.
		    i = appContext.getPackageManager().getLaunchIntentForPackage("com.cooliris.media");
		    appContext.startActivity(i);
		}
		
		else if (cmd.equals("Music--"))
		{
			// package name: com.android.music
			i.setComponent(new ComponentName("com.android.music", "com.android.music.MusicBrowserActivity"));
			i.setAction("android.intent.action.VIEW");
			appContext.startActivity(i);
		}
		else if (cmd.equals("setup--"))
		{
			i.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings"));
			i.setAction("android.intent.action.VIEW");
			appContext.startActivity(i);
			
		}
		else if (cmd.equals("isFileExist--/mnt/sda1/diy/scripts/DIY.rss--"))
		{
			// Each isFileExist command is an exact string tied to one fixed path. Any other path
			// falls through every branch and gets no reply.
			File fTemp = new File("/mnt/sda1/diy/scripts/DIY.rss");
			if(fTemp.exists() == true)
			{
				JniObjManager.nativeObj.copyInputToNative("true");
			}
			else
			{
				JniObjManager.nativeObj.copyInputToNative("false");
			}
		}
		else if (cmd.equals("isFileExist--/mnt/sda/sda1/diy/scripts/DIY.rss--"))
		{
			File fTemp = new File("/mnt/sda/sda1/diy/scripts/DIY.rss");
			if(fTemp.exists() == true)
			{
				JniObjManager.nativeObj.copyInputToNative("true");
			}
			else
			{
				JniObjManager.nativeObj.copyInputToNative("false");
			}
		}
		else if (cmd.equals("isFileExist--/mnt/usbdisk/diy/scripts/DIY.rss--"))
		{
			File fTemp = new File("/mnt/usbdisk/diy/scripts/DIY.rss");
			if(fTemp.exists() == true)
			{
				JniObjManager.nativeObj.copyInputToNative("true");
			}
			else
			{
				JniObjManager.nativeObj.copyInputToNative("false");
			}
		}
		else if (cmd.equals("isFileExist--/mnt/sdcard/diy/scripts/DIY.rss--"))
		{
			File fTemp = new File("/mnt/sdcard/diy/scripts/DIY.rss");
			if(fTemp.exists() == true)
			{
				JniObjManager.nativeObj.copyInputToNative("true");
			}
			else
			{
				JniObjManager.nativeObj.copyInputToNative("false");
			}
		}
		else if (cmd.equals("isFileExist--/mnt/nand/diy/scripts/DIY.rss--"))
		{
			File fTemp = new File("/mnt/nand/diy/scripts/DIY.rss");
			if(fTemp.exists() == true)
			{
				JniObjManager.nativeObj.copyInputToNative("true");
			}
			else
			{
				JniObjManager.nativeObj.copyInputToNative("false");
			}
		}
		else if (cmd.equals("isFileExist--/mnt/udisk/diy/scripts/DIY.rss--"))
		{
			File fTemp = new File("/mnt/udisk/diy/scripts/DIY.rss");
			if(fTemp.exists() == true)
			{
				JniObjManager.nativeObj.copyInputToNative("true");
			}
			else
			{
				JniObjManager.nativeObj.copyInputToNative("false");
			}
		}
		else if (cmd.equals("isFileExist--/mnt/sdb/sdb1/diy/scripts/DIY.rss--"))
		{
			File fTemp = new File("/mnt/sdb/sdb1/diy/scripts/DIY.rss");
			if(fTemp.exists() == true)
			{
				JniObjManager.nativeObj.copyInputToNative("true");
			}
			else
			{
				JniObjManager.nativeObj.copyInputToNative("false");
			}
		}
		else if (cmd.equals("isFileExist--/mnt/usb/sda/diy/scripts/DIY.rss--"))
		{
			File fTemp = new File("/mnt/usb/sda/diy/scripts/DIY.rss");
			if(fTemp.exists() == true)
			{
				JniObjManager.nativeObj.copyInputToNative("true");
			}
			else
			{
				JniObjManager.nativeObj.copyInputToNative("false");
			}
		}
	}
	
	private static String parseByte(byte b)
	{
		// toHexString sign-extends negative bytes, so only the last two digits are kept. For
		// example, 5 gives "005" and then "05", and -1 gives "00ffffffff" and then "ff".
		String s = "00" + Integer.toHexString(b);
		return s.substring(s.length() - 2);
	}
	
	
	// 执行命令，返回错误输出和标准输出
	public static String exec(String[] comstr)
	{
        // Stays empty if the process cannot be started.
        String outString="";
        ProcessBuilder processBuilder = new ProcessBuilder(comstr);
        Process process = null;
        InputStream errIs=null;
        InputStream inIs = null;
        try {
            int read = -1 ;
            ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
            process = processBuilder.start();
            errIs=process.getErrorStream();
            // The error stream is read to its end before standard output is read, so the error
            // text always comes first in the result.
            while ((read = errIs.read()) != -1) {
                baos.write(read) ;
            }
            baos.write('\n') ;
            inIs = process.getInputStream();
            while ((read = inIs.read()) != -1) {
                baos.write(read) ;
            }
            byte[] data = baos.toByteArray() ;
            // The bytes are decoded with the platform default charset.
            outString=new String(data) ;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }finally{
            try {
                if(errIs!=null)
                    errIs.close() ;
                if(inIs!=null)
                    inIs.close() ;
            }
            catch (IOException e){
                e.printStackTrace();
            }
            // The process is destroyed on every path once it has been started.
            if(process!=null)
                process.destroy();
        }
		return outString;
    }
	
	
	private String loadFileAsString(String filePath) throws java.io.IOException{
		// Reads the whole file in chunks of up to 1024 chars and appends them in order.
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader( new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		while((numRead = reader.read(buf)) != -1) {
		String readData = String.valueOf(buf, 0, numRead);
		fileData.append(readData);
		}
		reader.close();
		return fileData.toString();
	}

}
