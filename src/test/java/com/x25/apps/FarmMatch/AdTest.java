/*
 * Robolectric tests of the ad flow against a StubAdServer that records the request paths it
 * serves. Each test gets a new server; tearDown stops it and restores the static request URL that
 * some tests change. The fetch runs on its own thread, so the helpers wait for the video screen or
 * for the activity to finish before asserting. Together the tests cover wrapper following, media
 * file choice, trackers, click-through, skip, caching, failed downloads and DefaultAd fields.
 */
package com.x25.apps.FarmMatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
	private static final String AD = "http://localhost:8765/";

	private StubAdServer server;
	private ActivityController<Com_Shephertz_ZapakAdActivity> controller;
	private Com_Shephertz_ZapakAdActivity activity;

	@Before
	public void setUp() throws Exception {
		server = new StubAdServer();
	}

	@After
	public void tearDown() {
		server.stop();
		// The request URL is static, so a changed value would carry into the next test.
		Com_Shephertz_App_Context.str_Ad_Request_Url = AD + "wrapper.xml";
	}

	private Com_Shephertz_ZapakAdActivity launch() {
		// setup runs the lifecycle through resume; onCreate has then started the fetch thread, so
		// the ad is still loading when this returns.
		controller = Robolectric.buildActivity(Com_Shephertz_ZapakAdActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	private FrameLayout screen() {
		// The layout that showVideo installed; null until it runs.
		return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Launches the ad activity and waits for its video view. */
	private MyVideoView video() throws Exception {
		launch();
		StubAdServer.waitFor(() -> screen() != null);
		return (MyVideoView) screen().getChildAt(0);
	}

	private void assertWentToGame() throws Exception {
		// startGame calls finish, so a finishing activity means the game intent was sent.
		StubAdServer.waitFor(() -> activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void fetchFollowsWrapperAndShowsTheVideoLoading() throws Exception {
		MyVideoView video = video();
		// The wrapper is requested first, then the inline ad it points to.
		assertEquals(Arrays.asList("/wrapper.xml", "/inline.xml"), server.requests.subList(0, 2));
		// The 320x240 file fits the screen; the 3840x2160 one does not.
		assertEquals(AD + "video.mp4", shadowOf(video).getVideoURIString());
		// The spinner stays visible until the video is prepared.
		assertEquals(View.VISIBLE, screen().getChildAt(1).getVisibility());
		assertEquals(2, Com_Shephertz_App_Context.vast.getImpTrackingURL().size());
	}

	@Test
	public void noAdOrBrokenAnswerGoesStraightToGame() throws Exception {
		Com_Shephertz_App_Context.str_Ad_Request_Url = AD + "missing.xml";
		launch();
		assertWentToGame();
		Com_Shephertz_App_Context.str_Ad_Request_Url = AD + "landing.html";
		launch();
		assertWentToGame();
	}

	@Test
	public void playFiresTrackersOneMilestoneATickAndCompletesToGame() throws Exception {
		MyVideoView view = video();
		ShadowVideoView video = shadowOf(view);
		// The shadow video never prepares by itself, so the test gives it a 1000 ms duration and
		// calls the listener, which hides the spinner.
		video.setDuration(1000);
		video.getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, screen().getChildAt(1).getVisibility());
		// Trackers are sent on background threads, so the test waits for them.
		StubAdServer.waitFor(() -> server.matching("event=start").size() == 1);
		assertEquals(2, server.matching("impression").size());
		String started = server.matching("st=").get(0);
		// The tracker gets its unique r parameter first and then appid, the order of
		// getUnique_Tracker and get_Url_With_App_Id.
		assertTrue(started, started.matches("/track\\?st=3p&r=[-0-9a-f]+&appid=farmmatch"));

		// Position 600 of 1000 lies past the first quartile and the midpoint.
		view.seekTo(600);
		StubAdServer.waitFor(() -> server.matching("event=midpoint").size() == 1);
		Thread.sleep(200);
		video.getOnCompletionListener().onCompletion(null);
		// The end sends the milestone still due, then complete, each once.
		StubAdServer.waitFor(() -> server.matching("event=complete").size() == 1);
		Thread.sleep(200);
		List<String> events = server.matching("event=");
		// The last five events end with start, firstQuartile and midpoint, then two more;
		// thirdQuartile and complete are counted below, once each.
		assertEquals(Arrays.asList("/track?event=start", "/track?event=firstQuartile",
				"/track?event=midpoint"), events.subList(events.size() - 5, events.size() - 2));
		assertEquals(1, server.matching("thirdQuartile").size());
		assertEquals(1, server.matching("event=complete").size());
		assertWentToGame();
	}

	@Test
	public void clickFiresClickTrackerAndOpensClickThrough() throws Exception {
		MyVideoView video = video();
		// A touch down on the video opens a view intent for the landing page and sends the click
		// tracker.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(AD + "landing.html", browser.getDataString());
		StubAdServer.waitFor(() -> server.matching("event=click").size() == 1);
	}

	@Test
	public void skipShowsAfterATimerAndStopsTheVideoForTheGame() throws Exception {
		MyVideoView view = video();
		ShadowVideoView video = shadowOf(view);
		video.getOnPreparedListener().onPrepared(null);
		Button skip = (Button) screen().getChildAt(2);
		assertEquals(View.GONE, skip.getVisibility());
		// Advancing the main looper by 5 s passes skipDelay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, skip.getVisibility());
		assertEquals("Skip", skip.getText().toString());
		skip.performClick();
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
		assertWentToGame();
		// After destroy the video view must report that it is no longer running.
		controller.destroy();
		assertFalse("progress polling stopped", view.isVideoRunning());
	}

	@Test
	public void videoIsCachedAndTheNextLaunchPlaysTheFile() throws Exception {
		assertEquals(AD + "video.mp4", shadowOf(video()).getVideoURIString());
		// The cached copy is expected in the app's internal files, under the video's name.
		File cached = activity.getFileStreamPath("video.mp4");
		StubAdServer.waitFor(() -> cached.exists());
		assertArrayEquals(Files.readAllBytes(new File("stubs/ad/video.mp4").toPath()),
				Files.readAllBytes(cached.toPath()));
		// The second launch plays the file, and the video was downloaded only once over both
		// launches.
		assertEquals(cached.getPath(), shadowOf(video()).getVideoPath());
		assertEquals(1, server.matching("/video.mp4").size());
	}

	@Test
	public void interruptedOrFailedDownloadLeavesNoFile() throws Exception {
		File dir = Files.createTempDirectory("download").toFile();
		// First a download that fails; it must leave nothing behind.
		new DownloadFile(new File(dir, "gone.mp4"), AD + "gone.mp4", null, true).run();
		// As StorageService.terminateThread interrupts it, after the first bytes.
		Thread.currentThread().interrupt();
		new DownloadFile(new File(dir, "video.mp4"), AD + "video.mp4", null, true).run();
		// run consumed the interrupt, so the test thread is left uninterrupted.
		assertFalse(Thread.interrupted());
		// Neither a target file nor a ".part" remains.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void largestFittingProgressiveMp4IsChosen() throws Exception {
		// VAST needs a Context; a plain activity serves.
		VAST vast = new VAST(Robolectric.buildActivity(Activity.class).setup().get());
		vast.process("<VAST><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
				+ media("progressive", "video/mp4", 160, 120, "small")
				+ media("streaming", "video/mp4", 300, 200, "streaming")
				+ media("progressive", "video/webm", 300, 200, "webm")
				+ media("progressive", "video/3gpp", 320, 240, "fits")
				+ media("progressive", "video/mp4", 3840, 2160, "uhd")
				+ "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
		// The streaming and webm files are passed over; of the others, 3840x2160 does not fit the
		// screen and 320x240 is larger than 160x120.
		assertEquals("fits", vast.getVideoURL());
	}

	private static String media(String delivery, String type, int width, int height, String url) {
		return "<MediaFile delivery=\"" + delivery + "\" type=\"" + type + "\" width=\"" + width
				+ "\" height=\"" + height + "\">" + url + "</MediaFile>";
	}

	@Test
	public void defaultAdFieldsAndOnlyANonEmptyLandingPageOverridesTheClick() throws Exception {
		Activity context = Robolectric.buildActivity(Activity.class).setup().get();
		// The creative URL is percent-decoded, AdSupportive is kept as written, and " image "
		// trims to the code 'I'.
		String ad = "<VAST><DefaultAd><AdCreativeURL>http%3A%2F%2Fad%2Fimage.png</AdCreativeURL>"
				+ "<AdClick>http://ad/click</AdClick><AdFormat> image </AdFormat>"
				+ "<AdSupportive>a%20b</AdSupportive><LandingPage>LANDING</LandingPage></DefaultAd></VAST>";
		// With an empty LandingPage the click goes to AdClick; a non-empty one replaces it below.
		new VAST(context).process(ad.replace("LANDING", ""));
		assertEquals("http://ad/image.png", Com_Shephertz_App_Context.str_Ad_creative_Url);
		assertEquals("http://ad/click", Com_Shephertz_App_Context.str_Go_ToAdd_Url);
		assertEquals('I', Com_Shephertz_App_Context.str_Alternate_AdFormat);
		assertEquals("a%20b", Com_Shephertz_App_Context.str_Ad_Supportive_Url);
		new VAST(context).process(ad.replace("LANDING", "http://ad/landing"));
		assertEquals("http://ad/landing", Com_Shephertz_App_Context.str_Go_ToAdd_Url);
	}
}
