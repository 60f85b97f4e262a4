/*
 * Robolectric tests of a level, driven through the main looper in 20 ms ticks. The helpers settle
 * the board, lay out a known board, tap cells by pixel, send keys through the activity and click
 * dialog buttons. Sounds are counted by the media sources the players open, and Sound's private
 * players are read by reflection. The tests cover filling, swaps, clearing and scoring, keys, the
 * end-of-level dialogs with saved best scores, the menu toggles and pause.
 */
package com.x25.apps.FarmMatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private final List<DataSource> sounds = new ArrayList<DataSource>();
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private GameView view;

	@Before
	public void setUp() {
		// The host's media player: every sound resource plays.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			sounds.add(ds);
			return new ShadowMediaPlayer.MediaInfo();
		});
	}

	private void start(int difficulty, int pass, int totalScore) {
		start(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra("difficulty", difficulty).putExtra("pass", pass)
				.putExtra("totalScore", totalScore));
	}

	private void start(Intent intent) {
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		activity = controller.get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Child 0 of the layout is the progress bar and child 1 is the board.
		view = (GameView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
	}

	private void tick(int ticks) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20L * ticks));
	}

	/** Runs the game until nothing falls, clears or slides. */
	private void settle() {
		// At most 2000 ticks, 40 s of game time, while any fall, clear, swap, swap-back or slide
		// is under way.
		for (int i = 0; i < 2000 && (view.isDown || view.isClear || view.isExchange
				|| view.isReExchange || view.moveFrame != 0); i++) {
			tick(1);
		}
	}

	/** A full board with no line of three, 1..5 only, and a score of 0. */
	private void knownBoard() {
		settle();
		for (int i = 0; i < view.BODY_W; i++) {
			for (int j = 0; j < view.BODY_H; j++) {
				// Neighbours in a row differ by 1 mod 5 and neighbours in a column by 2 mod 5, so
				// no two next to each other are equal. Row 0 reads 1,2,3,4,5,1,... and column 0
				// reads 1,3,5,2,4,...
				view.body[i][j] = 1 + (i + 2 * j) % 5;
			}
		}
		view.gameScore = view.iDisScore = 0;
		// Counts start fresh for the test's own actions.
		sounds.clear();
	}

	/** Runs out the clock with this level's score at gameScore; returns the dialog. */
	private AlertDialog timeUp(int gameScore) {
		settle();
		view.gameScore = gameScore;
		view.curProgress = 20;
		tick(2);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void tap(int x, int y) {
		// The cell's corner plus 20 px, the middle of a 40 px cell; e.g. cell (2,0) is hit at
		// beginDrawX + 2 * caseWidth + 20.
		float px = view.beginDrawX + x * view.caseWidth + 20;
		float py = view.beginDrawY + y * view.caseWidth + 20;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px, py, 0));
	}

	private void key(int keyCode) {
		// Sent through the activity so that the keys reach the focused GameView.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs what the click posted, such as starting the next activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks that the activity ended and started that level; returns its intent. */
	private Intent assertStartedLevel(int difficulty, int pass, int totalScore) {
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(difficulty, next.getIntExtra("difficulty", -1));
		assertEquals(pass, next.getIntExtra("pass", -1));
		assertEquals(totalScore, next.getIntExtra("totalScore", -1));
		return next;
	}

	private int played(int rawId) {
		DataSource sound = DataSource.toDataSource("android.resource://"
				+ activity.getPackageName() + "/" + rawId);
		int count = 0;
		for (DataSource ds : sounds) {
			if (ds.equals(sound)) {
				count++;
			}
		}
		return count;
	}

	private MediaPlayer player(String name) throws Exception {
		// mp_bg and mp_click are private fields of Sound.
		Field field = Sound.class.getDeclaredField(name);
		field.setAccessible(true);
		return (MediaPlayer) field.get(activity.music);
	}

	private void assertNoLineOfThree() {
		for (int i = 0; i < view.BODY_W; i++) {
			for (int j = 0; j < view.BODY_H; j++) {
				assertTrue(view.body[i][j] > 0);
				// No run of three equal cells ends at (i,j) in its column or its row, and no cell
				// is empty.
				assertFalse(j > 1 && view.body[i][j] == view.body[i][j - 1]
						&& view.body[i][j] == view.body[i][j - 2]);
				assertFalse(i > 1 && view.body[i][j] == view.body[i - 1][j]
						&& view.body[i][j] == view.body[i - 2][j]);
			}
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void levelStartsWithFullBoardScoresAndCountdown() {
		// Saved before the start so that the level reads it as topScore.
		new Store(RuntimeEnvironment.getApplication()).save("score2", 777);
		start(2, 3, 50);
		// At the start the bottom-left cell is still empty; the board fills as the game runs.
		assertEquals(0, view.body[0][view.BODY_H - 1]);
		settle();
		for (int[] column : view.body) {
			for (int cell : column) {
				assertTrue(cell >= 1 && cell <= 8);
			}
		}
		assertEquals(777, view.topScore);
		assertEquals(3, view.pass);
		assertTrue(view.pb.getProgress() < view.pb.getMax());

		Bitmap screen = Bitmap.createBitmap(GameView.SCREEN_W, GameView.SCREEN_H,
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		Bitmap animal = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.na + view.body[3][4] - 1);
		assertEquals(animal.getPixel(20, 20), screen.getPixel(view.beginDrawX + 3 * 40 + 20,
				view.beginDrawY + 4 * 40 + 20));
		// The best score's first digit, 7, is band 7 of the digit strip.
		Bitmap digits = BitmapFactory.decodeResource(activity.getResources(), R.drawable.num01);
		assertEquals(digits.getPixel(75, 8), screen.getPixel(view.topSpace + 25, 18));
		int red = 0;
		// Counts pure red pixels in the area where the level label is drawn.
		for (int x = 130; x < 200; x++) {
			for (int y = 28; y < 40; y++) {
				red += screen.getPixel(x, y) == 0xffff0000 ? 1 : 0;
			}
		}
		assertTrue("level label drawn", red > 10);
	}

	@Test
	public void touchSwapsWithDiagonalNeighbourClearsAndRefills() {
		start(0, 1, 0);
		knownBoard();
		// Row 0 starts 1,2,3,4; with (0,0), (1,0) and (3,1) at 6, a swap of (2,0) with its
		// diagonal neighbour (3,1) completes 6,6,6 in row 0. Three cells score 30.
		view.body[0][0] = view.body[1][0] = view.body[3][1] = 6;
		tap(2, 0);
		assertTrue(view.isSelected);
		tap(3, 1);
		tick(8);
		assertEquals(30, view.gameScore);
		// Taps while the cleared cells show empty swap nothing into them.
		tap(0, 1);
		tap(0, 0);
		assertEquals(0, view.body[0][0]);
		settle();
		assertNoLineOfThree();
		// Exactly two clicks are loaded, and at least one success sound.
		assertTrue(played(R.raw.click) == 2 && played(R.raw.yes) >= 1);
	}

	@Test
	public void swapWithoutLineSwapsBack() {
		start(0, 1, 0);
		knownBoard();
		int left = view.body[0][0], right = view.body[1][0];
		tap(0, 0);
		tap(1, 0);
		// The swap happens at once, even though it makes no line.
		assertEquals(left, view.body[1][0]);
		settle();
		// After settling, the cells are swapped back with no score and one "no" sound.
		assertEquals(left, view.body[0][0]);
		assertEquals(right, view.body[1][0]);
		assertEquals(0, view.gameScore);
		assertEquals(1, played(R.raw.no));
	}

	@Test
	public void tapOnSelectedCellDeselectsAndTapOffBoardIsIgnored() {
		start(0, 1, 0);
		knownBoard();
		tap(4, 4);
		tap(4, 4);
		assertFalse(view.isSelected);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10,
				view.beginDrawY - 5, 0));
		assertFalse(view.isSelected);
		// The two taps on (4,4) each click; the tap above the board plays nothing and selects
		// nothing.
		assertEquals(2, played(R.raw.click));
	}

	@Test
	public void dpadMovesWrapsSelectsAndSwaps() {
		start(0, 1, 0);
		knownBoard();
		// Centre selects nothing until the cursor is on the board.
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(view.isSelected);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		// After right then left the cursor sits on the last column, the wrap the test checks.
		assertEquals(view.BODY_W - 1, view.currentX);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		// Down puts the cursor on row 0, where centre selects the top cell of the last column.
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(view.isSelected);
		int moved = view.body[view.BODY_W - 1][0];
		// With a cell selected, down swaps it with the cell below and ends the selection.
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertFalse(view.isSelected);
		assertEquals(moved, view.body[view.BODY_W - 1][1]);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rowAndColumnSharingACellCountOnceWithBombAndBonusToast() {
		start(0, 1, 0);
		knownBoard();
		view.body[0][0] = view.body[1][0] = view.body[3][0] = 6;
		// Swapping (2,0) with (3,0) puts a 6 at (2,0), completing row 0 from 0 to 2 and column 2
		// from 0 to 2; (2,0) belongs to both, so five cells clear.
		view.body[2][1] = view.body[2][2] = 6;
		tap(2, 0);
		tap(3, 0);
		tick(8);
		// 5 cells: 50 and the bonus 2 * (1 + 2).
		assertEquals(56, view.gameScore);
		Bitmap screen = Bitmap.createBitmap(GameView.SCREEN_W, GameView.SCREEN_H,
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// The cleared cell is empty; its burst shows the cleared animal.
		assertEquals(0, view.body[2][0]);
		Bitmap animal = BitmapFactory.decodeResource(activity.getResources(), R.drawable.nf);
		// The centre of the emptied cell shows the centre pixel of nf, the animal that was
		// cleared.
		assertEquals(animal.getPixel(20, 20), screen.getPixel(view.beginDrawX + 2 * 40 + 20,
				view.beginDrawY + 20));
		LinearLayout toast = (LinearLayout) ShadowToast.getLatestToast().getView();
		assertEquals(2, toast.getChildCount());
		// The toast shows the red_add image and then red_6 for the bonus of 6.
		assertEquals(R.drawable.red_add, shadowOf(((ImageView) toast.getChildAt(0))
				.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.red_6, shadowOf(((ImageView) toast.getChildAt(1))
				.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void timeUpSavesABeatenBestAndRestartsLevelOne() {
		new Store(RuntimeEnvironment.getApplication()).save("score1", 100);
		start(1, 2, 300);
		AlertDialog dialog = timeUp(200);
		// Difficulty 1, level 2 with a total of 300 and this level's 200 makes 500, which beats
		// the stored 100, is shown and saved.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("500"));
		assertEquals(500, new Store(activity).load("score1"));
		assertEquals(1, played(R.raw.fail));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The positive button restarts difficulty 1 at level 1 with a total of 0, and the new
		// level reads 500 as its best.
		start(assertStartedLevel(1, 1, 0));
		assertEquals(500, view.topScore);
	}

	@Test
	public void timeUpBelowTheBestKeepsItAndCloses() {
		new Store(RuntimeEnvironment.getApplication()).save("score0", 900);
		start(0, 1, 0);
		AlertDialog dialog = timeUp(100);
		// 100 does not beat 900, so the stored best and the one shown stay 900; the neutral button
		// only closes.
		assertEquals(900, new Store(activity).load("score0"));
		assertTrue(shadowOf(dialog).getMessage().toString().contains("900"));
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void levelPassedAtGoalGoesToNextLevelWithRunningTotal() {
		start(3, 4, 1000);
		settle();
		// 2000 is enough to pass level 4 at difficulty 3.
		view.gameScore = 2000;
		tick(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.text_6) + 4 + activity.getString(R.string.text_7),
				shadowOf(dialog).getMessage().toString());
		assertEquals(1, played(R.raw.pass));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The next level is 5, and its total is 1000 + 2000 = 3000.
		assertStartedLevel(3, 5, 3000);
	}

	@Test
	public void menuSwitchesMusicAndEffects() throws Exception {
		start(0, 1, 0);
		knownBoard();
		MediaPlayer music = player("mp_bg");
		// The background music loops; menu item 1 stops it and then starts it again.
		assertTrue(music.isPlaying() && music.isLooping());
		shadowOf(activity).clickMenuItem(1);
		assertFalse(music.isPlaying());
		shadowOf(activity).clickMenuItem(1);
		assertTrue(music.isPlaying());

		tap(4, 4);
		assertEquals(1, played(R.raw.click));
		// An effect's player is released once it has played.
		MediaPlayer click = player("mp_click");
		// 60 ticks, 1.2 s, is enough for the click to end.
		tick(60);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(click).getState());
		// Menu item 2 turns the effects off, so the next tap plays nothing; the second press turns
		// them back on.
		shadowOf(activity).clickMenuItem(2);
		tap(4, 4);
		assertEquals(1, played(R.raw.click));
		shadowOf(activity).clickMenuItem(2);
		tap(4, 4);
		assertEquals(2, played(R.raw.click));
	}

	@Test
	public void pauseStopsTheClockAndResumeGoesOn() {
		start(0, 1, 0);
		tick(10);
		controller.pause();
		int progress = view.curProgress;
		tick(50);
		// While paused, 50 ticks leave the clock where it was.
		assertEquals(progress, view.curProgress);
		controller.resume();
		tick(10);
		assertNotEquals(progress, view.curProgress);
	}
}
