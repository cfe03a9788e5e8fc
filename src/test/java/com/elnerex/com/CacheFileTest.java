/*
 * Tests how AudioCacheService saves, loads, switches, merges and deletes its cache files, using
 * AudioCacheHost and URIs served by AudioServer. Each test drives the service with start commands
 * or bound-client calls. It then checks either the broadcasts the host recorded or the files
 * written under the application's file directory. After asynchronous requests such as switchCache
 * or saveCache, host.settle() is called before asserting.
 */
package com.elnerex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith( RobolectricTestRunner.class )
public class CacheFileTest
{
	private AudioCacheHost host;

	private AudioCacheService client;

	private String a;

	private String b;

	/**
	 * Each test gets a fresh host and bound client. a and b point at the shared AudioServer, so
	 * their port is the same in every test.
	 */
	@Before
	public void setUp() throws Exception
	{
		host = new AudioCacheHost();
		client = host.bind();
		a = AudioServer.uri( "/a.mp3" );
		b = AudioServer.uri( "/b.mp3" );
	}

	/**
	 * Parses a saved file into a new, unregistered map, so assertions check what reached disk
	 * rather than the service's memory.
	 */
	private AudioCacheMap readFile( final String filename ) throws Exception
	{
		final AudioCacheMap map = new AudioCacheMap( null );
		try ( InputStream in = new FileInputStream( host.application.getFileStreamPath( filename ) ) )
		{
			map.readFrom( in );
		}
		return map;
	}

	/**
	 * Returns the FILENAME extra of the most recent broadcast of that action. If none was
	 * received, get(-1) throws and the test fails.
	 */
	private String lastFilename( final String action )
	{
		return host.received( action ).get( host.received( action ).size() - 1 ).getStringExtra( "com.elnerex.com.extra.FILENAME" );
	}

	@Test
	public void saveCacheWritesTheNamedOrCurrentFileOnlyIfChangedWhenAsked() throws Exception
	{
		host.start( "DOWNLOAD", "FROM_URI=" + a );
		host.start( "DOWNLOAD", "FROM_URI=" + b );
		host.start( "SAVE_CACHE", "FILENAME=a" );
		assertEquals( "a", lastFilename( "SAVED" ) );
		assertTrue( readFile( "a" ).isCached( a ) && readFile( "a" ).isCached( b ) );

		// Nothing changed since the first save, so ONLY_IF_CHANGED adds no second SAVED broadcast.
		host.start( "SAVE_CACHE", "FILENAME=a", "ONLY_IF_CHANGED=true" );
		assertEquals( 1, host.received( "SAVED" ).size() );

		// Once "c" is current, SAVE_CACHE without FILENAME writes "c".
		client.switchCache( "c", false );
		host.settle();
		host.start( "SAVE_CACHE" );
		assertEquals( "c", lastFilename( "SAVED" ) );
	}

	@Test
	public void switchingToASavedFileLoadsItAndKeepsNewerEntries() throws Exception
	{
		client.switchCache( "a", false );
		host.settle();
		host.start( "DOWNLOAD", "FROM_URI=" + a );
		host.start( "DOWNLOAD", "FROM_URI=" + b );
		final String pathA = client.getFilePath( a );

		// A new process: nothing is registered under "a".
		AudioCacheService.registerCacheMap( "a", null );
		// registerCacheMap("a", null) left nothing in memory under "a", so this switch must read
		// file "a" from disk.
		client.switchCache( "a", false );
		// This status is set after the switch is asked for but before it settles. It must survive
		// the load, because the file holds only a and b. a must also keep the path it had before
		// the reload.
		client.setStatus( "http://other/c.mp3", CacheItem.CacheItemStatus.QUEUED );
		host.settle();
		assertEquals( "a", lastFilename( "LOADED" ) );
		assertTrue( client.isCached( a ) && client.isCached( b ) );
		assertEquals( pathA, client.getFilePath( a ) );
		assertEquals( CacheItem.CacheItemStatus.QUEUED, client.getItem( "http://other/c.mp3" ).status );
	}

