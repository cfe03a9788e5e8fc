/*
 * Tests downloads end to end. AudioCacheService queues each URI, FileDownloader fetches it from
 * AudioServer, and the host records statuses, broadcasts, notifications and the names of started
 * services for the assertions. The tests cover file contents and progress, autoplay, skipping
 * cached files, HTTP and content-type failures, cancelling by stopping the downloader, missing
 * storage, and a bound listener. Since AudioServer answers 406 to any request without an audio
 * Accept header, every successful download here also shows that the downloader sends one.
 */
package com.elnerex.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class DownloadTest
{
	private AudioCacheHost host;

	private String a;

	private String b;

	@Before
	public void setUp() throws Exception
	{
		host = new AudioCacheHost();
		a = AudioServer.uri( "/a.mp3" );
		b = AudioServer.uri( "/b.mp3" );
	}

	@Test
	public void downloadsEachUriThenLeavesTheForegroundAndSaves() throws Exception
	{
		// Makes "main" the current cache, so each finished download saves to a file named "main".
		host.bind().switchCache( "main", false );
		host.settle();
		for ( final String uri : new String[] { a, b } )
		{
			host.start( "DOWNLOAD", "FROM_URI=" + uri );
			final String path = host.service.getFilePath( uri );
			// Takes the last path segment, e.g. "/a.mp3", which is the path AudioServer built the
			// body from.
			final byte[] body = AudioServer.body( uri.substring( uri.lastIndexOf( '/' ) ) );
			assertEquals( Arrays.asList( "QUEUED", "DOWNLOADING", "DOWNLOADED" ), host.statuses( uri ) );
			assertArrayEquals( body, Files.readAllBytes( new File( path ).toPath() ) );
			for ( final String action : new String[] { "DOWNLOADING", "DOWNLOADED" } )
			{
				final Intent broadcast = host.received( action ).get( host.received( action ).size() - 1 );
				assertEquals( uri, broadcast.getStringExtra( "com.elnerex.com.extra.FROM_URI" ) );
				assertEquals( path, broadcast.getStringExtra( "com.elnerex.com.extra.TO_PATH" ) );
			}
			// Looks for a notification naming the file whose progress equals its maximum and the
			// body length, e.g. 18000 of 18000 for /a.mp3.
			assertTrue( host.notifications.stream().anyMatch( n -> new File( path ).getName().equals( String.valueOf( n.extras.getCharSequence( Notification.EXTRA_TEXT ) ) )
				&& ( body.length == n.extras.getInt( Notification.EXTRA_PROGRESS ) ) && ( body.length == n.extras.getInt( Notification.EXTRA_PROGRESS_MAX ) ) ) );
		}
		// After both downloads the service has left the foreground and cleared its notification.
		// There is one SAVED per download, and file "main" exists.
		assertTrue( shadowOf( host.service ).isForegroundStopped() );
		assertEquals( 0, host.activeNotifications() );
		assertEquals( 2, host.received( "SAVED" ).size() );
		assertTrue( host.application.getFileStreamPath( "main" ).exists() );
	}

	@Test
	public void autoplaySendsThePendingIntentOnceDownloaded() throws Exception
	{
		final PendingIntent play = PendingIntent.getBroadcast( host.application, 0, new Intent( "play" ), PendingIntent.FLAG_IMMUTABLE );
		// The PendingIntent is added as a separate extra because the host's name=value arguments
		// carry only strings.
		host.deliver( host.intent( "DOWNLOAD", "FROM_URI=" + a, "AUTOPLAY=true" ).putExtra( "com.elnerex.com.extra.AUTOPLAY_INTENT", play ) );
		assertEquals( "play", shadowOf( host.application ).getBroadcastIntents().get( 0 ).getAction() );
		assertTrue( host.service.isCached( a ) );
	}

	@Test
	public void aDownloadedFileIsNotDownloadedAgainUnlessOverwritten() throws Exception
	{
		host.start( "DOWNLOAD", "FROM_URI=" + a );
		// Clearing started isolates the second request: only AudioCacheService runs and
		// FileDownloader is never started.
		host.started.clear();
		host.start( "DOWNLOAD", "FROM_URI=" + a );
		assertEquals( a, host.received( "ALREADY_IN_CACHE" ).get( 0 ).getStringExtra( "com.elnerex.com.extra.FROM_URI" ) );
		assertEquals( Arrays.asList( "AudioCacheService" ), host.started );
		assertEquals( 0, host.activeNotifications() );

		// OVERWRITE forces a fresh fetch, which gives a second DOWNLOADED broadcast.
		host.start( "DOWNLOAD", "FROM_URI=" + a, "OVERWRITE=true" );
		assertTrue( host.started.contains( "FileDownloader" ) );
		assertEquals( 2, host.received( "DOWNLOADED" ).size() );
		assertEquals( 0, host.activeNotifications() );
	}

	@Test
	public void aFailedDownloadEndsInErrorAndLeavesNoFile() throws Exception
	{
		final List< String > messages = new ArrayList< String >();
		// /missing.mp3 fails with 404, and /page.mp3 fails on its text/html type despite a 200.
		// Both must end as ERROR with no file left, and the FILE extra of the error names the
		// cause.
		for ( final String path : new String[] { "/missing.mp3", "/page.mp3" } )
		{
			final String uri = AudioServer.uri( path );
			host.start( "DOWNLOAD", "FROM_URI=" + uri );
			assertEquals( CacheItem.CacheItemStatus.ERROR, host.service.getItem( uri ).status );
			assertFalse( new File( host.service.getFilePath( uri ) ).exists() );
			final List< Intent > errors = host.received( "ERROR" );
			messages.add( errors.get( errors.size() - 1 ).getStringExtra( "com.elnerex.com.extra.FILE" ) );
		}
		assertTrue( messages.get( 0 ), messages.get( 0 ).contains( "404" ) );
		assertTrue( messages.get( 1 ), messages.get( 1 ).contains( "text/html" ) );
		assertEquals( 0, host.activeNotifications() );
	}

	@Test
	public void stoppingTheDownloaderCancelsTheDownload() throws Exception
	{
		final String slow = AudioServer.uri( "/slow.mp3" );
		// Started directly, and settled only until the status reads DOWNLOADING, so the stop
		// arrives while /slow.mp3 is still trickling.
		host.application.startService( host.intent( "DOWNLOAD", "FROM_URI=" + slow ) );
		host.settle( () -> CacheItem.CacheItemStatus.DOWNLOADING == host.service.getItem( slow ).status );
		host.application.stopService( new Intent( host.application, FileDownloader.class ) );
		host.settle();
		assertEquals( CacheItem.CacheItemStatus.CANCELLED, host.service.getItem( slow ).status );
		assertFalse( new File( host.service.getFilePath( slow ) ).exists() );
		assertEquals( 0, host.activeNotifications() );
	}

	@Test
	public void withoutStorageNothingStarts() throws Exception
	{
		// With storage removed, requestDownload returns false and no service is started.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_REMOVED );
		assertFalse( host.bind().requestDownload( a ) );
		host.settle();
		assertTrue( host.started.isEmpty() );
		assertEquals( 0, host.activeNotifications() );
	}

	@Test
	public void aBoundClientsListenerHearsEachStatusChange() throws Exception
	{
		final List< CacheItem.CacheItemStatus > heard = new ArrayList< CacheItem.CacheItemStatus >();
		// The listener must hear every status change of the download, in order.
		host.bind().setStatusListener( ( filename, status ) -> heard.add( status ) );
		host.start( "DOWNLOAD", "FROM_URI=" + a );
		assertEquals( Arrays.asList( CacheItem.CacheItemStatus.QUEUED, CacheItem.CacheItemStatus.DOWNLOADING, CacheItem.CacheItemStatus.DOWNLOADED ), heard );
	}
}
