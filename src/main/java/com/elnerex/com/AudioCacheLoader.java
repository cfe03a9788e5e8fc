/*
 * A worker service that reads a serialized cache map from a private file on its Job thread. It
 * ends with LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.elnerex.com;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
	public AudioCacheLoader()
	{
		// Not foreground, so onStartCommand posts no notification for a load.
		super( false );
	}

	@Override
	Intent work( final Job job )
	{
		final String filename = job.request.getStringExtra( "com.elnerex.com.extra.FILENAME" );
		// The map is registered only after the whole read succeeds, so a failed or partial read is
		// never registered.
		final AudioCacheMap map = new AudioCacheMap( null );
		try ( InputStream in = openFileInput( filename ) )
		{
			map.readFrom( in );
		}
		catch ( final FileNotFoundException exc )
		{
			return result( job, "FILE_NOT_FOUND" );
		}
		catch ( final IOException exc )
		{
			return result( job, "ERROR" );
		}
		AudioCacheService.registerCacheMap( filename, map );
		return result( job, "LOADED" );
	}
}