	@Test
	public void loadingAMissingOrUnreadableFileIsAnError() throws Exception
	{
		// A missing file and a file of non-cache bytes each yield exactly one ERROR broadcast.
		host.start( "LOAD_CACHE", "FILENAME=missing" );
		assertEquals( 1, host.received( "ERROR" ).size() );
		try ( OutputStream out = host.application.openFileOutput( "broken", 0 ) )
		{
			out.write( "not a cache".getBytes() );
		}
		host.start( "LOAD_CACHE", "FILENAME=broken" );
		assertEquals( 2, host.received( "ERROR" ).size() );
	}

	@Test
	public void aLoadAskedWhileASaveRunsStartsAfterSaved() throws Exception
	{
		client.switchCache( "a", false );
		host.settle();
		// The save and the load are asked for before settling. Only one service start is seen at
		// first, and after settling SAVED comes before LOADED in broadcast order.
		client.saveCache( "a" );
		client.loadCache( "a" );
		assertEquals( 1, shadowOf( host.application ).getAllStartedServices().size() );
		host.settle();
		assertTrue( host.broadcasts.indexOf( host.received( "SAVED" ).get( 0 ) ) < host.broadcasts.indexOf( host.received( "LOADED" ).get( 0 ) ) );
	}

	@Test
	public void mergeAndDeleteTakesAnOlderFileIntoTheCurrentMap() throws Exception
	{
		// Writes an older map straight to file "b", recording only b as downloaded.
		final AudioCacheMap older = new AudioCacheMap( null );
		older.setDownloaded( b, true );
		try ( OutputStream out = host.application.openFileOutput( "b", 0 ) )
		{
			older.writeTo( out );
		}
		client.setStatus( a, CacheItem.CacheItemStatus.QUEUED );
		// The merge must keep a, which is tracked only in memory, and add b from the file. It then
		// deletes file "b", and isNotFound reports it.
		host.deliver( new Intent( host.application, AudioCacheLoader.class )
			.putExtra( "com.elnerex.com.extra.FILENAME", "b" )
			.putExtra( "com.elnerex.com.extra.MERGE_AND_DELETE", true ) );
		assertEquals( "b", lastFilename( "LOADED" ) );
		assertTrue( client.isTracked( a ) && client.isCached( b ) );
		assertFalse( host.application.getFileStreamPath( "b" ).exists() );
		assertTrue( AudioCacheService.isNotFound( host.application, "b" ) );
	}

	@Test
	public void destroyingTheServiceSavesItsCurrentFile() throws Exception
	{
		client.switchCache( "a", false );
		host.settle();
		host.start( "DOWNLOAD", "FROM_URI=" + a );
		host.start( "SET_ITEM", "FILE=" + b, "STATUS=ERROR" );
		// Destroying the service writes current file "a": a as downloaded, plus the ERROR status
		// set for b through SET_ITEM.
		host.destroy();
		assertTrue( readFile( "a" ).isCached( a ) );
		assertEquals( CacheItem.CacheItemStatus.ERROR, readFile( "a" ).getItem( b ).status );
	}

	@Test
	public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnFile() throws Exception
	{
		client.switchCache( "a", false );
		host.settle();
		final PendingIntent play = PendingIntent.getBroadcast( host.application, 0, new Intent( "play" ), PendingIntent.FLAG_IMMUTABLE );
		client.startDownload( a, false, true, play );
		// The switch to "b" is asked for before the download of a has settled. The finished
		// download must still land in file "a" with the full body length, and the DOWNLOADED path
		// must match the path recorded there. The autoplay intent must fire, and nothing may stay
		// pending or notified.
		client.switchCache( "b", false );
		host.settle();

		AudioCacheService.registerCacheMap( "a", null );
		client.loadCache( "a" );
		host.settle();
		final AudioCacheMap fileA = AudioCacheService.getCacheMap( "a" );
		assertNotNull( fileA );
		assertTrue( fileA.isCached( a ) );
		assertEquals( AudioServer.body( "/a.mp3" ).length, new java.io.File( fileA.getFilePath( a ) ).length() );
		assertEquals( fileA.getFilePath( a ), host.received( "DOWNLOADED" ).get( 0 ).getStringExtra( "com.elnerex.com.extra.TO_PATH" ) );
		assertEquals( "play", shadowOf( host.application ).getBroadcastIntents().get( 0 ).getAction() );
		assertFalse( client.isPending( a ) );
		assertEquals( 0, host.activeNotifications() );
	}
}
