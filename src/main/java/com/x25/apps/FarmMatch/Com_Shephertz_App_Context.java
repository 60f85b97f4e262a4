/*
 * Static state shared by the ad code: the request settings, and the current ad's fields, which
 * VAST processing fills (as AdTest checks) and the ad activity reads to play the video and open
 * the click-through.
 */
package com.x25.apps.FarmMatch;

/**
 * The ad settings and the state of the current ad. The defaults point at the stand-in ad server
 * on this machine (stubs/ad).
 */
public class Com_Shephertz_App_Context {
	public static String str_Ad_Request_Url = "http://localhost:8765/wrapper.xml";
	public static String str_App_Id = "farmmatch";
	public static String zapakActivityTrackerURL = "http://localhost:8765/track?st=1r";

	public static VAST vast;
	public static String str_Go_ToAdd_Url;
	public static String str_Ad_creative_Url = "";
	public static String str_Zapak_Impression_Url;
	public static String str_Zapak_Pixel_Url;
	public static String str_Ad_Supportive_Url;
	/**
	 * Holds a getAdFormat code, e.g. 'I' for the format " image ".
	 */
	public static char str_Alternate_AdFormat;
}
