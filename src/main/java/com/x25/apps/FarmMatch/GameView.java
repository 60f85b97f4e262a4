/*
 * Runs a timed match-three board of 8 columns by 9 rows of animal tiles inside an Android view,
 * drawing it and handling touch and keypad input. The view is its own Runnable: run re-posts
 * itself every 20 ms, counts down the level timer, calls logic to advance the fall, swap and clear
 * animations one frame at a time, and invalidates so onDraw repaints. Three shared grids carry the
 * state between these steps: body holds tile kinds, tempMove holds per-cell slide directions for
 * the current animation, and clear marks cells matched by checkClear. Touch and key input are
 * ignored while any animation flag is set or moveFrame is non-zero. An expired timer or a reached
 * goal ends the loop with a dialog whose buttons relaunch GameActivity or close it.
 */
package com.x25.apps.FarmMatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Random;

/**********************************
 *
 *         游戏界面类
 *        GameView.java
 *
 ***********************************/

public class GameView extends View implements Runnable {

	/**
	 * Static, and overwritten by every constructor call with the view size passed in.
	 */
	public static int SCREEN_W = 320; // 320 //游戏界面的宽
	public static int SCREEN_H = 455; // 455 //游戏界面的高
	private Bitmap bg;
	private Bitmap[] block;
	private Bitmap bmTop;
	/**
	 * Frames elapsed in the current clear animation; when it reaches clearFrameMax the holes start
	 * to fall.
	 */
	int clearFrame;
	private Bitmap cursor1;
	private Bitmap cursor2;
	int gameScore;// 本关得分
	int iDisScore;// 显示的得分
	boolean isClear;
	/**
	 * True during the slide of a player swap; isReExchange is true while a swap that matched
	 * nothing slides back.
	 */
	boolean isExchange;
	boolean isReExchange;
	boolean isSelected;
	/**
	 * Frame counter shared by fall and swap slides; each frame moves a tile moveSpeed pixels, so
	 * moveFrameMax × moveSpeed = 8 × 5 = 40 is exactly one caseWidth.
	 */
	int moveFrame;
	/**
	 * Assigned from outside this class; run dereferences it every tick, so it must be set before
	 * the first tick.
	 */
	public ProgressBar pb;
	int scoreSpace;
	/**
	 * Anchor cell of the current selection, the other half of a swap with the cursor.
	 */
	int selectedX;
	int selectedY;
	int topScore;
	int topSpace;
	int totalScore; // 总得分
	/**
	 * Tick period in milliseconds for postDelayed, also subtracted from curProgress each tick, so
	 * 100000 lasts 5000 ticks.
	 */
	private int delay = 20;
	Paint paint = new Paint();

	final int ST_PAUSE = 0;
	final int ST_STOP = 1;
	final int ST_PLAYING = 2;
	int gameState = ST_PLAYING;
	/** *可以调整的参数 ** */
	final int caseWidth = 40;// 动物头像的大小
	final int BODY_W = 8;
	final int BODY_H = 9;
	Random random = new Random();
	final int moveSpeed = 5;
	final int clearFrameMax = 8;
	final int moveFrameMax = 8;
	final int cursorW = 36;
	final int clearW = 30;
	int blockCount = 10;// 动物种类数

	// /////////////////////////////////////////////////////////////////
	private Bitmap[] animals = new Bitmap[10]; // 10个动物条
	/**
	 * Cursor cell; starts at -1, -1, off the board, until a tap or key puts it on a cell.
	 */
	int currentX = -1;
	int currentY = -1;
	/**
	 * Tile kind per cell indexed [column][row]; 1..blockCount is an animal, 0 is empty and is not
	 * drawn.
	 */
	int[][] body = new int[BODY_W][BODY_H];
	/**
	 * Slide code per cell laid out like a numeric keypad: 1 to 9 except 5 name the neighbour the
	 * tile slides in from, for example 2 from above and 6 from the right; 0 draws the tile in
	 * place.
	 */
	int[][] tempMove = new int[BODY_W][BODY_H];
	int[][] clear = new int[BODY_W][BODY_H];
	/**
	 * Starts true, so the empty board is filled by doDown on the first ticks before any input is
	 * accepted.
	 */
	boolean isDown = true;
	int progressTime = 100000;// 进度条长度
	int curProgress = 100000;// 目前进度
	int difficulty = 0;// 难度级别
	int pass = 1;// 关卡
	final int goalScore = 2000;// 过关时的分数
	/**
	 * Bonus from the last checkClear, shown once as a toast by paintPlaying and then reset.
	 */
	private int awardScore = 0;// 奖励加成分数
	private int awardRate = 2;// 奖励加分比率

