/*
 * Reads a URL's whole body as UTF-8 text with blocking I/O, so callers run it off the main thread;
 * any failure, from a malformed URL to a read error, yields null.
 */
package com.x25.apps.FarmMatch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class Com_Shephertz_ZapakRestService {
	/** Returns the body of an HTTP GET of url, or null when the request fails. */
	public static String getInputStream(String url) {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
