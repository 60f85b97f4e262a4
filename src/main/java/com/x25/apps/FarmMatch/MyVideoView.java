/*
 * Plays an ad video inside the activity that created it and reports playback progress to the
 * tracking URLs held in the shared static vast data. onPrepared fires the impression trackers and
 * a start tracker, then starts playback. When vast data exists, it also starts a background thread
 * that polls the played percent every 50 ms and passes it to sendVideoStatus. sendVideoStatus
 * moves levelTrackingCalled through start, first quartile, midpoint, third quartile and complete,
 * at most one level per call, and onCompletion forces the levels still due. The videoRunning flag
 * is shared by the callbacks, the polling thread and onDetachedFromWindow, and clearing it stops
 * the poll.
 */
package com.x25.apps.FarmMatch;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import java.util.ArrayList;

public class MyVideoView extends VideoView implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		View.OnTouchListener {
	private Com_Shephertz_ZapakAdActivity activity;

	private int videoPlayedPercent;

	/**
	 * Count of milestones already sent, from 0 to 5: a value of n means the first n of start,
	 * first quartile, midpoint, third quartile and complete have fired. It changes only inside
	 * synchronized sendVideoStatus.
	 */
	private int levelTrackingCalled = 0;

	public boolean isVideoRunning() {
		return videoRunning;
	}

	/**
	 * Volatile so the polling thread sees the false written by onCompletion, by an exception or by
	 * onDetachedFromWindow, and leaves its loop.
	 */
	private volatile boolean videoRunning;

	public MyVideoView(Context context) {
		super(context);
		// The cast means the view must be created with that ad activity as its context; any other
		// Context throws ClassCastException here.
		activity = (Com_Shephertz_ZapakAdActivity) context;
		setOnCompletionListener(this);
		setOnPreparedListener(this);
		setOnTouchListener(this);

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		videoRunning = false;
		System.out.println("videoPlayedPercent: " + videoPlayedPercent);
		// The whole video has played: send each milestone still due, up to complete.
		while (Com_Shephertz_App_Context.vast != null && levelTrackingCalled < 5) {
			// Force makes every threshold pass, so each call sends exactly the next level: from
			// level 3, two calls send third quartile and complete, and the loop stops at 5.
			sendVideoStatus(true);
		}
		activity.onComplete();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (Com_Shephertz_App_Context.vast != null) {
			// Fire Imp tracking url
			for (String impURL : Com_Shephertz_App_Context.vast
					.getImpTrackingURL()) {
				Com_Shephertz_Utility.trackerRequest(impURL);
			}

			// Start Tracking
			String tracker_Url = Com_Shephertz_App_Context.zapakActivityTrackerURL
					.replaceAll("st=1r", "st=3p");
			// The activity tracker URL has st=1r rewritten to st=3p, then is made unique and given
			// the app id before the request is sent.
			Com_Shephertz_Utility.trackerRequest(Com_Shephertz_Utility
					.get_Url_With_App_Id(Com_Shephertz_Utility
							.getUnique_Tracker(tracker_Url)));
		}

		activity.onPrepare();
		// The flag must be true before startVideoDuration runs, or the new thread would find it
		// false and exit without polling.
		videoRunning = true;
		start();

		if (Com_Shephertz_App_Context.vast != null) {
			startVideoDuration();
		}

		activity.startTimer_To_ShowSkipButton();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	/**
	 * Callers check the shared vast for null first, because this method dereferences it whenever a
	 * level is due. It is synchronized because the polling thread and onCompletion both call it,
	 * so no level is sent twice.
	 */
	synchronized void sendVideoStatus(boolean force) {
		ArrayList<String> trackingURLLst = null;
		// Each call fires at most one milestone, checked in order, so polling catches up one level
		// per tick. At 60% with level 1, one tick sends first quartile and the next sends
		// midpoint. Force (the video completed) counts as 100%.
		int playedPercent = force ? 100 : videoPlayedPercent;
		// Any non-negative progress passes, so the first call sends start.
		if (playedPercent >= 0 && levelTrackingCalled == 0) {
			levelTrackingCalled++;
			trackingURLLst = Com_Shephertz_App_Context.vast
					.getStartTrackingURL();

		} else if (playedPercent >= 25 && levelTrackingCalled == 1) {
			levelTrackingCalled++;
			trackingURLLst = Com_Shephertz_App_Context.vast
					.getFirstQuartileTrackingURL();
		}

		else if (playedPercent >= 50 && levelTrackingCalled == 2) {
			trackingURLLst = Com_Shephertz_App_Context.vast
					.getMidpointTrackingURL();
			levelTrackingCalled++;
		}

		else if (playedPercent >= 75 && levelTrackingCalled == 3) {
			levelTrackingCalled++;
			trackingURLLst = Com_Shephertz_App_Context.vast
					.getThirdQuartileTrackingURL();
		}

		else if (playedPercent >= 100 && levelTrackingCalled == 4) {
			// After complete the level is 5, no branch matches, and later calls send nothing.
			levelTrackingCalled++;
			trackingURLLst = Com_Shephertz_App_Context.vast
					.getCompleteTrackingURL();
		}

		// The list stays null when no level advanced on this call.
		if (trackingURLLst != null) {
			for (String trackingURL : trackingURLLst) {
				Com_Shephertz_Utility.trackerRequest(trackingURL);

			}
		}

	}

	public void startVideoDuration() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				while (videoRunning) {
					try {
						Thread.sleep(50);
						// Checked again after the sleep, since the flag may have been cleared in
						// the meantime.
						if (videoRunning) {
							int currentPosition = getCurrentPosition();
							int totalDuration = getDuration();
							// Integer division truncates: at 7,350 ms of 30,000 ms the result is
							// 735000 / 30000 = 24, so first quartile waits until 7,500 ms. A zero
							// duration throws ArithmeticException, and the catch turns that into
							// stopping the poll.
							videoPlayedPercent = (currentPosition * 100)
									/ totalDuration;
							sendVideoStatus(false);
						}

					} catch (Exception e) {

						e.printStackTrace();
						// Any exception ends polling; the milestones still due are then sent only
						// by onCompletion.
						videoRunning = false;
					}

				}
			}
		}).start();

	}

	// Stops the polling thread when the ad is skipped or its screen closes.
	@Override
	protected void onDetachedFromWindow() {
		videoRunning = false;
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (Com_Shephertz_App_Context.vast != null) {
			// The click-through is stored before activity.onTouch() runs, so it is already in
			// place during that call.
			Com_Shephertz_App_Context.str_Go_ToAdd_Url = Com_Shephertz_App_Context.vast
					.getClickThrough();
		}
		activity.onTouch();
		if (Com_Shephertz_App_Context.vast != null) {
			for (String clickURL : Com_Shephertz_App_Context.vast
					.getClickTrackingURL()) {
				Com_Shephertz_Utility.trackerRequest(clickURL);
			}
		}
		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}
}
