/*
 * Keeps the live bursts as int arrays: add starts one at frame 0, move advances every burst a
 * frame and drops it once it reaches frameMax, and paint draws block[kind] over the burst's cell,
 * grown and faded by its frame.
 */
package com.x25.apps.FarmMatch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The explosion effect played over cleared cells: each burst shows the cleared animal growing and
 * fading out for a few frames.
 */
public class Bomb {
	private final int frameMax = 8;

	private Bitmap[] block;
	/** One entry per live burst: x, y, animal kind, frame. */
	private ArrayList<int[]> bursts = new ArrayList<int[]>();

	/** The screen size (w, h) is not needed: a burst stays on its cell. */
	public Bomb(Bitmap[] block, int w, int h) {
		this.block = block;
	}

	public void add(int x, int y, int kind) {
		bursts.add(new int[] { x, y, kind, 0 });
	}

	public void move() {
		for (Iterator<int[]> it = bursts.iterator(); it.hasNext();) {
			int[] burst = it.next();
			if (++burst[3] >= frameMax) {
				it.remove();
			}
		}
	}

	public void paint(Canvas canvas, Paint paint) {
		int alpha = paint.getAlpha();
		for (int[] burst : bursts) {
			Bitmap bitmap = block[burst[2]];
			// At frame 4, grow is 8, so the bitmap spreads 8 px on each side and alpha is 255 -
			// 4*255/8 = 128.
			int grow = burst[3] * 2;
			paint.setAlpha(255 - burst[3] * 255 / frameMax);
			canvas.drawBitmap(bitmap, null, new Rect(burst[0] - grow, burst[1] - grow,
					burst[0] + bitmap.getWidth() + grow, burst[1] + bitmap.getHeight() + grow), paint);
		}
		// The Paint leaves with the alpha it came in with.
		paint.setAlpha(alpha);
	}
}
