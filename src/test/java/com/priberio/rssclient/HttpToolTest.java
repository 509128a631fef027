/*
 * Tests HttpTool against a LocalHttpServer: GET results, form POSTs, and finding text and IP
 * addresses in page text.
 */
package com.priberio.rssclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpToolTest {
	@Test
	public void getUrlGivesTheStatusLineOrTheGbkBody() throws Exception {
		try (LocalHttpServer server = new LocalHttpServer()) {
			// The body is GBK bytes, so getting the Chinese text back shows getURL decodes GBK; a
			// 404 comes back as a text line with the status, not as an exception.
			server.answer("/page", "中文页面".getBytes("GBK"), 200);
			HttpTool tool = new HttpTool();
			assertEquals("Error Response: HTTP/1.1 404 Not Found", tool.getURL(server.url("/none")));
			assertEquals("中文页面", tool.getURL(server.url("/page")));
		}
	}

	@Test
	public void aPostSendsTheFormAndGivesTheReplyOnlyOn200() throws Exception {
		try (LocalHttpServer server = new LocalHttpServer()) {
			server.answer("/form", "done".getBytes("UTF-8"), 200);
			server.answer("/refused", "no".getBytes("UTF-8"), 403);
			Map<String, String> para = new LinkedHashMap<String, String>();
			para.put("a", "1");
			para.put("b", "x y");
			InputStream reply = HttpTool.getInputStreamByPost(server.url("/form"), para, "UTF-8");
			assertEquals("done", new String(HttpTool.readStream(reply), "UTF-8"));
			// Fields are joined with & in insertion order and form-encoded, so the space in x y
			// becomes +.
			assertEquals("a=1&b=x+y", server.bodies.get(0));
			// A 403 gives null instead of a stream.
			assertNull(HttpTool.getInputStreamByPost(server.url("/refused"), para, "UTF-8"));
		}
	}

	@Test
	public void addressesAreFoundInPages() {
		HttpTool tool = new HttpTool();
		// getAddr gives the first span's text without &nbsp;, and an empty string when there is no
		// span.
		assertEquals("abc", tool.getAddr("<p><span>abc&nbsp;</span></p><p><span>def</span></p>"));
		assertEquals("", tool.getAddr("<p>abc</p>"));
		// getRealIP gives the first dotted address in the text, and an empty string when there is
		// none.
		assertEquals("203.0.113.9", tool.getRealIP("your address: 203.0.113.9, 198.51.100.1"));
		assertTrue(tool.getRealIP("no address here").isEmpty());
	}
}
