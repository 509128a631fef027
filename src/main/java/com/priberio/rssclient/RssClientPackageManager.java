/*
 * Downloads an update descriptor XML into the app's data directory through the activity's download
 * queue, then parses it into the shared PackageUpgradeInfo: upgrade mode, product name, version
 * code and name, and software URL. If the descriptor's code is higher than the installed one and
 * the installed version name contains the product name, it posts a force or normal upgrade message
 * to the activity's static manager. The start methods show a confirmation dialog whose listeners
 * get this manager, and update() opens the APK in appDir with a VIEW intent. The expected order is
 * download, then getNewPackageInfo once the file exists, then a start method, then update.
 */
package com.priberio.rssclient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class RssClientPackageManager {

	/**
	 * Filled in by getNewPackageInfo and read back through the getNewPackage* getters, so the
	 * dialogs and update() see whatever the last parse stored.
	 */
	private PackageUpgradeInfo upgradeInfo;
	/**
	 * Used only when downloadNewPackageInfo is given a null URL.
	 */
	private String defaultUrl = "viec";  // 缺省下载的appliance.xml URL
	RssClientActivity activity = null; 
    
	public RssClientPackageManager(Context context) 
	{
		// The Context passed in must really be a RssClientActivity, or this cast throws
		// ClassCastException.
		activity = (RssClientActivity)context;
		upgradeInfo = new PackageUpgradeInfo(this);		
		ApplicationInfo appInfo = activity.getApplicationInfo();  
		// The download target and the parse source share this one path, so downloadNewPackageInfo
		// and getNewPackageInfo always work on the same file.
		infoFilePath = appInfo.dataDir+"/files/dvdplayer/appliance.xml";
		// Ends in a separator so that update() can append apkFileName directly when it builds the
		// APK path.
		appDir = activity.getFilesDir().getAbsolutePath()+File.separator+"/dvdplayer/";
    	apkFileName = "newVersion.apk";
	}
	
	/**
	 * These fields are declared below the constructor, but their null initializers run before the
	 * constructor body, so the constructor's assignments are the values that remain.
	 */
	private String infoFilePath = null;
	String appDir = null;
	String apkFileName = null;
	
	// 下载appliance.xml保存到文件
	public void downloadNewPackageInfo(String defaultUrl)
	{
		// The parameter shadows the field, which is why the fallback branch has to write
		// this.defaultUrl.
		if ( defaultUrl != null )
		{
			// 下载appliance.xml,保存到infoFilePath
			activity.addToDownloads(defaultUrl,501,infoFilePath);
		}
		else
		{
			// 下载缺省版本appliance.xml
			activity.addToDownloads(this.defaultUrl,501,infoFilePath);
		}
	}
	
	public String getAppName()
	{
		return activity.getResources().getText(R.string.app_name).toString();
	}
	//处理xml
	public boolean getNewPackageInfo()
	{
		// Builds a fresh DOM parser on each call and keeps entity references unexpanded.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
		dbf.setExpandEntityReferences(false);
		Document doc = null;
		InputStream is = null;
		try {
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        //从下载的文件读取XML
	        File infoFile = new File(infoFilePath);
	        is = new FileInputStream(infoFile);
	        // If the download has not finished or failed, opening the file throws
	        // FileNotFoundException, and the IOException handler returns false.
	        doc = db.parse(is);
	        if (doc == null) 
	        { 
	        	Log.d("RssClientPackageManager", "builder.parse ERROR");
	        	return false; 
	        }
	        Element root = doc.getDocumentElement();
	        if (root == null) 
	        { 
	        	Log.d("RssClientPackageManager", "document.getDocumentElement ERROR");
	        	return false; 
	        }
	        
	        String version = root.getAttribute("version");  
	        Log.d("RssClientPackageManager", "xml version " + version );
	        
	        //key  force为强制升级，其他为普通升级
	        Element scriptVersionList = (Element)(root.getElementsByTagName("script-version").item(0));
	        // The first script-version element's key decides the mode, and only the exact value
	        // "force" selects the forced path below.
	        upgradeInfo.upgradeMode = scriptVersionList.getAttribute("key");
	        Log.d("RssClientPackageManager", "upgrade mode is " + upgradeInfo.upgradeMode );
	        // product, new-Version and SWURL are searched only inside the first subdict. A missing
	        // element makes item(0) null and the cast value throws NullPointerException, which
	        // returns false; fields assigned before that point keep their new values.
	        Element modelList = (Element)(root.getElementsByTagName("subdict").item(0));
	        Element product = (Element)(modelList.getElementsByTagName("product").item(0)); 
	        upgradeInfo.productName = product.getAttribute("string");
	        Log.d("RssClientPackageManager", "Product is " + upgradeInfo.productName );
	       
	        Element newVersion = (Element) (modelList.getElementsByTagName("new-Version").item(0));
	        // The code attribute must be a decimal integer; an absent attribute yields an empty
	        // string and NumberFormatException.
	        upgradeInfo.versionCode = Integer.parseInt(newVersion.getAttribute("code"));
	        Log.d("RssClientPackageManager", "new package code is " + upgradeInfo.versionCode );
	        upgradeInfo.versionName = newVersion.getAttribute("string");
	        Log.d("RssClientPackageManager", "new package verName " + upgradeInfo.versionName );
	        Element SWURL = (Element) (modelList.getElementsByTagName("SWURL").item(0));
	        upgradeInfo.swUrl = SWURL.getAttribute("string");
	        
	        
	        // 新版本号更大且产品名匹配时才升级
	        if ( getVerCode() <  upgradeInfo.versionCode && getVerName().contains(upgradeInfo.productName))
	        {
	        	// No dialog is shown here; the upgrade is only signalled by posting a message to
	        	// the static objmanagerAct.
	        	if(getNewPackageUpgradeMode().equals("force"))
	        	{
	        		RssClientActivity.objmanagerAct.postMessage(UserInput.USR_SELECT.MESSAGE_APP_START_FORCE_UPGRADE.getI());
	        	}
	        	else
	        	{
	        		RssClientActivity.objmanagerAct.postMessage(UserInput.USR_SELECT.MESSAGE_APP_START_NORMAL_UPGRADE.getI());
	        	}
	        }
    
	    }catch(ParserConfigurationException pce){
	        pce.printStackTrace();
	        return false;
	    } catch(SAXException se) {
	        se.printStackTrace();
	        return false;
	    }catch(IOException ioe){
	        ioe.printStackTrace();
	        return false;
	    }catch(NullPointerException | NumberFormatException e){
	        // an element is missing or the version code is not a number
	        e.printStackTrace();
	        return false;
	    }
	    finally {
	    	// Runs on every exit, including the early returns, so the descriptor stream is closed
	    	// whenever it was opened.
	    	try {
	    		if (is != null)
	    			is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	        
	    // True means the descriptor parsed, not that an upgrade was found.
	    return true;
	}
	public String getNewPackageSwUrl()
	{
		return upgradeInfo.swUrl;
	}
	public String getNewPackageUpgradeMode()
	{
		return upgradeInfo.upgradeMode;
	}
	public int getNewPackageVerCode()
	{
		return upgradeInfo.versionCode;
	}
	public String getNewPackageVerName()
	{
		return upgradeInfo.versionName;
	}
	
	public int getVerCode() 
	{
		// Stays -1 when the package lookup throws NameNotFoundException.
		int versionCode = -1;
		try 
		{
			//获取软件的版本号
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			Log.e("RssClientPackageManager", e.getMessage());
		}
		return versionCode;
	}
	public String getVerName() {
		// Stays empty when the package lookup throws NameNotFoundException.
		String versionName = "";  
	    try {  
	        versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;  
	    } catch (PackageManager.NameNotFoundException e) {  
	    	Log.e("RssClientPackageManager", e.getMessage());
	    } 
		
		return versionName;
	}
	
	public void startForceUpgrade() {
		// 获取当前版本
		int verCode = getVerCode();
		String verName = getVerName();
		
		// With versions 1.0/5 and 1.1/6 this builds "当前版本:1.0 Code:5, 发现新版本:1.1 Code:6, 是否更新?".
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本:");
		sb.append(verName);
		sb.append(" Code:");
		sb.append(verCode);
		sb.append(", 发现新版本:");
		sb.append(getNewPackageVerName());
		sb.append(" Code:");
		sb.append(getNewPackageVerCode());
		sb.append(", 是否更新?");
		
		// The forced dialog wires a download listener to the positive button and a force-specific
		// listener to dismissal, and both are given this manager.
		new AlertDialog.Builder(activity).
			setTitle("软件更新").setMessage(sb.toString())
			.setPositiveButton("更新",new PackageDownloadConfirmListener(this))
			.setNegativeButton("暂不更新",new ForceUpgradeDismissListener(this)).create().show();
	}
	public void startNormalUpgrade() {
		// 获取当前版本
		int verCode = getVerCode();
		String verName = getVerName();
		
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本:");
		sb.append(verName);
		sb.append(" Code:");
		sb.append(verCode);
		sb.append(", 发现新版本:");
		sb.append(getNewPackageVerName());
		sb.append(" Code:");
		sb.append(getNewPackageVerCode());
		sb.append(", 是否更新?");
		
		// Same message as the forced dialog, but the confirm and dismiss listeners are the
		// normal-upgrade ones.
		new AlertDialog.Builder(activity).
			setTitle("软件更新").setMessage(sb.toString())
			.setPositiveButton("更新",new PackageUpgradeConfirmListener(this))
			.setNegativeButton("暂不更新",new DialogDismissListener(this)).create().show();
	}
	
	public void update() {
    	Log.d("RssClientPackageManager", "update " + activity.getPackageName());
    	// Changes the mode of the APK file through exec, which waits for the chmod process's
    	// output before returning; that output is ignored here.
    	String cmd[] = {"chmod","604",appDir+apkFileName};
    	RssClientScritFunction.exec(cmd);
    	//安装新的安装包
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is added only in force mode.
        if(getNewPackageUpgradeMode().equals("force"))
        {
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        
        Uri uri = Uri.fromFile(new File(appDir,apkFileName));
  
        String filePath = appDir +apkFileName;
        String fileType = "";
        File file = new File(filePath);  
        // The MIME type is derived only if the file exists; otherwise fileType stays an empty
        // string when passed to setDataAndType.
        if (file.exists()) {  
               // Takes the text after the last dot; a name with no dot gives lastIndexOf -1, so
               // the whole name is used.
               String end = file.getName()  
                         .substring(  
                                   file.getName().lastIndexOf(".") + 1,  
                                   file.getName().length()).toLowerCase();  
               if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")  
                         || end.equals("xmf") || end.equals("ogg")  
                         || end.equals("wav")) { 
            	   fileType = "audio";
  
               } else if (end.equals("3gp") || end.equals("mp4")) {
            	   fileType = "video";
                    
               } else if (end.equals("jpg") || end.equals("gif")  
                         || end.equals("png") || end.equals("jpeg")  
                         || end.equals("bmp")) {
            	   fileType = "image";
                     
               }else if(end.equals("apk")){
            	   fileType = "application/vnd.android.package-archive";
               }else{
                    fileType = "*";
               }
               if(!end.equals("apk"))
            	   fileType += "/*";
               
               Log.d("RssClientPackageManager", "getMIMEType " + fileType);
         }  
        
        intent.setDataAndType(uri, fileType);
        activity.startActivity(intent);
	}
}
