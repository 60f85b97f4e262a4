package com.x25.apps.FarmMatch;

import android.app.Activity;

/** The activity that StorageService downloads for. */
public abstract class AbstractActivity extends Activity {
}
