/*
 * A foreground worker that serializes the map registered under a filename into the private file of
 * that name. It ends with SAVED, or with ERROR when no map is registered or the write fails.
 */
package com.elnerex.com;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
	public AudioCacheSaver()
	{
		// Foreground, so the worker's notification is posted before the write starts.
		super( true );
	}

	@Override
	Intent work( final Job job )
	{
		final String filename = job.request.getStringExtra( "com.elnerex.com.extra.FILENAME" );
		final AudioCacheMap map = AudioCacheService.getCacheMap( filename );
		if ( null == map )
		{
			return result( job, "ERROR" );
		}

		try ( OutputStream out = openFileOutput( filename, MODE_PRIVATE ) )
		{
			map.writeTo( out );
		}
		catch ( final IOException exc )
		{
			return result( job, "ERROR" );
		}
		return result( job, "SAVED" );
	}
}
