/*
 * Tests AudioCacheMap on its own: the file name and extension for each key, and how mergeFrom
 * replaces entries, deletes files and reports statuses. A host is created for its Robolectric
 * setup and for settle, which waits for the FileDeleteTask threads.
 */
package com.elnerex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class AudioCacheMapTest
{
	private AudioCacheHost host;

	@Before
	public void setUp()
	{
		host = new AudioCacheHost();
	}

	@Test
	public void eachUriHasAFileOfItsOwnWithItsExtension()
	{
		final AudioCacheMap map = new AudioCacheMap( null );
		// The query is ignored, and a last segment without a dot gives no extension.
		assertEquals( "mp3", map.getExtension( "http://host/x/song.mp3?token=1" ) );
		assertEquals( "", map.getExtension( "http://host/stream" ) );
		map.setExtension( "http://one/song.mp3", "mp3" );
		map.setExtension( "http://two/song.mp3", "mp3" );
		assertTrue( map.getFilePath( "http://one/song.mp3" ).startsWith( map.getCacheFolder() + "/" ) );
		assertTrue( map.getFilePath( "http://one/song.mp3" ).endsWith( ".mp3" ) );
		// Both URIs end in the same file name, yet the UUIDs of the whole keys differ.
		assertNotEquals( map.getFilePath( "http://one/song.mp3" ), map.getFilePath( "http://two/song.mp3" ) );
	}

	@Test
	public void mergeTakesTheOtherEntriesAndDeletesReplacedFiles() throws Exception
	{
		final List< String > deleted = new ArrayList< String >();
		final List< String > reported = new ArrayList< String >();
		final AudioCacheMap map = new AudioCacheMap( ( fromUri, toPath, bDeleted ) -> deleted.add( fromUri + " " + bDeleted ) );
		map.statusListener = ( filename, status ) -> reported.add( filename + " " + status );
		for ( final String key : new String[] { "k/a.mp3", "k/b.mp3", "k/c.mp3" } )
		{
			map.setExtension( key, "mp3" );
			map.setDownloaded( key, true );
			// The folder must exist first, because createNewFile makes no parent folders.
			new File( map.getCacheFolder() ).mkdirs();
			new File( map.getFilePath( key ) ).createNewFile();
		}
		final String oldPathA = map.getFilePath( "k/a.mp3" );
		// Only the merge's reports are counted from here on.
		reported.clear();

		// In newer, a.mp3 moves to ogg and b.mp3 keeps mp3, neither marked downloaded, and c.mp3
		// is absent, so c keeps its item.
		final AudioCacheMap newer = new AudioCacheMap( null );
		newer.setExtension( "k/a.mp3", "ogg" );
		newer.setStatus( "k/a.mp3", CacheItem.CacheItemStatus.QUEUED );
		newer.setExtension( "k/b.mp3", "mp3" );
		newer.setStatus( "k/b.mp3", CacheItem.CacheItemStatus.QUEUED );
		map.mergeFrom( newer );
		// Waits for the delete thread and the main-thread callback that fills deleted.
		host.settle();

		assertEquals( CacheItem.CacheItemStatus.QUEUED, map.getItem( "k/a.mp3" ).status );
		// The winning item is not marked downloaded, so the key reads as not cached even though it
		// still has an entry.
		assertFalse( map.isCached( "k/a.mp3" ) );
		assertTrue( map.isCached( "k/c.mp3" ) );
		assertFalse( new File( oldPathA ).exists() );
		assertTrue( new File( map.getFilePath( "k/b.mp3" ) ).exists() );
		// Only a.mp3's file is deleted: b.mp3's path is unchanged and c.mp3 was not replaced.
		assertEquals( List.of( "k/a.mp3 true" ), deleted );
		// One report for each of newer's two entries.
		assertEquals( 2, reported.size() );
	}
}
