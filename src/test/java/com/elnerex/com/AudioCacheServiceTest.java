/*
 * Drives AudioCacheService end to end through the host, each test working on one audio URI. Tests
 * download it and then delete, bind or set items, checking files, the map's state and the
 * AudioCache broadcasts. Every start settles first, so the assertions see the state after all
 * work, broadcasts and AsyncTasks have finished.
 */
package com.elnerex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith( RobolectricTestRunner.class )
public class AudioCacheServiceTest
{
	private AudioCacheHost host;

	private String a;

	@Before
	public void setUp() throws Exception
	{
		host = new AudioCacheHost();
		a = AudioServer.uri( "/a.mp3" );
	}

	@Test
	public void deleteRemovesADownloadedFile() throws Exception
	{
		// start settles, so the download has ended before its path is read and DELETE is sent.
		host.start( "DOWNLOAD", "FROM_URI=" + a );
		final String path = host.service.getFilePath( a );
		host.start( "DELETE", "FROM_URI=" + a );
		assertFalse( new File( path ).exists() );
		assertEquals( CacheItem.CacheItemStatus.READY, host.service.getItem( a ).status );
		final Intent deleted = host.received( "DELETED" ).get( 0 );
		assertEquals( a, deleted.getStringExtra( "com.elnerex.com.extra.FROM_URI" ) );
		assertEquals( path, deleted.getStringExtra( "com.elnerex.com.extra.TO_PATH" ) );

		// A delete that ends after the service is destroyed is still reported.
		host.start( "DOWNLOAD", "FROM_URI=" + a );
		assertTrue( host.bind().deleteCache( a ) );
		// destroy settles, so any AsyncTask still running after onDestroy finishes before the
		// checks.
		host.destroy();
		assertFalse( new File( path ).exists() );
		assertEquals( 2, host.received( "DELETED" ).size() );
	}

	@Test
	public void aFileThatCannotBeDeletedIsAnError() throws Exception
	{
		host.start( "DOWNLOAD", "FROM_URI=" + a );
		final File file = new File( host.service.getFilePath( a ) );
		// A folder that is not empty stands at the path, and File.delete fails on it.
		assertTrue( file.delete() && new File( file, "inside" ).mkdirs() );
		host.start( "DELETE", "FROM_URI=" + a );
		final Intent error = host.received( "ERROR" ).get( 0 );
		assertEquals( "Unable to delete file " + file.getPath(), error.getStringExtra( "com.elnerex.com.extra.ERROR_MESSAGE" ) );
		// A failed delete leaves the key cached.
		assertTrue( host.service.isCached( a ) );
	}

	@Test
	public void deleteOfAUriThatIsNotCachedChangesNothing() throws Exception
	{
		host.start( "DELETE", "FROM_URI=" + a );
		// No broadcast at all, not even a STATUS_CHANGE.
		assertTrue( host.broadcasts.isEmpty() );
		assertFalse( host.service.isTracked( a ) );
	}

	@Test
	public void aBoundClientAsksTheServicesMap() throws Exception
	{
		final AudioCacheService client = host.bind();
		// The binder hands back the very instance that the host created.
		assertEquals( host.service, client );
		host.start( "DOWNLOAD", "FROM_URI=" + a );
		assertTrue( client.isTracked( a ) && client.isCached( a ) );
		assertEquals( CacheItem.CacheItemStatus.DOWNLOADED, client.getItem( a ).status );
		assertEquals( host.received( "DOWNLOADED" ).get( 0 ).getStringExtra( "com.elnerex.com.extra.TO_PATH" ), client.getFilePath( a ) );
		// A URI never requested is neither tracked nor cached.
		assertFalse( client.isTracked( "http://other/a.mp3" ) || client.isCached( "http://other/a.mp3" ) );
	}

	@Test
	public void setItemSetsAStatusOnlyWithFileAndStatus() throws Exception
	{
		host.start( "SET_ITEM", "FILE=" + a, "STATUS=ERROR" );
		assertEquals( CacheItem.CacheItemStatus.ERROR, host.service.getItem( a ).status );
		assertEquals( Arrays.asList( "ERROR" ), host.statuses( a ) );

		// Requests missing FILE or STATUS are ignored: the status stays ERROR, and the only
		// broadcast is the first request's STATUS_CHANGE.
		host.start( "SET_ITEM", "FILE=" + a );
		host.start( "SET_ITEM", "STATUS=READY" );
		assertEquals( CacheItem.CacheItemStatus.ERROR, host.service.getItem( a ).status );
		assertEquals( 1, host.broadcasts.size() );
	}
}