	Context context;
	int beginDrawX;// 游戏界面的位置坐标
	int beginDrawY;
	Bomb bomb;

	private Store store;

	public GameView(Context con, int w, int h, int diff) {
		super(con);
		context = con;
		setFocusable(true);
		paint.setColor(0xff888888);
		paint.setTextSize(22);
		// 对象的初始化
		difficulty = diff;
		SCREEN_W = w;
		SCREEN_H = h;
		// The board is 8 × 40 = 320 wide and 9 × 40 = 360 tall; a 480 × 800 view gives an origin
		// of 80, 210, then 200 after the upward shift.
		beginDrawX = (SCREEN_W - 320) >> 1;
		beginDrawY = (SCREEN_H - 360) >> 1;
		beginDrawY -= 10;
		loadImages();
		// Bomb gets the same bitmaps as the board, so checkClear passes it the kind minus one.
		bomb = new Bomb(block, SCREEN_W, SCREEN_H);
		store = new Store(con);
	}

	/**
	 * Renders the drawable scaled to w × h into a new ARGB bitmap and returns it.
	 */
	public Bitmap createImage(Drawable obj, int w, int h) {
		Bitmap bitmap = Bitmap
				.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		obj.setBounds(0, 0, w, h);
		obj.draw(canvas);
		return bitmap;
	}

	public void loadImages() {
		Resources r = getResources();
		bg = BitmapFactory.decodeResource(r, R.drawable.bg);
		bmTop = BitmapFactory.decodeResource(r, R.drawable.top);
		cursor1 = BitmapFactory.decodeResource(r, R.drawable.cursor1);
		cursor2 = BitmapFactory.decodeResource(r, R.drawable.cursor2);
		imgNum01 = BitmapFactory.decodeResource(r, R.drawable.num01);
		imgScore = BitmapFactory.decodeResource(r, R.drawable.imgscore);
		// The label widths become the x offsets where paintPlaying starts each number's digits.
		scoreSpace = imgScore.getWidth();

		imgTopScore = BitmapFactory.decodeResource(r, R.drawable.topscore);
		topSpace = imgTopScore.getWidth();

		animals[0] = BitmapFactory.decodeResource(r, R.drawable.na);
		animals[1] = BitmapFactory.decodeResource(r, R.drawable.nb);
		animals[2] = BitmapFactory.decodeResource(r, R.drawable.nc);
		animals[3] = BitmapFactory.decodeResource(r, R.drawable.nd);
		animals[4] = BitmapFactory.decodeResource(r, R.drawable.ne);
		animals[5] = BitmapFactory.decodeResource(r, R.drawable.nf);
		animals[6] = BitmapFactory.decodeResource(r, R.drawable.ng);
		animals[7] = BitmapFactory.decodeResource(r, R.drawable.nh);
		animals[8] = BitmapFactory.decodeResource(r, R.drawable.ni);
		animals[9] = BitmapFactory.decodeResource(r, R.drawable.nj);

		// animals holds 10 bitmaps, so difficulty must be in 0..4. For example, 4 gives 10 animal
		// kinds.
		blockCount = difficulty + 6;
		block = new Bitmap[blockCount]; // 根据难度加载条目
		for (int i = 0; i < blockCount; i++) {
			block[i] = animals[i];
		}
	}

	public void toState(int state) {
		gameState = state;
	}

