/*
 * Plays game audio from raw resources: one background track and short effect sounds. The
 * background player is created once and reused across pause and resume until destroyBg releases
 * it. Each effect field holds only the latest player of that sound.
 */
package com.x25.apps.FarmMatch;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Keeps one looping background player. Each effect call creates a new MediaPlayer, released when
 * it has played.
 */
public class Sound implements MediaPlayer.OnCompletionListener {
	private Context context;
	private MediaPlayer mp_bg, mp_click, mp_yes, mp_no, mp_pass, mp_fail;
	public int isMusic;

	public Sound(Context context) {
		this.context = context;
		initMp();
	}


	public void initMp(){
		// MediaPlayer.create returns null if the resource cannot be prepared, and playBg's catch
		// then absorbs the resulting exception.
		mp_bg = MediaPlayer.create(context, R.raw.music);
	}
	
	public void playBg() {
		try {
			mp_bg.setLooping(true);
			mp_bg.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void switchBg() {
		// Pausing keeps the playback position, so the next call resumes from there with looping
		// still on.
		if(mp_bg.isPlaying()) {
			mp_bg.pause();
			Log.v("pause","pause");
		} else {
			Log.v("playBg","playBg");
			playBg();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Shared by every effect player; it releases the player passed in, not a field, so a newer
		// overlapping sound is unaffected.
		mp.release();
	}

	public void destroyBg() {
		// After release, mp_bg is unusable until initMp creates a new player.
		mp_bg.release();
	}

	public void click() {
		try {
			// Rapid clicks overlap, because each call builds its own player; the field is
			// overwritten, but the older player is still released when it completes.
			mp_click = MediaPlayer.create(context, R.raw.click);
			mp_click.setOnCompletionListener(this);
			mp_click.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void yes() {
		try {
			mp_yes = MediaPlayer.create(context, R.raw.yes);
			mp_yes.setOnCompletionListener(this);
			mp_yes.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void no() {
		try {
			mp_no = MediaPlayer.create(context, R.raw.no);
			mp_no.setOnCompletionListener(this);
			mp_no.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void pass() {
		try {
			mp_pass = MediaPlayer.create(context, R.raw.pass);
			mp_pass.setOnCompletionListener(this);
			mp_pass.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void fail() {
		try {
			mp_fail = MediaPlayer.create(context, R.raw.fail);
			mp_fail.setOnCompletionListener(this);
			mp_fail.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
