/*
 * Helpers for ad trackers: building tracker URLs by appending query parameters, and sending one
 * without waiting for it.
 */
package com.x25.apps.FarmMatch;

import java.util.UUID;

public class Com_Shephertz_Utility {
	/** Sends a GET to url on a background thread and ignores the answer. */
	public static void trackerRequest(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on its own thread because getInputStream blocks on the network; the body,
				// or null on failure, is dropped.
				Com_Shephertz_ZapakRestService.getInputStream(url);
			}
		}).start();
	}

	/** Adds a parameter that no other request has, so that no cache answers it. */
	public static String getUnique_Tracker(String url) {
		return addParameter(url, "r", UUID.randomUUID().toString());
	}

	public static String get_Url_With_App_Id(String url) {
		return addParameter(url, "appid", Com_Shephertz_App_Context.str_App_Id);
	}

	/** The one-char code of a DefaultAd's AdFormat: its first letter in upper case, or 0 when empty. */
	public static char getAdFormat(String adFormat) {
		adFormat = adFormat.trim();
		return adFormat.length() == 0 ? 0 : Character.toUpperCase(adFormat.charAt(0));
	}

	private static String addParameter(String url, String name, String value) {
		// Joins with "&" when the URL already has a query, so "x?st=1" becomes "x?st=1&appid=..."
		// while "x" becomes "x?appid=...".
		return url + (url.contains("?") ? "&" : "?") + name + "=" + value;
	}
}
