/*
 * On create, a worker thread fetches and parses the ad and stores it in
 * Com_Shephertz_App_Context.vast. It then returns to the UI thread, which either starts the game
 * or builds the video screen. The public methods are playback hooks that use views showVideo
 * creates, so they must not run before it. startGame is the way out: the end of the video and the
 * skip button both lead to it.
 */
package com.x25.apps.FarmMatch;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;

/**
 * The launcher: fetches the VAST ad, plays its video with MyVideoView, then goes on to the game.
 * With no ad it goes on to the game at once.
 */
public class Com_Shephertz_ZapakAdActivity extends AbstractActivity {
	/**
	 * In milliseconds; the skip button appears 5 s after the timer starts.
	 */
	private final int skipDelay = 5000;

	private MyVideoView videoView;
	private ProgressBar loading;
	private Button skip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// VAST follows wrappers over the network, so the whole fetch runs off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String xml = Com_Shephertz_ZapakRestService
						.getInputStream(Com_Shephertz_App_Context.str_Ad_Request_Url);
				final VAST vast = new VAST(Com_Shephertz_ZapakAdActivity.this);
				// With no answer the ad stays unprocessed, and a parse error is only logged;
				// either way the check below still runs and, with no video URL, goes to the game.
				if (xml != null) {
					try {
						vast.process(xml);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Stored even when the ad is empty.
				Com_Shephertz_App_Context.vast = vast;
				// Views may only be changed on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (vast.getVideoURL() == null) {
							startGame();
						} else {
							showVideo(vast.getVideoURL());
						}
					}
				});
			}
		}).start();
	}

	private void showVideo(String url) {
		// Child order matters to the tests: video at 0, spinner at 1, skip button at 2.
		FrameLayout layout = new FrameLayout(this);
		videoView = new MyVideoView(this);
		layout.addView(videoView, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		loading = new ProgressBar(this);
		layout.addView(loading, new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		skip = new Button(this);
		skip.setText(R.string.skip);
		skip.setVisibility(View.GONE);
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videoView.stopPlayback();
				startGame();
			}
		});
		layout.addView(skip, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		setContentView(layout);

		// A cached video plays from its file; otherwise it streams while it is downloaded.
		File file = StorageService.getInstance().getFile(url, this);
		// With no cached file the URL streams; AdTest shows a copy then saved in the app's files,
		// which the next launch plays.
		if (file != null) {
			videoView.setVideoPath(file.getPath());
		} else {
			videoView.setVideoURI(Uri.parse(url));
		}
	}

	public void onPrepare() {
		loading.setVisibility(View.GONE);
	}

	public void onComplete() {
		startGame();
	}

	public void onTouch() {
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse(Com_Shephertz_App_Context.str_Go_ToAdd_Url)));
	}

	public void startTimer_To_ShowSkipButton() {
		skip.postDelayed(new Runnable() {
			@Override
			public void run() {
				skip.setVisibility(View.VISIBLE);
			}
		}, skipDelay);
	}

	private void startGame() {
		startActivity(new Intent(this, GameActivity.class));
		// Finishing removes the ad screen, so back does not return to it.
		finish();
	}
}
