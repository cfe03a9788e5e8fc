/*
 * An AsyncTask that deletes only the first path passed to execute, off the main thread. It passes
 * the result of File.delete to the callback on the main thread.
 */
package com.elnerex.com;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path off the main thread, then reports on it.
 */
public class FileDeleteTask extends AsyncTask< String, Void, Boolean >
{
	public interface FileDeleteCallback
	{
		void onComplete( boolean bSuccess );
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask( final FileDeleteCallback callback )
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground( final String... paths )
	{
		// File.delete returns false rather than throwing when the path is missing or is a folder
		// that has contents.
		return new File( paths[ 0 ] ).delete();
	}

	@Override
	protected void onPostExecute( final Boolean bSuccess )
	{
		callback.onComplete( bSuccess );
	}
}
