/*
 * A foreground worker that marks one key as downloaded in a cache map and writes that map to a
 * private file, ending with SAVED or ERROR. The map comes from the registry when one is
 * registered. Otherwise it is read from the file, so a map the service has not loaded is still
 * updated, without being registered.
 */
package com.elnerex.com;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download, KEY at PATH, in the cache file AUDIO_CACHE_FILENAME that is not the
 * current one: in the map registered under that name, else in the one read from that file, else
 * in a new one, and writes that map to the file.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
	public AudioCacheUpdater()
	{
		super( true );
	}

	@Override
	Intent work( final Job job )
	{
		final String filename = job.request.getStringExtra( "com.elnerex.com.extra.AUDIO_CACHE_FILENAME" );
		final String key = job.request.getStringExtra( "com.elnerex.com.extra.KEY" );
		final String path = job.request.getStringExtra( "com.elnerex.com.extra.PATH" );
		AudioCacheMap map = AudioCacheService.getCacheMap( filename );
		try
		{
			if ( null == map )
			{
				map = new AudioCacheMap( null );
				try ( InputStream in = openFileInput( filename ) )
				{
					map.readFrom( in );
				}
				catch ( final FileNotFoundException exc )
				{
					// a new map, for a file not written yet
				}
			}
			// The extension comes from PATH, the downloaded file, rather than from KEY, so
			// getFilePath for the key then carries that file's extension.
			map.setExtension( key, map.getExtension( path ) );
			map.setDownloaded( key, true );
			map.setStatus( key, CacheItem.CacheItemStatus.DOWNLOADED );
			// The file is rewritten whole, including any entries read from it above.
			try ( OutputStream out = openFileOutput( filename, MODE_PRIVATE ) )
			{
				map.writeTo( out );
			}
		}
		catch ( final IOException exc )
		{
			return result( job, "ERROR" );
		}
		return result( job, "SAVED" );
	}
}
