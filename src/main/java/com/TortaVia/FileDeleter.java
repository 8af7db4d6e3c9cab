package com.TortaVia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a worker thread and reports on the main thread whether they are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onDeleted(boolean deleted);
	}

	private final Callback callback;

	public FileDeleter(Callback callback) {
		this.callback = callback;
	}

	/**
	 * True when every given file is gone afterwards: deleted here, or already missing.
	 */
	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			if ((path == null) || (path.length() == 0)) {
				deleted = false;
				continue;
			}
			File file = new File(path);
			if ((!file.delete()) && file.exists())
				deleted = false;
		}
		return Boolean.valueOf(deleted);
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null)
			callback.onDeleted((deleted != null) && deleted.booleanValue());
	}

}
