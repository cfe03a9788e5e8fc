/*
 * Keeps one CacheItem per key in a concurrent map and maps each key to a file under the AudioCache
 * folder of external storage. An item is created on the first setter call for its key. Setters
 * change the shared item in place, and setStatus and mergeFrom pass each change to statusListener
 * when one is set. writeTo and readFrom persist the whole map with Java object streams. mergeFrom
 * takes entries from another map and hands files it leaves orphaned to FileDeleteTask, reporting
 * back through deleteCallback.
 */
package com.elnerex.com;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's index: what is recorded of each key, a download URI. Worker threads read it while
 * the service changes it.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleted( String fromUri, String toPath, boolean bDeleted );
	}

	/**
	 * One instance shared by every holder, so a setter called on it changes what all of them read.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap( null );

	/**
	 * Told of each file that mergeFrom deletes, on the main thread through FileDeleteTask's
	 * onPostExecute; it may be null.
	 */
	DeleteCallback deleteCallback;

	/**
	 * Called by setStatus and mergeFrom on the calling thread; null means no report is made.
	 */
	CacheStatusObserver.CacheStatusListener statusListener;

	/**
	 * Concurrent so that worker threads can read while the service writes; the CacheItem values
	 * are changed in place through their volatile fields.
	 */
	private final ConcurrentHashMap< String, CacheItem > items = new ConcurrentHashMap< String, CacheItem >();

	public AudioCacheMap( final DeleteCallback deleteCallback )
	{
		this.deleteCallback = deleteCallback;
	}

	public boolean contains( final String key )
	{
		// The null check is needed because ConcurrentHashMap throws on a null key.
		return ( null != key ) && items.containsKey( key );
	}

	public CacheItem getItem( final String key )
	{
		final CacheItem item = ( null != key ) ? items.get( key ) : null;
		// A missing or null key yields a fresh empty item, never null, so callers read READY, not
		// downloaded and no extension; changes to that item never enter the map.
		return ( null != item ) ? item : CacheItem.empty();
	}

	public boolean isCached( final String key )
	{
		return getItem( key ).bDownloaded;
	}

	public String getCacheFolder()
	{
		// The folder is not created here; callers must create it before writing, as the map test
		// does with mkdirs.
		return new File( Environment.getExternalStorageDirectory(), "AudioCache" ).getAbsolutePath();
	}

	public String getFilePath( final String key )
	{
		// The path follows the stored extension, so it changes when setExtension does; an
		// untracked key gets a path without an extension.
		return getFilePath( key, getItem( key ).extension );
	}

	/**
	 * The file name is derived from the whole key, so two URIs that end in the same name keep two
	 * files.
	 */
	private String getFilePath( final String key, final String extension )
	{
		// nameUUIDFromBytes gives a name-based UUID, so the same key always yields the same name,
		// in every run.
		final String name = UUID.nameUUIDFromBytes( key.getBytes( StandardCharsets.UTF_8 ) ).toString();
		return new File( getCacheFolder(), extension.isEmpty() ? name : name + "." + extension ).getAbsolutePath();
	}

	/**
	 * The extension of the URI's last path segment, or "" when it has none.
	 */
	public String getExtension( final String uri )
	{
		final String segment = Uri.parse( uri ).getLastPathSegment();
		final int dotIndex = ( null != segment ) ? segment.lastIndexOf( '.' ) : -1;
		// A segment with no dot, or a null segment, gives the empty string; a.b.mp3 gives mp3
		// because the last dot counts.
		return ( 0 <= dotIndex ) ? segment.substring( dotIndex + 1 ) : "";
	}

	public void setExtension( final String key, final String extension )
	{
		// Creates the item if it is absent, so setting an extension starts tracking the key.
		item( key ).extension = extension;
	}

	public void setStatus( final String key, final CacheItem.CacheItemStatus status )
	{
		item( key ).status = status;
		// The item is updated before the listener runs, so a listener that reads the map sees the
		// new status.
		reportStatus( key, status );
	}

	public void setDownloaded( final String key, final boolean bDownloaded )
	{
		item( key ).bDownloaded = bDownloaded;
	}

	public void setProgress( final String key, final int progress )
	{
		item( key ).progress = progress;
	}

	/**
	 * Takes in the other map's entries, which win on a shared key. Each is reported as a status
	 * change, so the merged map counts as changed. A replaced entry's downloaded file that the
	 * winning entry does not name is deleted.
	 */
	public void mergeFrom( final AudioCacheMap other )
	{
		for ( final Map.Entry< String, CacheItem > entry : other.items.entrySet() )
		{
			final String key = entry.getKey();
			final CacheItem item = entry.getValue();
			// The other map's CacheItem object itself is stored, so afterwards both maps share it
			// and a setter on either changes both.
			final CacheItem replaced = items.put( key, item );
			// Only a replaced item that is marked downloaded can own a file; a key new to this map
			// replaces nothing.
			if ( ( null != replaced ) && replaced.bDownloaded )
			{
				final String replacedPath = getFilePath( key, replaced.extension );
				// Skipped when both paths match. In the map test, k/b.mp3 keeps mp3 and keeps its
				// file, while k/a.mp3 moves from mp3 to ogg and loses its old file.
				if ( !replacedPath.equals( getFilePath( key, item.extension ) ) && new File( replacedPath ).exists() )
				{
					// Deletion runs in the background; the callback gets the key and the path on
					// the main thread, after mergeFrom has returned.
					new FileDeleteTask( new FileDeleteTask.FileDeleteCallback()
					{
						@Override
						public void onComplete( final boolean bSuccess )
						{
							if ( null != deleteCallback )
							{
								deleteCallback.onDeleted( key, replacedPath, bSuccess );
							}
						}
					}
					).execute( replacedPath );
				}
			}
			// Reported for every entry taken in, replaced or not, with the winning item's status.
			reportStatus( key, item.status );
		}
	}

	public void writeTo( final OutputStream stream ) throws IOException
	{
		// Each call writes a stream header of its own, which the new ObjectInputStream in readFrom
		// expects; the underlying stream is not closed here.
		final ObjectOutputStream out = new ObjectOutputStream( stream );
		out.writeObject( items );
		out.flush();
	}

	@SuppressWarnings( "unchecked" )
	public void readFrom( final InputStream stream ) throws IOException
	{
		try
		{
			// The entries read are added over the existing ones, and keys absent from the stream
			// stay.
			items.putAll( ( Map< String, CacheItem > ) new ObjectInputStream( stream ).readObject() );
		}
		catch ( final ClassNotFoundException | ClassCastException exc )
		{
			// Class and cast failures become IOException, so callers handle a single failure type.
			throw new IOException( exc );
		}
	}

	private CacheItem item( final String key )
	{
		// computeIfAbsent makes creation atomic, so two threads setting the same new key share one
		// item.
		return items.computeIfAbsent( key, k -> new CacheItem() );
	}

	private void reportStatus( final String key, final CacheItem.CacheItemStatus status )
	{
		if ( null != statusListener )
		{
			statusListener.onStatusChanged( key, status );
		}
	}
}
