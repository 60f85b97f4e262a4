/*
 * Parses VAST ad XML into a chosen video URL, a click-through, and tracking URL lists per playback
 * event, and writes default-ad fields into the shared static app context. process walks the
 * document with a pull parser. Two flags, set by opening creative and defaultad tags and cleared
 * by their closing tags, decide which child tags are read. A VASTAdTagURI makes the document a
 * wrapper: at its end the wrapper URL is fetched and parsed by the same loop, so the lists gather
 * URLs from every level. Among media files, it keeps a progressive 3gp or mp4 file sized for the
 * screen.
 */
package com.x25.apps.FarmMatch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("DefaultLocale")
public class VAST {
	/**
	 * videoURL stays null until process accepts a media file; clickThrough holds the last
	 * ClickThrough tag read.
	 */
	private String videoURL, clickThrough;

	/**
	 * process replaces this with a new parser on each call, so a parser given through setParser is
	 * never used by process.
	 */
	private KXmlParser parser = new KXmlParser();
	/**
	 * process only appends to these lists and never clears them, so a second process call on the
	 * same object keeps the first call's URLs.
	 */
	private ArrayList<String> impTrackingURL = new ArrayList<String>();
	private ArrayList<String> clickTrackingURL = new ArrayList<String>();
	private ArrayList<String> startTrackingURL = new ArrayList<String>();
	private ArrayList<String> midpointTrackingURL = new ArrayList<String>();
	private ArrayList<String> firstQuartileTrackingURL = new ArrayList<String>();
	private ArrayList<String> thirdQuartileTrackingURL = new ArrayList<String>();
	private ArrayList<String> completeTrackingURL = new ArrayList<String>();

	private Activity context;

	public String getVideoURL() {
		return videoURL;
	}

	public void setVideoURL(String videoURL) {
		this.videoURL = videoURL;
	}

	public String getClickThrough() {
		return clickThrough;
	}

	public void setClickThrough(String clickThrough) {
		this.clickThrough = clickThrough;
	}

	public ArrayList<String> getImpTrackingURL() {
		return impTrackingURL;
	}

	public void setImpTrackingURL(ArrayList<String> impTrackingURL) {
		this.impTrackingURL = impTrackingURL;
	}

	public ArrayList<String> getClickTrackingURL() {
		return clickTrackingURL;
	}

	public void setClickTrackingURL(ArrayList<String> clickTrackingURL) {
		this.clickTrackingURL = clickTrackingURL;
	}

	public Activity getContext() {
		return context;
	}

	public void setContext(Activity context) {
		this.context = context;
	}

	public KXmlParser getParser() {
		return parser;
	}

	public void setParser(KXmlParser parser) {
		this.parser = parser;
	}

	public ArrayList<String> getStartTrackingURL() {
		return startTrackingURL;
	}

	public void setStartTrackingURL(ArrayList<String> startTrackingURL) {
		this.startTrackingURL = startTrackingURL;
	}

	public ArrayList<String> getMidpointTrackingURL() {
		return midpointTrackingURL;
	}

	public void setMidpointTrackingURL(ArrayList<String> midpointTrackingURL) {
		this.midpointTrackingURL = midpointTrackingURL;
	}

	public ArrayList<String> getFirstQuartileTrackingURL() {
		return firstQuartileTrackingURL;
	}

	public void setFirstQuartileTrackingURL(
			ArrayList<String> firstQuartileTrackingURL) {
		this.firstQuartileTrackingURL = firstQuartileTrackingURL;
	}

	public ArrayList<String> getThirdQuartileTrackingURL() {
		return thirdQuartileTrackingURL;
	}

	public void setThirdQuartileTrackingURL(
			ArrayList<String> thirdQuartileTrackingURL) {
		this.thirdQuartileTrackingURL = thirdQuartileTrackingURL;
	}

	public ArrayList<String> getCompleteTrackingURL() {
		return completeTrackingURL;
	}

