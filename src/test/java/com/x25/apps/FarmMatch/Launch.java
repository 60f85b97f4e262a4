/*
 * A single run that drives the ad screen and then the first level on the main looper, printing
 * what happens. It waits until the ad either finishes or shows its video; a video is prepared by
 * hand and walked through to its end. The game is then started from the intent that the ad screen
 * sent. Its board is printed after 3 s, and the end-of-level dialog after a further 100 s.
 */
package com.x25.apps.FarmMatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Starts the program in its host, Robolectric, as Android launches it; not one of the tests. The
 * launcher fetches the ad from the stand-in ad server (stubs/ad, started first: see README.md),
 * the host's media player plays it through, and the game then runs its first level until the time
 * is up. Run with: mvn -B -ntp test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		// The host's media player; sounds last 10 min, as its looping piles up events on each lap.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		Activity ad = Robolectric.buildActivity(Com_Shephertz_ZapakAdActivity.class).setup().get();
		ViewGroup content = ad.findViewById(android.R.id.content);
		// Either the ad screen finished because there was no ad, or its video layout is up.
		StubAdServer.waitFor(() -> ad.isFinishing() || content.getChildCount() > 0);
		if (!ad.isFinishing()) {
			MyVideoView view = (MyVideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
			ShadowVideoView video = shadowOf(view);
			System.out.println("Ad: playing " + Com_Shephertz_App_Context.vast.getVideoURL());
			// The shadow video prepares only when told, with a 1000 ms duration.
			video.setDuration(1000);
			video.getOnPreparedListener().onPrepared(null);
			// Steps from 0 to 1000 in 50 ms steps, 21 seeks in all, with 60 ms sleeps; AdTest
			// shows that passing a milestone sends its tracker.
			for (int position = 0; position <= 1000; position += 50) {
				view.seekTo(position);
				Thread.sleep(60);
			}
			video.getOnCompletionListener().onCompletion(null);
		} else {
			System.out.println("Ad: none");
		}
		Intent next = shadowOf(ad).getNextStartedActivity();
		System.out.println("Ad done, starting " + next.getComponent().getShortClassName());

		// startGame sends no extras, so the game gets the defaults: difficulty 0, level 1, total
		// 0.
		GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
		GameView board = (GameView) ((ViewGroup) ((ViewGroup) game
				.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		// Three seconds of game time for the board to fill.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		StringBuilder rows = new StringBuilder();
		for (int y = 0; y < board.BODY_H; y++) {
			for (int x = 0; x < board.BODY_W; x++) {
				// body is indexed [x][y], so y runs in the outer loop to print one line per row.
				rows.append(board.body[x][y]).append(x < board.BODY_W - 1 ? " " : "\n");
			}
		}
		System.out.print("Level " + board.pass + ", score " + board.gameScore + ":\n" + rows);
		// 100 s more runs out the level clock, so the dialog exists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
		System.out.println("Dialog: "
				+ shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