	public void logic() {
		bomb.move();
		// The shown score closes half the gap plus one per tick and never overshoots: from 0
		// toward 100 it goes 51, 76, 89, 95, 98, 100.
		if (iDisScore < gameScore) {
			iDisScore += (gameScore - iDisScore) / 2 + 1;
		}
		if (isClear) {
			clearFrame++;
			if (clearFrame >= clearFrameMax) {
				clearFrame = 0;
				isClear = false;
				isDown = doDown();
			}
		}
		if (isDown || isExchange || isReExchange) {
			moveFrame++;
		}
		// Each finished fall step drops tiles one more row; once doDown finds no holes the settled
		// board is checked again, which lets cascades chain.
		if (isDown && moveFrame >= moveFrameMax) {
			moveFrame = 0;
			isDown = doDown();
			if (!isDown) {
				isClear = checkClear();
			}
		}
		// After a swap slides in, the slide codes are cleared and the board is checked; with no
		// match the same two cells are swapped back with the same codes, which now slide each tile
		// home.
		if (isExchange && moveFrame >= moveFrameMax) {
			moveFrame = 0;
			isExchange = false;
			tempMove = new int[BODY_W][BODY_H];
			isClear = checkClear();
			if (!isClear) {
				isReExchange = true;
				doExchange();
			}
		}
		// moveFrame was just reset to 0 when the swap-back began, so this fires only after the
		// swap-back's own 8 frames.
		if (isReExchange && moveFrame >= moveFrameMax) {
			tempMove = new int[BODY_W][BODY_H];
			moveFrame = 0;
			isReExchange = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only the playing state paints; in the pause and stop states nothing is drawn.
		switch (gameState) {
		case ST_PLAYING:
			paintPlaying(canvas);
			break;
		case ST_STOP:
			break;
		}
	}

	private void paintPlaying(Canvas canvas) {
		canvas.drawColor(0xffffffff);
		// 设置剪切矩形
		canvas.clipRect(0, 0, SCREEN_W, SCREEN_H);

		// 画游戏TOP
		canvas.drawBitmap(bmTop, 0, 0, paint);

		// 画游戏底部
		canvas.drawBitmap(bmTop, 0, SCREEN_H - bmTop.getHeight(), paint);

		// 画游戏背景
		canvas.drawBitmap(bg, beginDrawX, beginDrawY, paint);

		// / 一些简单的动画
		for (int i = 0; i < tempMove.length; i++) {
			for (int j = 0; j < tempMove[i].length; j++) {
				// Sliding tiles start one cell away in the code's direction and move moveSpeed
				// pixels per frame toward their own cell; code 2 at row 3 goes from y 80 at frame
				// 0 toward 120 at frame 8.
				switch (tempMove[i][j]) {
				case 1:
					paintBlock(canvas, body[i][j], (i - 1) * caseWidth
							+ moveFrame * moveSpeed, (j - 1) * caseWidth
							+ moveFrame * moveSpeed);
					break;
				case 2:
					paintBlock(canvas, body[i][j], i * caseWidth, (j - 1)
							* caseWidth + moveFrame * moveSpeed);
					break;
				case 3:
					paintBlock(canvas, body[i][j], (i + 1) * caseWidth
							- moveFrame * moveSpeed, (j - 1) * caseWidth
							+ moveFrame * moveSpeed);
					break;
				case 4:
					paintBlock(canvas, body[i][j], (i - 1) * caseWidth
							+ moveFrame * moveSpeed, j * caseWidth);
					break;
				case 6:
					paintBlock(canvas, body[i][j], (i + 1) * caseWidth
							- moveFrame * moveSpeed, j * caseWidth);
					break;
				case 7:
					paintBlock(canvas, body[i][j], (i - 1) * caseWidth
							+ moveFrame * moveSpeed, (j + 1) * caseWidth
							- moveFrame * moveSpeed);
					break;
				case 8:
					paintBlock(canvas, body[i][j], i * caseWidth, (j + 1)
							* caseWidth - moveFrame * moveSpeed);
					break;
				case 9:
					paintBlock(canvas, body[i][j], (i + 1) * caseWidth
							- moveFrame * moveSpeed, (j + 1) * caseWidth
							- moveFrame * moveSpeed);
					break;
				// Codes 0 and 5 draw the tile in place; cells marked in clear are skipped.
				default:
					if (clear[i][j] == 0)
						paintBlock(canvas, body[i][j], i * caseWidth, j
								* caseWidth);
					break;
				}
			}
		}

		// / 显示在屏幕上面的数字
		canvas.drawBitmap(imgTopScore, 20, 0, paint);
		// Digits are 10 × 16 pixels; the shown score adds the animated level score to the totals
		// carried from earlier levels.
		paintNumber(canvas, topScore, topSpace + 20, 10, 10, 16);
		canvas.drawBitmap(imgScore, 180, 0, paint);
		paintNumber(canvas, iDisScore + totalScore, scoreSpace + 180, 10, 10, 16);
		String showLevel = context.getResources().getString(R.string.level_1) + " " + pass + " " + context.getResources().getString(R.string.level_2);
		paint.setTextSize(16);
		paint.setColor(0xffff0000);
		canvas.drawText(showLevel, 130, 40, paint);

		// 画指针
		canvas.drawBitmap((isSelected) ? cursor1 : cursor2, beginDrawX + currentX * caseWidth,
				beginDrawY + currentY * caseWidth, paint);
		// 画爆炸效果
		bomb.paint(canvas, paint);

		// 显示得分奖励
		if (awardScore > 0) {
			// The bonus is shown as a centred toast built from a plus image and one red_ drawable
			// per digit, looked up by name; for 12 these are red_1 and red_2. Resetting awardScore
			// afterwards keeps it from showing again on the next frame.
			LinearLayout ly = new LinearLayout(context);
			ly.setGravity(Gravity.CENTER_HORIZONTAL);
			ly.setOrientation(LinearLayout.HORIZONTAL);
			ImageView add = new ImageView(context);
			add.setImageResource(R.drawable.red_add);
			ly.addView(add);
			char[] awardChar = (awardScore + "").toCharArray();
			for (int i = 0; i < awardChar.length; i++) {
				ImageView num = new ImageView(context);
				int numResId = context.getResources().getIdentifier("red_" + awardChar[i], "drawable",
						context.getPackageName());
				num.setImageResource(numResId);
				ly.addView(num);
			}
			Toast toast = new Toast(context);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(ly);
			toast.show();
			awardScore = 0;
		}
	}

	/**
	 * Drops each column by one row at its lowest hole: the first empty cell from the bottom takes
	 * the tile above it, every tile above shifts down, row 0 gets a new random kind, and all those
	 * cells get slide code 2. For rows 0..2 holding 3, 5, 0, one call gives new, 3, 5. Returns
	 * whether any column had a hole; logic calls it again every 8 frames until none remain.
	 */
	private boolean doDown() {
		boolean isFull = false;
		for (int i = 0; i < body.length; i++) {
			for (int j = body[i].length - 1; j >= 0; j--) {
				// Cells below the hole keep code 0 and are drawn in place.
				tempMove[i][j] = 0;
				if (body[i][j] == 0) {
					isFull = true;
					for (int k = j; k >= 0; k--) {
						tempMove[i][k] = 2;
						// nextInt() % blockCount lies in -(blockCount-1)..blockCount-1, so abs
						// plus one gives 1..blockCount; with 6 kinds, 1..6.
						if (k == 0)
							body[i][k] = Math.abs(random.nextInt()
									% blockCount) + 1;
						else {
							body[i][k] = body[i][k - 1];
						}
					}
					// Only the lowest hole in each column is handled per call.
					break;
				}
			}
		}
		return isFull;
	}

	/**
	 * Swaps the tiles at the cursor and anchor, giving each the slide code of the other's
	 * direction so both animate into place; for a cursor one cell left of the anchor, the cursor
	 * gets 6 and the anchor 4. Codes exist only for neighbours, diagonals included, and the move
	 * methods keep the two cells adjacent.
	 */
	private void doExchange() {
		if (currentX - selectedX == -1) {
			if (currentY - selectedY == -1) {
				tempMove[currentX][currentY] = 9;
				tempMove[selectedX][selectedY] = 1;
			} else if (currentY - selectedY == 0) {
				tempMove[currentX][currentY] = 6;
				tempMove[selectedX][selectedY] = 4;
			} else if (currentY - selectedY == 1) {
				tempMove[currentX][currentY] = 3;
				tempMove[selectedX][selectedY] = 7;
			}
		} else if (currentX - selectedX == 0) {
			if (currentY - selectedY == -1) {
				tempMove[currentX][currentY] = 8;
				tempMove[selectedX][selectedY] = 2;
			} else if (currentY - selectedY == 1) {
				tempMove[currentX][currentY] = 2;
				tempMove[selectedX][selectedY] = 8;
			}
		} else if (currentX - selectedX == 1) {
			if (currentY - selectedY == -1) {
				tempMove[currentX][currentY] = 7;
				tempMove[selectedX][selectedY] = 3;
			} else if (currentY - selectedY == 0) {
				tempMove[currentX][currentY] = 4;
				tempMove[selectedX][selectedY] = 6;
			} else if (currentY - selectedY == 1) {
				tempMove[currentX][currentY] = 1;
				tempMove[selectedX][selectedY] = 9;
			}
		}
		int temp = body[selectedX][selectedY];
		body[selectedX][selectedY] = body[currentX][currentY];
		body[currentX][currentY] = temp;
	}

	/**
	 * Marks every run of three or more equal kinds, since each inner cell of a run marks itself
	 * and both neighbours, then removes the marked cells.
	 */
	private boolean checkClear() {
		for (int i = 0; i < body.length; i++) {
			for (int j = 0; j < body[i].length; j++) {
				// j±1 is the neighbouring row in the same column, so this finds vertical runs; the
				// next test finds horizontal ones.
				if ((j > 0 && j < body[i].length - 1)
						&& (body[i][j] == body[i][j - 1] && body[i][j] == body[i][j + 1])) {
					clear[i][j] = clear[i][j + 1] = clear[i][j - 1] = 1;
				}
				if ((i > 0 && i < body.length - 1)
						&& (body[i][j] == body[i - 1][j] && body[i][j] == body[i + 1][j])) {
					clear[i][j] = clear[i - 1][j] = clear[i + 1][j] = 1;
				}
			}
		}
		boolean clearBlock = false;
		int clearNum = 0;// 消失的数目
		awardScore = 0;
		// Each removed cell scores 10 and starts an explosion at its pixel position with its
		// 0-based kind; the cell becomes empty for doDown to fill.
		for (int i = 0; i < BODY_W; i++) {
			for (int j = 0; j < BODY_H; j++) {
				if (clear[i][j] == 1) {
					clearBlock = true;
					bomb.add(i * caseWidth + beginDrawX,
							j * caseWidth + beginDrawY, body[i][j] - 1);
					body[i][j] = clear[i][j] = 0;
					gameScore += 10;
					clearNum++;
				}
			}
		}
		// Cells beyond three earn awardRate times 1, 2, 3 and so on: clearing 5 gives 2 + 4 = 6
		// bonus, so 56 points in all.
		if (clearNum > 3) { // 计算奖励分
			int scoreNum = 1;
			while (clearNum - 3 >= scoreNum) {
				awardScore += awardRate * scoreNum;
				scoreNum++;
			}
		}
		gameScore += awardScore;
		// A stored effect value of 0 turns sounds on; context must be the GameActivity whose music
		// player is used.
		int isEffect = store.load("effect");
		if (isEffect == 0) {
			if (clearBlock) {
				((GameActivity) context).music.yes();
			} else {
				((GameActivity) context).music.no();
			}
		}
		return clearBlock;
	}

	/**
	 * Draws a 1-based kind at x, y relative to the board origin, clipped to the board so tiles
	 * sliding in above row 0 stay hidden until they enter; kind 0 or out of range draws nothing.
	 */
	private void paintBlock(Canvas canvas, int index, int x, int y) {
		index -= 1;
		if (index < 0 || index >= block.length)
			return;
		canvas.save();
		// 设置剪切矩形
		canvas.clipRect(beginDrawX, beginDrawY,
				beginDrawX + BODY_W * caseWidth, beginDrawY + BODY_H
						* caseWidth);
		canvas.drawBitmap(block[index], beginDrawX + x, beginDrawY + y, paint);
		canvas.restore();
	}

	/**
	 * A first tap on the board selects its cell as both cursor and anchor. A second tap picks a
	 * direction only from the signs of its offset to the anchor, so any cell down and to the right
	 * swaps with the diagonal neighbour, not the tapped cell; tapping the anchor again deselects.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isClear || isDown || isExchange || isReExchange || moveFrame != 0)
				return super.onTouchEvent(event);
			if (event.getX() > beginDrawX
					&& event.getX() < BODY_W * caseWidth + beginDrawX
					&& event.getY() > beginDrawY
					&& event.getY() < BODY_H * caseWidth + beginDrawY) {
				int isEffect = store.load("effect");
				if (isEffect == 0) {
					((GameActivity) context).music.click();
				}
				// While isSelected is true the cursor equals the anchor, because every move either
				// swaps and clears the selection or clears it at an edge, so the move methods
				// start from the anchor.
				if (isSelected) {
					// With 40-pixel cells, a tap 95 pixels right of the board origin falls in
					// column 2.
					int tempX = (int) ((event.getX() - beginDrawX) / caseWidth);
					int tempY = (int) ((event.getY() - beginDrawY) / caseWidth);
					if (tempX > selectedX) {
						if (tempY > selectedY) {
							moveRightDown();
						} else if (tempY == selectedY) {
							moveRight();
						} else if (tempY < selectedY) {
							moveRightUp();
						}
						break;
					} else if (tempX == selectedX) {
						if (tempY > selectedY) {
							moveDown();
						} else if (tempY == selectedY) {
							isSelected = false;
						} else if (tempY < selectedY) {
							moveUp();
						}
						break;
					} else if (tempX < selectedX) {
						if (tempY > selectedY) {
							moveLeftDown();
						} else if (tempY == selectedY) {
							moveLeft();
						} else if (tempY < selectedY) {
							moveLeftUp();
						}
						break;
					}
				} else {
					isSelected = true;
					currentX = (int) ((event.getX() - beginDrawX) / caseWidth);
					currentY = (int) ((event.getY() - beginDrawY) / caseWidth);
					selectedX = currentX;
					selectedY = currentY;
					break;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (isClear || isDown || isExchange || isReExchange || moveFrame != 0) {
			return super.onKeyDown(keyCode, msg);
		}
		// Centre toggles selection and anchors it at the cursor, once the cursor is on the board
		// (it starts at -1, -1). Arrow keys then move the cursor, and swap if a cell is selected.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			if (isDown || isExchange || isReExchange)
				return super.onKeyDown(keyCode, msg);
			isSelected = !isSelected && currentX >= 0 && currentY >= 0;
			selectedX = currentX;
			selectedY = currentY;
		} else {
			if (isExchange || isReExchange) {
				return super.onKeyDown(keyCode, msg);
			}
			// With no selection an arrow only moves the cursor; with one, setExchange swaps at
			// once.
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				moveUp();
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				moveDown();
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				moveLeft();
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				moveRight();
			}
		}
		return super.onKeyDown(keyCode, msg);
	}

	/**
	 * Starts a swap only when a cell is selected; clearing isSelected means the next tap or centre
	 * press begins a new selection.
	 */
	public void setExchange() {
		if (isSelected) {
			isExchange = true;
			isSelected = false;
			doExchange();
		}
	}

	/**
	 * At the right or bottom edge the selection is dropped before the cursor wraps by modulo, so
	 * no swap crosses the board; otherwise the cursor steps diagonally and is swapped with the
	 * anchor.
	 */
	private void moveRightDown() { // 右下
		if (currentX == BODY_W - 1 || currentY == BODY_H - 1)
			isSelected = false;
		currentX = (++currentX) % BODY_W;
		currentY = (++currentY) % BODY_H;
		setExchange();
	}

	private void moveLeftDown() { // 左下
		if (currentX == 0 || currentY == BODY_H - 1)
			isSelected = false;
		currentX = (--currentX + BODY_W) % BODY_W;
		currentY = (++currentY) % BODY_H;
		setExchange();
	}

	private void moveRightUp() { // 右上
		if (currentY == 0 || currentX == BODY_W - 1)
			isSelected = false;
		currentX = (++currentX) % BODY_W;
		currentY = (--currentY + BODY_H) % BODY_H;
		setExchange();
	}

	private void moveLeftUp() { // 左上
		if (currentX == 0 || currentY == 0)
			isSelected = false;
		currentX = (--currentX + BODY_W) % BODY_W;
		currentY = (--currentY + BODY_H) % BODY_H;
		setExchange();
	}

	private void moveUp() {
		if (currentY == 0)
			isSelected = false;
		currentY = (--currentY + BODY_H) % BODY_H;
		setExchange();
	}

	private void moveDown() {
		if (currentY == BODY_H - 1)
			isSelected = false;
		currentY = (++currentY) % BODY_H;
		setExchange();
	}

	private void moveLeft() {
		if (currentX == 0)
			isSelected = false;
		// Adding BODY_W before the modulo keeps the result non-negative: from column 0 the cursor
		// wraps to 7.
		currentX = (--currentX + BODY_W) % BODY_W;
		setExchange();
	}

	private void moveRight() {
		if (currentX == BODY_W - 1)
			isSelected = false;
		currentX = (++currentX) % BODY_W;
		setExchange();
	}

	/**
	 * Draws each decimal digit of the absolute value in its own w-wide slot by clipping to the
	 * slot and shifting imgNum01 so the frame at offset digit × w falls inside; digit 3 in slot 0
	 * at x 200 with w 10 draws the strip at 170, and its 200..210 part shows.
	 */
	private void paintNumber(Canvas canvas, int num, int x, int y, int w, int h) {
		String tmpStr = "" + Math.abs(num);
		for (int i = 0; i < tmpStr.length(); i++) {
			canvas.save();
			canvas.clipRect(i * w + x, y, (i + 1) * w + x, y + h);
			canvas.drawBitmap(
					imgNum01,
					(i - Integer.parseInt(tmpStr.charAt(i) + ""))
							* w + x,
					y, paint);
			canvas.restore();
		}
	}

	/**
	 * Digit strip and score label images, loaded in loadImages.
	 */
	private Bitmap imgNum01;
	private Bitmap imgTopScore;
	private Bitmap imgScore;

	/**
	 * While playing, each tick subtracts delay from curProgress, then ends the level on timeout,
	 * passes it once gameScore reaches goalScore, or else advances logic, repaints, re-posts
	 * itself and updates pb. The timeout and pass branches do not re-post, so the loop stops there
	 * and only the dialog buttons go on. In other states it only repaints and re-posts, so the
	 * timer and animations hold still.
	 */
	@Override
	public void run() {
		if (gameState == ST_PLAYING) {
			int isEffect = store.load("effect");
			curProgress -= delay;
			if (curProgress <= 0) {
				toState(ST_STOP);
				// The level score is folded into totalScore; beating topScore saves it under a key
				// per difficulty.
				totalScore += gameScore;
				String result = context.getResources().getString(R.string.gameover);
				if (totalScore > topScore) {
					store.save("score" + difficulty, totalScore);
					result = result + context.getResources().getString(R.string.text_1) + totalScore + context.getResources().getString(R.string.text_2);
				} else {
					result = result + context.getResources().getString(R.string.text_3) + totalScore
							+ context.getResources().getString(R.string.text_4) + topScore + context.getResources().getString(R.string.text_5);
				}
				new AlertDialog.Builder(context).setTitle(R.string.app_name)
						.setMessage(result)
						.setPositiveButton(R.string.restart,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										// Restart relaunches GameActivity at pass 1 with a zero
										// total, clearing activities above it, and finishes this
										// one.
										Intent intent = new Intent(context,
												GameActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtra("difficulty",
												difficulty);
										intent.putExtra("pass", 1);
										intent.putExtra("totalScore", 0);
										context.startActivity(intent);
										((Activity) context).finish();
									}
								})
						.setNeutralButton(R.string.close,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int whichButton) {
										((Activity) context).finish();
									}
								}).show();
				if (isEffect == 0) {
					((GameActivity) context).music.fail();
				}
			} else if (gameScore >= goalScore) {
				// The level score is added before the dialog, so Next carries the new total into
				// the next GameActivity.
				totalScore += gameScore;
				new AlertDialog.Builder(context)
						.setTitle(R.string.app_name)
						.setMessage(context.getResources().getString(R.string.text_6) + pass + context.getResources().getString(R.string.text_7))
						.setPositiveButton(R.string.next,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										Intent intent = new Intent(context,
												GameActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtra("difficulty",
												difficulty);
										// The prefix increment also updates this view's own pass
										// field.
										intent.putExtra("pass", ++pass);
										intent.putExtra("totalScore",
												totalScore);
										context.startActivity(intent);
										((Activity) context).finish();
									}
								})
						.setNeutralButton(R.string.close,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int whichButton) {
										((Activity) context).finish();
									}
								}).show();
				if (isEffect == 0) {
					((GameActivity) context).music.pass();
				}
			} else {
				logic();
				invalidate();
				postDelayed(this, delay);
				pb.setProgress(curProgress);
			}
		} else {
			invalidate();
			postDelayed(this, delay);
		}
	}
}