	public void setCompleteTrackingURL(ArrayList<String> completeTrackingURL) {
		this.completeTrackingURL = completeTrackingURL;
	}

	private String getNodeText() throws XmlPullParserException, IOException {
		// nextText reads a leaf element's text and leaves the parser on its end tag; the loop's
		// next() then moves past it, so the switch never sees that end tag.
		return parser.nextText();

	}

	/**
	 * The activity is needed later for the display size used to pick a media file.
	 */
	public VAST(Activity context) {
		this.context = context;
	}

	/**
	 * Any exception inside is caught and printed, so the declared exceptions do not reach the
	 * caller, and a malformed document leaves whatever was parsed before the error.
	 */
	public void process(String vastxml) throws XmlPullParserException,
			IOException {
		InputStream in = null;
		
		boolean startDefaultad = false;

		parser = new KXmlParser();
		StringReader reader = new StringReader(vastxml);
		try {
			// Cleared first because an empty creative URL is the condition for entering a
			// defaultad block.
			Com_Shephertz_App_Context.str_Ad_creative_Url = "";
			// width and height belong to the kept media file, with 0 meaning none kept yet;
			// wrapperCounter counts the wrapper documents followed.
			int width = 0, height = 0, wrapperCounter = 0;
			DisplayMetrics displayMetrics = context.getResources()
					.getDisplayMetrics();
			parser.setInput(reader);
			int eventType = parser.next();

			String wrapperURL = "";
			boolean startCreative = false;
			while (true) {
				if (eventType == KXmlParser.END_DOCUMENT) {

					// Follow a wrapper ad up to 10 levels deep
					if (wrapperURL.compareTo("") != 0 && wrapperCounter != 10) {
						// At most 10 further documents are fetched; a wrapper URL found in the
						// tenth is ignored. A null or empty fetch falls through to the break and
						// keeps what was parsed so far.
						wrapperCounter++;
						if (in != null) {
							in.close();
						}
						String xml = Com_Shephertz_ZapakRestService
								.getInputStream(wrapperURL);
						if (xml != null && xml.compareTo("") != 0) {
							parser.setInput(new StringReader(xml));
							eventType = parser.next();
							// Cleared so that a fetched document with no wrapper tag of its own
							// ends the loop.
							wrapperURL = "";
							continue;
						}
					}
					System.out
							.println("Creative URL: "
									+ Com_Shephertz_App_Context.str_Ad_creative_Url);

					break;
				}
				switch (eventType) {
				case KXmlParser.START_TAG:
					// Inside defaultad, only these child tags are read, and creative, impression
					// and wrapper tags are not handled.
					if (startDefaultad == true) {
						if (parser.getName()
								.compareToIgnoreCase("adcreativeurl") == 0) {
							// URLDecoder turns %XX escapes and '+' into characters: "a%2Fb+c"
							// becomes "a/b c".
							Com_Shephertz_App_Context.str_Ad_creative_Url = URLDecoder
									.decode(getNodeText(), "UTF-8");
							System.out
									.println("Ad Creative url: "
											+ Com_Shephertz_App_Context.str_Ad_creative_Url);
						} else if (parser.getName()
								.compareToIgnoreCase("adimpressionurl") == 0) {
							Com_Shephertz_App_Context.str_Zapak_Impression_Url = URLDecoder
									.decode(getNodeText(), "UTF-8");
							System.out
									.println("Ad Impression url: "
											+ Com_Shephertz_App_Context.str_Zapak_Impression_Url);
						} else if (parser.getName().compareToIgnoreCase(
								"adclick") == 0) {
							Com_Shephertz_App_Context.str_Go_ToAdd_Url = URLDecoder
									.decode(getNodeText(), "UTF-8");
							System.out.println("Ad Click url: "
									+ Com_Shephertz_App_Context.str_Go_ToAdd_Url);

						} else if (parser.getName().compareToIgnoreCase(
								"adpixelurl") == 0) {
							Com_Shephertz_App_Context.str_Zapak_Pixel_Url = URLDecoder
									.decode(getNodeText(), "UTF-8");
							System.out.println("Ad Pixel url: "
									+ Com_Shephertz_App_Context.str_Zapak_Pixel_Url);
						} else if (parser.getName().compareToIgnoreCase(
								"adformat") == 0) {
							Com_Shephertz_App_Context.str_Alternate_AdFormat = Com_Shephertz_Utility
									.getAdFormat(getNodeText());
							System.out
									.println("Ad Type: "
											+ (int) Com_Shephertz_App_Context.str_Alternate_AdFormat);

						}

						else if (parser.getName().compareToIgnoreCase(
								"adsupportive") == 0) {
							// Stored as read, without URL decoding, unlike its sibling tags.
							Com_Shephertz_App_Context.str_Ad_Supportive_Url = getNodeText();
							System.out
									.println("Ad Supportive: "
											+ Com_Shephertz_App_Context.str_Ad_Supportive_Url);
						}

						else if (parser.getName().compareToIgnoreCase(
								"landingpage") == 0) {
							String landingPageUrl = URLDecoder.decode(
									getNodeText(), "UTF-8");
							if (landingPageUrl != null
									&& landingPageUrl.compareTo("") != 0) {

								// A non-empty landing page replaces an AdClick read earlier, but
								// an AdClick that comes later still overwrites it.
								Com_Shephertz_App_Context.str_Go_ToAdd_Url = landingPageUrl;
								System.out
										.println("Ad Click URL: "
												+ Com_Shephertz_App_Context.str_Go_ToAdd_Url);
							}

						}
					}

					else if (startCreative) {
						if (parser.getName().compareToIgnoreCase("tracking") == 0) {

							// The event name is matched case-insensitively, and events other than
							// these five are skipped. A Tracking tag without an event attribute
							// makes getAttributeValue return null, and the resulting exception
							// ends parsing through the outer catch.
							if (parser
									.getAttributeValue(null, "event")
									.compareToIgnoreCase("start") == 0) {
								startTrackingURL.add(URLDecoder.decode(
										getNodeText(), "UTF-8"));
								System.out.println("start tracking url: "
										+ startTrackingURL
												.get(startTrackingURL.size() - 1));

							} else if (parser
									.getAttributeValue(null, "event")
									.compareToIgnoreCase("midpoint") == 0) {
								midpointTrackingURL.add(URLDecoder.decode(
										getNodeText(), "UTF-8"));
								System.out
										.println("midpoint tracking url: "
												+ midpointTrackingURL
														.get(midpointTrackingURL
																.size() - 1));
							} else if (parser
									.getAttributeValue(null, "event")
									.compareToIgnoreCase("firstQuartile") == 0) {
								firstQuartileTrackingURL.add(URLDecoder.decode(
										getNodeText(), "UTF-8"));
								System.out
										.println("firstQuartile tracking url: "
												+ firstQuartileTrackingURL
														.get(firstQuartileTrackingURL
																.size() - 1));
							} else if (parser
									.getAttributeValue(null, "event")
									.compareToIgnoreCase("thirdQuartile") == 0) {
								thirdQuartileTrackingURL.add(URLDecoder.decode(
										getNodeText(), "UTF-8"));
								System.out
										.println("thirdQuartile tracking url: "
												+ thirdQuartileTrackingURL
														.get(thirdQuartileTrackingURL
																.size() - 1));
							} else if (parser
									.getAttributeValue(null, "event")
									.compareToIgnoreCase("complete") == 0) {
								completeTrackingURL.add(URLDecoder.decode(
										getNodeText(), "UTF-8"));
								System.out
										.println("complete tracking url: "
												+ completeTrackingURL
														.get(completeTrackingURL
																.size() - 1));
							}

						}

						else if (parser.getName().compareToIgnoreCase(
								"clickthrough") == 0) {
							clickThrough = URLDecoder
									.decode(getNodeText(), "UTF-8");
							System.out.println("Click thorugh url: "
									+ clickThrough);
						}

						else if (parser.getName().compareToIgnoreCase(
								"clicktracking") == 0) {
							clickTrackingURL.add(URLDecoder.decode(
									getNodeText(), "UTF-8"));
							System.out.println("clickTrackingURL url: "
									+ clickTrackingURL.get(clickTrackingURL
											.size() - 1));
						}

						// The delivery, type, width and height attributes must all be present,
						// with integer sizes; otherwise an exception ends the parse.
						if (parser.getName().compareToIgnoreCase("mediafile") == 0) {
							boolean flagdelivery = false, flagType = false;
							int newWidth = 0, newHeight = 0;
							String delivery = parser.getAttributeValue(null,
									"delivery");
							delivery = delivery.toLowerCase(Locale.ENGLISH);
							String type = parser.getAttributeValue(null, "type");
							type = type.toLowerCase(Locale.ENGLISH);
							newWidth = Integer.valueOf(parser
									.getAttributeValue(null, "width"));
							newHeight = Integer.valueOf(parser
									.getAttributeValue(null, "height"));

							if (delivery.compareTo("progressive") == 0) {
								flagdelivery = true;
							}

							// A type such as "video/mp4" or "video/3gpp" qualifies because it
							// contains the substring.
							if (type.contains("3gp") || type.contains("mp4")) {
								flagType = true;
							}

							// Keep the largest media file that still fits the display
							if (flagdelivery && flagType) {
								// The first acceptable file is kept whatever its size.
								if (width == 0 && height == 0) {
									width = newWidth;
									height = newHeight;

									videoURL = URLDecoder.decode(getNodeText(),
											"UTF-8");
									System.out.println("Media File url: "
											+ videoURL);
								}

								// A fitting file also replaces a kept one that does not fit.
								else if ((newWidth <= displayMetrics.widthPixels && newHeight <= displayMetrics.heightPixels)
										&& ((newWidth > width && newHeight > height)
												|| width > displayMetrics.widthPixels || height > displayMetrics.heightPixels)) {

									// On a 1280x720 display with 640x360 kept, an 854x480 file
									// replaces it and a 1920x1080 file is skipped. If 1920x1080
									// was kept first, 640x360 replaces it. A 640x480 file does not
									// replace 640x360, because both sides must be larger.
									width = newWidth;
									height = newHeight;

									videoURL = URLDecoder.decode(getNodeText(),
											"UTF-8");

									System.out.println("Media File url: "
											+ videoURL);
								}
							}
						}
					}

					else if (parser.getName().compareToIgnoreCase("impression") == 0) {
						// Impressions are read outside creative and defaultad blocks and build up
						// across wrapper levels.
						impTrackingURL.add(URLDecoder.decode(getNodeText(),
								"UTF-8"));
						System.out.println("impression url: "
								+ impTrackingURL.get(impTrackingURL.size() - 1));
					}

					else if (parser.getName().compareToIgnoreCase("vastadtaguri") == 0) {
						// A later wrapper tag in the same document overwrites this one.
						wrapperURL = URLDecoder.decode(getNodeText(), "UTF-8");
						System.out.println("Wrapper url: " + wrapperURL);

					}

					else if (parser.getName().compareToIgnoreCase("creative") == 0) {
						startCreative = true;
					} else if (parser.getName().compareToIgnoreCase("defaultad") == 0
							&& Com_Shephertz_App_Context.str_Ad_creative_Url
									.compareTo("") == 0) {
						// Only the first defaultad block that sets a creative URL is read, since
						// later blocks then see it non-empty.
						startDefaultad  = true;
					}

					break;
				case KXmlParser.END_TAG:
					if (parser.getName().compareToIgnoreCase("creative") == 0) {
						startCreative = false;
					}
					if (parser.getName().compareToIgnoreCase("defaultad") == 0) {
						startDefaultad  = false;
					}
					break;
				}

				eventType = parser.next();
			} // End While
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}

	}

}
