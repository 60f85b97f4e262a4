/*
 * onCreate sets the GameView's level fields, best score and progress bar before the view's first
 * tick. It lays the bar above the board, starts the music and posts the view to start its loop.
 * Pause and resume switch the view's state, which stops and restarts its clock. The menu toggles
 * the music and the effects flag in Store.
 */
package com.x25.apps.FarmMatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Starts a level of the game with the intent extras "difficulty" (0..4), "pass" (the level) and
 * "totalScore" (the running total), and holds the sound that GameView plays.
 */
public class GameActivity extends Activity {
	/**
	 * The tests click these ids, 1 and 2.
	 */
	private static final int MENU_MUSIC = 1;
	private static final int MENU_EFFECT = 2;

	public Sound music;
	private GameView gameView;
	private Store store;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		gameView = new GameView(this, dm.widthPixels, dm.heightPixels,
				intent.getIntExtra("difficulty", 0));
		// The defaults give level 1 with no total; an intent without extras, such as the one the
		// ad screen sends, gets them.
		gameView.pass = intent.getIntExtra("pass", 1);
		gameView.totalScore = intent.getIntExtra("totalScore", 0);
		store = new Store(this);
		// Best scores are kept per difficulty, e.g. "score2" for difficulty 2.
		gameView.topScore = store.load("score" + gameView.difficulty);
		gameView.pb = new ProgressBar(this, null,
				android.R.attr.progressBarStyleHorizontal);
		// The bar runs on GameView's time scale, so its progress tracks the level clock.
		gameView.pb.setMax(gameView.progressTime);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Bar at index 0 and board at 1; the tests find the board by that index.
		layout.addView(gameView.pb);
		layout.addView(gameView);
		setContentView(layout);
		// D-pad keys go to the focused view.
		gameView.setFocusableInTouchMode(true);
		gameView.requestFocus();

		music = new Sound(this);
		music.playBg();
		// GameView re-posts itself every tick.
		gameView.post(gameView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		gameView.toState(gameView.ST_PAUSE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		gameView.toState(gameView.ST_PLAYING);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the background player together with the activity.
		music.destroyBg();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_MUSIC, 0, R.string.music);
		menu.add(0, MENU_EFFECT, 0, R.string.effect);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_MUSIC) {
			music.switchBg();
		} else {
			// GameView plays its effects only while "effect" is 0.
			store.save("effect", store.load("effect") == 0 ? 1 : 0);
		}
		return true;
	}
}
