/*
 * Sends seven device fields as a form POST to the address in a system property and logs the reply
 * as UTF-8 text.
 */
package com.priberio.rssclient;

import android.util.Log;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reports the device to the report address, the system property rssclient.report.url. Without
 * it nothing is sent.
 */
public class TestPostData {
	public static final String REPORT_URL = "rssclient.report.url";

	public static void test(String ver1, String mac, String ver2, String ver3, String vercode,
			String flag, String name) throws Exception {
		String url = System.getProperty(REPORT_URL);
		if (null == url) {
			Log.i("TestPostData", "no report address");
			return;
		}
		// A LinkedHashMap keeps insertion order, so the form body lists the fields in exactly this
		// order.
		Map<String, String> para = new LinkedHashMap<String, String>();
		para.put("ver1", ver1);
		para.put("mac", mac);
		para.put("ver2", ver2);
		para.put("ver3", ver3);
		para.put("vercode", vercode);
		para.put("flag", flag);
		para.put("name", name);
		InputStream is = HttpTool.getInputStreamByPost(url, para, "UTF-8");
		// HttpTool gives null for a reply other than 200, as HttpToolTest checks; nothing is
		// logged then.
		if (null != is) {
			Log.i("TestPostData", new String(HttpTool.readStream(is), "UTF-8"));
		}
	}
}
