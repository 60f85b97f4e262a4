/*
 * Saves and loads integer game values in one SharedPreferences file named by MYPREFS, opening it
 * again on each call.
 */
package com.x25.apps.FarmMatch;

import android.content.Context;
import android.content.SharedPreferences;

public class Store {
	public static final String MYPREFS = "X25";

	private Context context;

	public Store(Context context) {
		this.context = context;

	}

	protected void save(String key, int val) {
		SharedPreferences gamePreferences = context.getSharedPreferences(
				MYPREFS, Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor editor = gamePreferences.edit();
		editor.putInt(key, val);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	public int load(String key) {
		SharedPreferences gamePreferences = context.getSharedPreferences(
				MYPREFS, Context.MODE_WORLD_READABLE);
		// A key that was never saved loads as 0.
		return gamePreferences.getInt(key, 0);
	}
}
