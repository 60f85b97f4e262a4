/*
 * Maps a URL to a local cache file and returns it only when it already exists. Otherwise it starts
 * a background download and returns null, so the caller must ask again later. The single shared
 * instance keeps the latest download thread for isThreadRunning and terminateThread.
 */
package com.x25.apps.FarmMatch;

import android.os.Environment;

import java.io.File;

public class StorageService {
	private static StorageService instance= new StorageService();
	
	private Thread thread;
	
	public static StorageService getInstance() {
		return instance;
	}
	
	public File getFile(String surl, AbstractActivity context) {
		String fileName = surl.substring(surl.lastIndexOf("/")+ 1);
		String state = Environment.getExternalStorageState();
		boolean isInternal = false;
		System.out.println("Device state: " + state);
		
		try {
			File fp = null;
			// With external storage mounted, a fixed cache folder under it is used; otherwise the
			// app's internal files, with isInternal passed on to the download.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				File sdDir = Environment.getExternalStorageDirectory();
				File dir = new File(sdDir,"/Android/data/com.zapak.zapper/cache/");
				dir.mkdirs();
				fp = new File(sdDir,"/Android/data/com.zapak.zapper/cache/".concat(fileName));
			} else {
				isInternal = true;
				fp = context.getFileStreamPath(fileName);
			}
			System.out.println("FilePath: " + fp.getPath() + " URL: " + surl);
			if(fp.exists()) {
				return fp;
			}
			DownloadFile runnable = new DownloadFile(fp, surl,context, isInternal);
			// Each download replaces this field, so only the latest one can be checked or
			// interrupted.
			thread = new Thread(runnable);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return null;
	}
	
	public boolean isThreadRunning() {
		// Only RUNNABLE counts; a thread in BLOCKED, WAITING or TIMED_WAITING state reports false.
		return thread != null && thread.getState() == Thread.State.RUNNABLE;
	}
	
	public void terminateThread() {
		if (thread != null && thread.getState() == Thread.State.RUNNABLE) {
			thread.interrupt();
		}
	}
}
