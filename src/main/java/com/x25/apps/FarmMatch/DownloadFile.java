/*
 * Meant to run on a worker thread; the copy goes to the ".part" sibling, which is renamed over
 * file only after both streams are closed.
 */
package com.x25.apps.FarmMatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads url into file. The data goes to a temporary file first, so StorageService.getFile
 * never finds a partial download; a failed or interrupted download leaves nothing behind.
 */
public class DownloadFile implements Runnable {
	private File file;
	private String url;
	private boolean isInternal;

	public DownloadFile(File file, String url, AbstractActivity context, boolean isInternal) {
		this.file = file;
		this.url = url;
		this.isInternal = isInternal;
	}

	@Override
	public void run() {
		File part = new File(file.getPath() + ".part");
		try {
			try (InputStream in = new URL(url).openStream();
					OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					// Checked between chunks; Thread.interrupted also clears the flag, so the
					// caller's thread is not left interrupted.
					if (Thread.interrupted()) {
						throw new InterruptedIOException("Download interrupted: " + url);
					}
					out.write(buffer, 0, n);
				}
			}
			// Internal storage is private to the app; the media player must be able to read it.
			if (isInternal) {
				// Readable by every user, not just the owner.
				part.setReadable(true, false);
			}
			part.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			// Removes whatever part was written.
			part.delete();
		}
	}
}
