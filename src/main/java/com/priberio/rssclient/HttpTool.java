/*
 * Static helpers send a form-encoded POST through HttpURLConnection and drain a response stream
 * into a byte array. Instance methods pick the first address fragment or first dotted IPv4 address
 * out of HTML text, and fetch pages with an Apache HttpClient. That client is built on the first
 * getURL call, kept in a field and reused by every later call on the same instance.
 * getInputStreamByPost returns an open stream that readStream can collect and close.
 */
package com.priberio.rssclient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpTool {
	private HttpParams httpParams = null;
	private HttpClient httpClient = null;

	/**
	 * Keys are appended as they are and only values are URL-encoded with the charset named by
	 * bianma. Keys and values must be Strings or the casts throw. Returns the open response body
	 * stream only on HTTP 200; otherwise it disconnects and returns null, and the caller must
	 * close a returned stream.
	 */
	public static InputStream getInputStreamByPost(String urlstring, Map para,
			String bianma) throws IOException {
		// 用于存放post参数
		StringBuffer param = new StringBuffer();
		Set set = para.entrySet();
		for (Iterator it = set.iterator(); it.hasNext();) {
			Entry entry = (Entry) it.next();
			param.append((String) entry.getKey()).append("=").append(
					URLEncoder.encode((String) entry.getValue(), bianma));
			param.append("&");
		}
		// Drops the trailing "&": {a=1, b=x y} gives "a=1&b=x+y", in the map's iteration order. An
		// empty map leaves length 0, so deleteCharAt(-1) throws StringIndexOutOfBoundsException.
		String string = param.deleteCharAt(param.length() - 1).toString();

		/* 以下设置连接参数 */
		URL url = new URL(urlstring);// 创建url连接
		HttpURLConnection httpc = (HttpURLConnection) url.openConnection();
		// 设置是否向HttpURLConnection输出，因为使用POST就必须向实例指定post参数
		httpc.setDoOutput(true);
		// 是否从HttpURLConnection读入，默认为true
		httpc.setDoInput(true);
		// 设置请求方法为POST
		httpc.setRequestMethod("POST");
		// POST不使用缓存
		httpc.setUseCaches(false);
		// 设置是否自动处理重定向，默认为true
		httpc.setInstanceFollowRedirects(true);
		// 设置连接超时
		httpc.setConnectTimeout(6000);
		// 设置请求参数类型
		httpc.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		httpc.setRequestProperty("Connection", "Keep-Alive");
		// 设置字符编码
		httpc.setRequestProperty("Charset", "UTF-8");
		// 建立到远程对象的实际连接
		// 创建一个输出流对象
		DataOutputStream out = new DataOutputStream(httpc.getOutputStream());

		// writeBytes sends only the low byte of each char; URL-encoded values are plain ASCII, so
		// they pass unchanged.
		out.writeBytes(string);
		// 刷新
		out.flush();
		// 关闭流
		out.close();
		// Asking for the response code completes the request; redirects are already followed, so
		// any final status other than 200 yields null.
		if (httpc.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return httpc.getInputStream();
		}
		httpc.disconnect();
		return null;
	}

	/**
	 * Reads 1024-byte chunks until read returns -1, keeping the whole body in memory, and closes
	 * the input stream on normal completion.
	 */
	public static byte[] readStream(InputStream inStream) throws IOException {
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outSteam.write(buffer, 0, len);
		}
		inStream.close();
		return outSteam.toByteArray();

	}

	public String getAddr(String msg) {
		String addr = "";
		// Only the first match counts. The text after "<span>" up to the next ">" or "&" is
		// returned, so "<span>abc&nbsp;</span></p>" gives "abc". No match gives "".
		Matcher m = Pattern.compile("<span>(.*?)</span></p>").matcher(msg);
		while (m.find()) {
			addr = m.group().split(">|&")[1];
			return addr;

		}
		return addr;
	}

	public String getRealIP(String msg) {
		String ip = "";
		Matcher m = Pattern
				.compile(
						"((?:(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d))")
				.matcher(msg);
		while (m.find()) {
			ip = m.group();
			return ip;
		}
		return ip;
	}

	/**
	 * The first call sets 20-second connect and read timeouts, an 8192-byte socket buffer,
	 * redirect following and a desktop browser user agent on the shared client.
	 */
	public String getURL(String url) {
		if (this.httpClient == null) {
			httpParams = new BasicHttpParams();
			// 设置连接超时时间
			int REQUEST_TIMEOUT = 20 * 1000; //设置请求超时20秒钟
			int SO_TIMEOUT = 20*1000; //设置等待数据超时时间20秒钟
			HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
			HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
			// 设置重定向
			HttpClientParams.setRedirecting(httpParams, true);
			// 设置user agent
			String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
			HttpProtocolParams.setUserAgent(httpParams, userAgent);
			this.httpClient = new DefaultHttpClient(httpParams);
		}
		HttpGet get = new HttpGet(url);  
		try { 
		    HttpResponse rsp=httpClient.execute(get);
		    if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			    // GBK is applied only when the response's Content-Type names no charset; a
			    // declared charset wins.
			    return EntityUtils.toString(rsp.getEntity(), "GBK");
		    }
 		    else
		    {
			    // Error status lines and exception messages also come back as the result string,
			    // so callers cannot tell them from a page by type. The body is read to free the
			    // connection for the next request.
			    EntityUtils.consume(rsp.getEntity());
			    return "Error Response: " + rsp.getStatusLine().toString();
		    }
		} catch (ClientProtocolException e) {
			// String.valueOf turns a null exception message into the text "null", so the method
			// never returns null.
			String message = String.valueOf(e.getMessage());
			e.printStackTrace();
			return message;
		}
		catch (IOException e) {
			String message = String.valueOf(e.getMessage());
			e.printStackTrace();
			return message;
		}
		catch (Exception e) {
			String message = String.valueOf(e.getMessage());
			e.printStackTrace();
			return message;
		}
	}
}
