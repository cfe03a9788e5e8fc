/*
 * Runs an Android service that keeps one AudioCacheMap of audio entries and hands the real work to
 * helper services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and
 * read the map, and AudioCacheUpdater records downloads that finished for a cache file that is no
 * longer current. Requests come in as start intents through onStartCommand or as direct calls
 * through the binder. Four inner receivers take the helpers' local broadcasts, update item status
 * in cacheMap, and send the service's own AudioCache broadcasts. A static registry shares maps by
 * filename with the helpers. While activeDownloads is above zero the service stays in the
 * foreground, and when the count reaches zero it saves any changes and leaves the foreground. A
 * load asked for during a save is queued and started by the saver receiver.
 */
package com.elnerex.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works through the single cacheMap field, which switchCache and merge loads replace and onDestroy
 * sets to null, so every public accessor checks it for null first.
 */
public class AudioCacheService extends Service implements CacheStatusObserver
{
	/**
	 * Handles FileDownloader events. An event is accepted when it was started for the cache file
	 * now current, or when the current map already tracks its URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( final Context context, final Intent intent )
		{
			final String action = intent.getAction();
			final String outerFilename = intent.getStringExtra( "com.elnerex.com.extra.AUDIO_CACHE_FILENAME" );
			// Example: a download started while currentFilename was "a" reports "a" here. If the
			// service has since switched to "b", this is false, and the event is then handled only
			// if b's map contains the URI.
			final boolean bIncludesFilename = ( ( null != outerFilename ) && ( outerFilename.equals( currentFilename ) ) );
			if ( "com.elnerex.com.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.elnerex.com.extra.FROM_URI" );
				if ( ( null == fromUri ) || ( 0 >= fromUri.length() ) )
				{
					return;
				}
				// Drops DOWNLOADING events for URIs that belong to another cache file and are
				// unknown to the current map.
				if ( !bIncludesFilename && !cacheMap.contains( fromUri ) )
				{
					return;
				}

				final String toPath = intent.getStringExtra( "com.elnerex.com.extra.TO_PATH" );
				cacheMap.setStatus( fromUri, CacheItem.CacheItemStatus.DOWNLOADING );
				// Marking the URI pending lets the terminal event for it, DOWNLOADED, CANCELLED or
				// ERROR, call clearActive later.
				trackPending( fromUri );
				broadcastDownloading( fromUri, toPath );
			}
			if ( "com.elnerex.com.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.elnerex.com.extra.FROM_URI" );
				if ( ( null != fromUri ) && ( 0 < fromUri.length() ) )
				{
					if ( bIncludesFilename || cacheMap.contains( fromUri ) )
					{
						final String toPath = intent.getStringExtra( "com.elnerex.com.extra.TO_PATH" );
						cacheMap.setDownloaded( fromUri, true );
						cacheMap.setStatus( fromUri, CacheItem.CacheItemStatus.DOWNLOADED );
						final boolean bAutoPlay = intent.getBooleanExtra( "com.elnerex.com.extra.AUTOPLAY", false );
						if ( bAutoPlay )
						{
							// The PendingIntent is the one startDownload put into the download
							// intent. If it has been cancelled, send throws and autoplay is
							// skipped.
							PendingIntent autoPlayIntent = intent.getParcelableExtra( "com.elnerex.com.extra.AUTOPLAY_INTENT" );
							if ( null != autoPlayIntent )
							{
								try
								{
									autoPlayIntent.send();
								}
								catch ( final PendingIntent.CanceledException exc )
								{
									autoPlayIntent = null;
								}
							}
						}
						// Read before clearPending removes the URI, because isPending would be
						// false afterwards.
						final boolean bTracked = ( bIncludesFilename || isPending( fromUri ) );
						clearPending( fromUri );
						broadcastDownloaded( fromUri, toPath );
						// Only a download that this service tracked lowers the foreground count,
						// which may end the foreground state and save the map.
						if ( bTracked )
						{
							clearActive();
						}
					}
					// When the download was started for another cache file, that file's map is
					// updated by AudioCacheUpdater. This also runs when the current map contains
					// the URI, so both maps record the result.
					if ( !bIncludesFilename )
					{
						final String toPath = intent.getStringExtra( "com.elnerex.com.extra.TO_PATH" );
						// The updater needs the owning filename, the URI used as key and the
						// stored path. If any of them is empty, the other file's map is not
						// updated.
						if ( ( null != outerFilename ) && ( !outerFilename.isEmpty() ) && ( null != fromUri ) && ( !fromUri.isEmpty() ) && ( null != toPath ) && ( !toPath.isEmpty() ) )
						{
							final Intent updaterIntent = new Intent( "com.elnerex.com.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
							if ( null != intent )
							{
								updaterIntent.putExtras( intent.getExtras() );
							}
							updaterIntent.putExtra( "com.elnerex.com.extra.AUDIO_CACHE_FILENAME", outerFilename );
							updaterIntent.putExtra( "com.elnerex.com.extra.KEY", fromUri );
							updaterIntent.putExtra( "com.elnerex.com.extra.PATH", toPath );
							// ContextCompat picks startForegroundService on API 26 and later and
							// startService before that.
							ContextCompat.startForegroundService( AudioCacheService.this, updaterIntent );
						}
					}
				}
			}
			if ( "com.elnerex.com.FileDownloader.broadcast.PROGRESS".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.elnerex.com.extra.FROM_URI" );
				if ( ( null != fromUri ) && ( 0 < fromUri.length() ) && ( bIncludesFilename || cacheMap.contains( fromUri ) ) )
				{
					final long taskBytes = intent.getLongExtra( "com.elnerex.com.extra.PROGRESS_BYTES", 0L );
					final long totalBytes = intent.getLongExtra( "com.elnerex.com.extra.TOTAL_BYTES", 0L );
					String description = "";
					final String toPath = intent.getStringExtra( "com.elnerex.com.extra.TO_PATH" );
					if ( null != toPath )
					{
						description = toPath;
						// Keeps only the name after the last separator, with backslash as the
						// fallback. For example "/sdcard/cache/a.mp3" gives "a.mp3", and a path
						// with no separator is shown whole.
						int nameIndex = toPath.lastIndexOf( '/' );
						if ( 0 > nameIndex )
						{
							nameIndex = toPath.lastIndexOf( '\\' );
						}
						if ( 0 <= nameIndex )
						{
							description = toPath.substring( nameIndex + 1 );
						}
					}

					// Passes the byte counts as max and progress, narrowed to int. For example,
					// 2,000,000 of 5,000,000 bytes shows 40%. The builder is shared and the
					// notification id is fixed, so each update replaces the foreground
					// notification that startDownload posted.
					final Notification notification = getNotificationBuilder().setContentText( description ).setProgress( ( int ) totalBytes, ( int ) taskBytes, false ).build();
					notificationManager.notify( R.id.audio_download_notification, notification );
				}
			}

			if ( "com.elnerex.com.FileDownloader.broadcast.CANCELLED".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.elnerex.com.extra.FROM_URI" );
				if ( ( null != fromUri ) && ( 0 < fromUri.length() ) && ( bIncludesFilename || cacheMap.contains( fromUri ) ) )
				{
					cacheMap.setStatus( fromUri, CacheItem.CacheItemStatus.CANCELLED );

					// Only a tracked download ends its foreground slot. A cancel for an untracked
					// URI just records the CANCELLED status.
					if ( bIncludesFilename || isPending( fromUri ) )
					{
						clearPending( fromUri );
						clearActive();
					}
				}
			}

			if ( "com.elnerex.com.FileDownloader.broadcast.ERROR".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.elnerex.com.extra.FROM_URI" );
				if ( ( null != fromUri ) && ( 0 < fromUri.length() ) && ( bIncludesFilename || cacheMap.contains( fromUri ) ) )
				{
					cacheMap.setStatus( fromUri, CacheItem.CacheItemStatus.ERROR );
					final String errorMessage = intent.getStringExtra( "com.elnerex.com.extra.ERROR_MESSAGE" );
					// A downloader message is re-sent under the FILE extra of the AudioCache ERROR
					// broadcast. Without one, broadcastError sends FILE as "".
					if ( ( null != errorMessage ) && ( 0 < errorMessage.length() ) )
					{
						final Intent errorIntent = new Intent();
						errorIntent.setAction( "com.elnerex.com.AudioCache.broadcast.ERROR" );
						errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
						errorIntent.putExtra( "com.elnerex.com.extra.FILE", errorMessage );
						broadcastManager.sendBroadcast( errorIntent );
					}
					else
					{
						broadcastError();
					}

					if ( bIncludesFilename || isPending( fromUri ) )
					{
						clearPending( fromUri );
						clearActive();
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. Only the result for savingFilename counts, so a result from
	 * a save that a later startSaver replaced is ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( final Context context, final Intent intent )
		{
			final String action = intent.getAction();
			if ( "com.elnerex.com.AudioCacheSaver.broadcast.SAVED".equals( action ) )
			{
				final String filename = intent.getStringExtra( "com.elnerex.com.extra.FILENAME" );
				if ( ( null != filename ) && ( filename.equals( savingFilename ) ) )
				{
					// lastSaveTime is the time the save started, so hasPendingChanges stays true
					// for a status change made while it ran.
					lastSaveTime = saveStartTime;
					broadcastSaved( filename );
					// savingFilename must be cleared before loadCache, because loadCache queues
					// the request again while a save is running.
					savingFilename = "";
					if ( ( null != queuedFilename ) && ( 0 < queuedFilename.length() ) )
					{
						loadCache( queuedFilename );
						// Cleared here as well, since loadCache returns early without clearing it
						// when that file is already loading.
						queuedFilename = "";
					}
				}
			}

			if ( "com.elnerex.com.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
			{
				final String filename = intent.getStringExtra( "com.elnerex.com.extra.FILENAME" );
				if ( ( null != filename ) && ( filename.equals( savingFilename ) ) )
				{
					// lastSaveTime is not moved forward, so hasPendingChanges stays true and the
					// next saveIfChanged saves again.
					broadcastCancelled( filename );
					savingFilename = "";
					if ( ( null != queuedFilename ) && ( 0 < queuedFilename.length() ) )
					{
						loadCache( queuedFilename );
						queuedFilename = "";
					}
				}
			}

			if ( "com.elnerex.com.AudioCacheSaver.broadcast.ERROR".equals( action ) )
			{
				final String filename = intent.getStringExtra( "com.elnerex.com.extra.FILENAME" );
				if ( ( null != filename ) && ( filename.equals( savingFilename ) ) )
				{
					// As with a cancel, a failed save leaves the changes pending.
					broadcastError();
					savingFilename = "";
					if ( ( null != queuedFilename ) && ( 0 < queuedFilename.length() ) )
					{
						loadCache( queuedFilename );
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. loadingFilename records the one load this service is
	 * waiting for.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( final Context context, final Intent intent )
		{
			final String action = intent.getAction();
			if ( "com.elnerex.com.AudioCacheLoader.broadcast.LOADED".equals( action ) )
			{
				final String filename = intent.getStringExtra( "com.elnerex.com.extra.FILENAME" );
				if ( ( null != filename ) && ( 0 < filename.length() ) )
				{
					// With MERGE_AND_DELETE set, the loaded file is a different cache that is
					// folded into the current one and then deleted.
					final boolean mergeAndDelete = intent.getBooleanExtra( "com.elnerex.com.extra.MERGE_AND_DELETE", false );

					if ( mergeAndDelete )
					{
						if ( ( null != filename ) && ( 0 < filename.length() ) && ( !filename.equals( currentFilename ) ) )
						{
							// Proceeds only when a map is registered under the loaded filename.
							// Without one, the event has no effect.
							final AudioCacheMap discardMap = AudioCacheService.getCacheMap( filename );
							if ( null != discardMap )
							{
								discardMap.deleteCallback = deleteCallback;
								discardMap.statusListener = internalStatusListener;
								if ( discardMap != cacheMap )
								{
									if ( cacheMap != null )
									{
										// The loaded map takes in the current map's entries and
										// then becomes the current map. It is registered under
										// currentFilename, not under its own name.
										discardMap.mergeFrom( cacheMap );
									}
								}
								cacheMap = discardMap;
								registerCacheMap( currentFilename, cacheMap );

								// Delete the discarded cache file
								final File cacheFile = getFileStreamPath( filename );
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								final String cacheFilePath = cacheFile.getAbsolutePath();
								if ( cacheFile.exists() )
								{
									final FileDeleteTask deleteTask = new FileDeleteTask( new FileDeleteTask.FileDeleteCallback()
									{
										@Override
										public void onComplete( boolean bSuccess )
										{
											// nothing to do once the discarded file is gone
										}
									}
									);
									// Deletion runs asynchronously, and its result is not used.
									deleteTask.execute( cacheFilePath );
								}

								// Records in the shared preferences that this file is gone, which
								// isNotFound then reports as true.
								markNotFound( AudioCacheService.this, filename );
								if ( ( null != filename ) && ( 0 < filename.length() ) && ( null != cacheMapRegistry ) )
								{
									// Only the discarded name is removed from the registry. The
									// merged map stays registered under currentFilename.
									cacheMapRegistry.remove( filename );
								}

								// Raising lastChangeTime makes hasPendingChanges true, so the
								// merged map is written by the next saveIfChanged.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded( filename );
							}
						}
					}
					else
					{
						// A plain load is applied only if its file is still current. A load for a
						// file the service switched away from is ignored here.
						if ( filename.equals( currentFilename ) )
						{
							// Merge set to true: if a map is registered under this name, it takes
							// in the entries of the map now in use before replacing it.
							switchCache( filename, true );

							if ( filename.equals( queuedFilename ) )
							{
								queuedFilename = "";
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded( filename );
							// Clearing loadingFilename lets a later loadCache for the same file
							// start again.
							loadingFilename = "";
						}
					}
				}
			}

			if ( "com.elnerex.com.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
			{
				final String filename = intent.getStringExtra( "com.elnerex.com.extra.FILENAME" );
				if ( ( null != filename ) && ( filename.equals( loadingFilename ) ) )
				{
					broadcastCancelled( filename );
					loadingFilename = "";
				}
			}

			if ( "com.elnerex.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
			{
				final String filename = intent.getStringExtra( "com.elnerex.com.extra.FILENAME" );
				final boolean mergeAndDelete = intent.getBooleanExtra( "com.elnerex.com.extra.MERGE_AND_DELETE", false );
				if ( mergeAndDelete )
				{
					// A missing merge source is only flagged, and no error is broadcast for it.
					markNotFound( AudioCacheService.this, filename );
				}
				else
				{
					if ( ( null != filename ) && ( filename.equals( loadingFilename ) ) )
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}

			if ( "com.elnerex.com.AudioCacheLoader.broadcast.ERROR".equals( action ) )
			{
				final String filename = intent.getStringExtra( "com.elnerex.com.extra.FILENAME" );
				final boolean mergeAndDelete = intent.getBooleanExtra( "com.elnerex.com.extra.MERGE_AND_DELETE", false );
				// Errors from merge loads are silent. Only the plain load being waited for reports
				// an error.
				if ( !mergeAndDelete )
				{
					if ( ( null != filename ) && ( filename.equals( loadingFilename ) ) )
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that belonged to another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( final Context context, final Intent intent )
		{
			final String action = intent.getAction();
			if ( "com.elnerex.com.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.elnerex.com.extra.KEY" );
				if ( ( null != fromUri ) && ( 0 < fromUri.length() ) )
				{
					final String toPath = intent.getStringExtra( "com.elnerex.com.extra.PATH" );

					final boolean bAutoPlay = intent.getBooleanExtra( "com.elnerex.com.extra.AUTOPLAY", false );
					if ( bAutoPlay )
					{
						PendingIntent autoPlayIntent = intent.getParcelableExtra( "com.elnerex.com.extra.AUTOPLAY_INTENT" );
						if ( null != autoPlayIntent )
						{
							try
							{
								autoPlayIntent.send();
							}
							catch ( final PendingIntent.CanceledException exc )
							{
								autoPlayIntent = null;
							}
						}
					}

					// A download started here before the current file changed stays pending until
					// this result arrives, which then frees its foreground slot. Otherwise only
					// the DOWNLOADED broadcast is sent.
					if ( isPending( fromUri ) )
					{
						clearPending( fromUri );
						broadcastDownloaded( fromUri, toPath );
						clearActive();
					}
					else
					{
						broadcastDownloaded( fromUri, toPath );
					}
				}
			}
			if ( "com.elnerex.com.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.elnerex.com.extra.KEY" );
				// Cancel and error results matter only when they free a pending download's
				// foreground slot.
				if ( ( null != fromUri ) && ( 0 < fromUri.length() ) && ( isPending( fromUri ) ) )
				{
					clearPending( fromUri );
					clearActive();
				}
			}
			if ( "com.elnerex.com.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.elnerex.com.extra.KEY" );
				if ( ( null != fromUri ) && ( 0 < fromUri.length() ) && ( isPending( fromUri ) ) )
				{
					clearPending( fromUri );
					clearActive();
				}
			}
		}
	}

	/**
	 * Maps shared by filename across service instances and helper services. Created on first
	 * registration as a ConcurrentHashMap, so other threads can read it while it is updated.
	 */
	private static Map< String, AudioCacheMap > cacheMapRegistry;

	/**
	 * Make a cache map available by name.
	 *
	 * @param filename
	 *            key to find this CacheMap
	 * @param map
	 *            the AudioCacheMap to make available, or null to remove it
	 */
	public static void registerCacheMap( final String filename, final AudioCacheMap map )
	{
		// Null or empty names are ignored, so no map is ever stored under an empty key.
		if ( ( filename == null ) || ( 0 >= filename.length() ) )
		{
			return;
		}

		if ( cacheMapRegistry == null )
		{
			cacheMapRegistry = new ConcurrentHashMap< String, AudioCacheMap >();
		}

		if ( cacheMapRegistry == null )
		{
			return; // could not allocate, give up
		}

		// A null map removes the entry, which lets callers unregister with the same method.
		if ( null != map )
		{
			cacheMapRegistry.put( filename, map );
		}
		else
		{
			cacheMapRegistry.remove( filename );
		}
	}

	/**
	 * Get a cachemap by name.
	 *
	 * @param filename
	 *            key for CacheMap
	 * @return the AudioCacheMap that was found, or null if it was not there
	 */
	public static AudioCacheMap getCacheMap( final String filename )
	{
		// Returns null for an empty name, before any registration, or when the name is absent.
		if ( ( filename == null ) || ( 0 >= filename.length() ) )
		{
			return null;
		}

		if ( cacheMapRegistry != null )
		{
			return cacheMapRegistry.get( filename );
		}

		return null;
	}

	/**
	 * filename must be non-null. The flag is read from the private "AudioCacheService" preferences
	 * under "notfound_" plus the filename, and defaults to false.
	 */
	static boolean isNotFound( final Context context, final String filename )
	{
		if ( 0 < filename.length() )
		{
			SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
			if ( null != prefs )
			{
				return prefs.getBoolean( "notfound_" + filename, false );
			}
		}

		return false;
	}

	/**
	 * Writes the flag with apply, which persists it in the background. No method in this class
	 * clears it again.
	 */
	private static void markNotFound( final Context context, final String filename )
	{
		if ( ( null != filename ) && ( 0 < filename.length() ) )
		{
			SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
			if ( null != prefs )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( null != editor )
				{
					editor.putBoolean( "notfound_" + filename, true );
					editor.apply();
				}
			}
		}
	}

	/**
	 * Package-visible so the inner receivers and callbacks can send broadcasts through it.
	 */
	LocalBroadcastManager broadcastManager;

	private NotificationManager notificationManager;

	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Downloads holding the foreground. startDownload adds one per accepted call, and clearActive
	 * takes one away and never goes below zero.
	 */
	private int activeDownloads;

	/**
	 * Time of the last map change, in milliseconds. It is compared with lastSaveTime to decide
	 * whether a save is needed.
	 */
	private long lastChangeTime;

	private long lastSaveTime;

	/**
	 * Taken when startSaver launches a save. The SAVED handler copies it into lastSaveTime.
	 */
	private long saveStartTime;


	/**
	 * File being saved, or "" when no save is running. loadCache checks it to decide whether to
	 * queue.
	 */
	private String savingFilename;

	/**
	 * File being loaded, or "" when none. It makes a repeated loadCache for the same file a no-op.
	 */
	private String loadingFilename;

	@Override
	public IBinder onBind( final Intent intent )
	{
		// Each bind gets a new binder wrapping this service.
		return new AudioCacheBinder<>( this );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );
		notificationManager = ( NotificationManager ) getSystemService( Context.NOTIFICATION_SERVICE );
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// The channel id "audio_cache" must match the id used in getNotificationBuilder. Low
			// importance with no lights, vibration or badge keeps download progress quiet.
			final NotificationChannel channel = new NotificationChannel( "audio_cache", getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW );
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			notificationManager.createNotificationChannel( channel );
		}

		// The field is already set at construction. It is replaced only when it is the shared
		// EMPTY map, so that map is never modified.
		if ( ( null == cacheMap ) || ( cacheMap == AudioCacheMap.EMPTY ) )
		{
			cacheMap = new AudioCacheMap( deleteCallback );
		}

		// Any status change then updates lastChangeTime and is broadcast. See
		// internalStatusListener.
		cacheMap.statusListener = internalStatusListener;

		// Each receiver is registered at most once per instance, and onDestroy unregisters it.
		if ( null == downloaderReceiver )
		{
			final IntentFilter filter = new IntentFilter( "com.elnerex.com.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.elnerex.com.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.elnerex.com.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.elnerex.com.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.elnerex.com.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			downloaderReceiver = new FileDownloaderReceiver();
			if ( null != downloaderReceiver )
			{
				broadcastManager.registerReceiver( downloaderReceiver, filter );
			}
		}

		if ( null == saverReceiver )
		{
			final IntentFilter filter = new IntentFilter( "com.elnerex.com.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.elnerex.com.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.elnerex.com.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			saverReceiver = new AudioCacheSaverReceiver();
			if ( null != saverReceiver )
			{
				broadcastManager.registerReceiver( saverReceiver, filter );
				// Starts with no save in progress, so the first loadCache is not queued.
				savingFilename = "";
			}
		}

		if ( null == loaderReceiver )
		{
			final IntentFilter filter = new IntentFilter( "com.elnerex.com.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.elnerex.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			filter.addAction( "com.elnerex.com.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.elnerex.com.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( null != loaderReceiver )
			{
				broadcastManager.registerReceiver( loaderReceiver, filter );
				loadingFilename = "";
			}
		}

		if ( null == updaterReceiver )
		{
			final IntentFilter filter = new IntentFilter( "com.elnerex.com.AudioCacheUpdater.broadcast.SAVED" );
			filter.addAction( "com.elnerex.com.AudioCacheUpdater.broadcast.CANCELLED" );
			filter.addAction( "com.elnerex.com.AudioCacheUpdater.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if ( null != updaterReceiver )
			{
				broadcastManager.registerReceiver( updaterReceiver, filter );
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed first, so the result of the final save below is not handled by
		// this instance.
		if ( null != downloaderReceiver )
		{
			broadcastManager.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}

		if ( null != saverReceiver )
		{
			broadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFilename = "";
		}

		if ( null != loaderReceiver )
		{
			broadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFilename = "";
		}

		if ( null != updaterReceiver )
		{
			broadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}

		// Saves with the current filename and map before the map is detached below.
		saveIfChanged();

		if ( null != cacheMap )
		{
			// The map may still sit in the static registry, so its callbacks are cut to stop it
			// calling into a destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
	{
		// The intent must be non-null and carry an action, because the action is compared
		// directly.
		final String intentAction = intent.getAction();

		if ( intentAction.equals( "com.elnerex.com.AudioCache.action.START" ) )
		{
			// nothing to do
		}
		else if ( intentAction.equals( "com.elnerex.com.AudioCache.action.SAVE_CACHE" ) )
		{
			String filename = intent.getStringExtra( "com.elnerex.com.extra.FILENAME" );
			// An empty filename falls back to currentFilename. If both are empty, startSaver
			// ignores the request.
			if ( ( ( null == filename ) || ( 0 == filename.length() ) )
				&& ( null != currentFilename ) && ( 0 < currentFilename.length() ) )
			{
				filename = currentFilename;
			}

			// With ONLY_IF_CHANGED set, nothing is saved unless a change is newer than the last
			// completed save.
			if ( intent.getBooleanExtra( "com.elnerex.com.extra.ONLY_IF_CHANGED", false ) )
			{
				if ( hasPendingChanges() )
				{
					saveCache( filename );
				}
			}
			else
			{
				saveCache( filename );
			}
		}
		else if ( intentAction.equals( "com.elnerex.com.AudioCache.action.LOAD_CACHE" ) )
		{
			String filename = intent.getStringExtra( "com.elnerex.com.extra.FILENAME" );
			if ( ( ( null == filename ) || ( 0 == filename.length() ) )
				&& ( null != currentFilename ) && ( 0 < currentFilename.length() ) )
			{
				filename = currentFilename;
			}
			loadCache( filename );
		}
		else if ( intentAction.equals( "com.elnerex.com.AudioCache.action.SET_ITEM" ) )
		{
			final String filename = intent.getStringExtra( "com.elnerex.com.extra.FILE" );
			final String status = intent.getStringExtra( "com.elnerex.com.extra.STATUS" );
			if ( ( null != filename ) && ( 0 < filename.length() ) && ( null != status ) )
			{
				// STATUS must be an enum constant name, as broadcastStatusChange sends. Any other
				// name makes valueOf throw IllegalArgumentException.
				setStatus( filename, CacheItem.CacheItemStatus.valueOf( status ) );
			}
		}
		else if ( intentAction.equals( "com.elnerex.com.AudioCache.action.DOWNLOAD" ) )
		{
			final String fromUri = intent.getStringExtra( "com.elnerex.com.extra.FROM_URI" );
			final boolean bOverwrite = intent.getBooleanExtra( "com.elnerex.com.extra.OVERWRITE", false );
			final boolean bAutoPlay = intent.getBooleanExtra( "com.elnerex.com.extra.AUTOPLAY", false );
			final PendingIntent autoPlayIntent = intent.getParcelableExtra( "com.elnerex.com.extra.AUTOPLAY_INTENT" );
			startDownload( fromUri, bOverwrite, bAutoPlay, autoPlayIntent );
		}
		else if ( intentAction.equals( "com.elnerex.com.AudioCache.action.DELETE" ) )
		{
			final String fromUri = intent.getStringExtra( "com.elnerex.com.extra.FROM_URI" );
			// FROM_URI is used as the item key for deletion.
			deleteCache( fromUri );
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it, so
		// onStartCommand never sees a redelivered or null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved( Intent rootIntent )
	{
		super.onTaskRemoved( rootIntent );
	}

	@Override
	public boolean onUnbind( final Intent intent )
	{
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	private void broadcastStatusChange( final String filename, final CacheItem.CacheItemStatus status )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.elnerex.com.AudioCache.broadcast.STATUS_CHANGE" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// The status travels as its enum name, which SET_ITEM turns back with valueOf.
		intent.putExtra( "com.elnerex.com.extra.STATUS", status.name() );
		intent.putExtra( "com.elnerex.com.extra.FILE", filename );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * The builder is created once and shared, so each caller's setContentText and setProgress stay
	 * on it until the next caller overwrites them.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if ( null == notificationBuilder )
		{
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
				.setContentTitle( getString( R.string.status_downloading ) )
				.setCategory( NotificationCompat.CATEGORY_SERVICE )
				.setSmallIcon( android.R.drawable.stat_sys_download )
				.setTicker( "" )
				.setOnlyAlertOnce( true )
				.setOngoing( true )
				.setShowWhen( false );
		}
		return notificationBuilder;
	}

	final void broadcastDownloading( final String fromUri, final String toPath )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.elnerex.com.AudioCache.broadcast.DOWNLOADING" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.elnerex.com.extra.FROM_URI", fromUri );
		intent.putExtra( "com.elnerex.com.extra.TO_PATH", toPath );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Sends ERROR with an empty FILE and no message, for failures that have no text.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction( "com.elnerex.com.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.elnerex.com.extra.FILE", "" );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Puts the text under ERROR_MESSAGE and the affected key under FILE.
	 */
	final void broadcastErrorMessage( final String filename, final String errorMessage )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.elnerex.com.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.elnerex.com.extra.ERROR_MESSAGE", errorMessage );
		intent.putExtra( "com.elnerex.com.extra.FILE", filename );
		broadcastManager.sendBroadcast( intent );
	}

	final void broadcastLoaded( final String filename )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.elnerex.com.AudioCache.broadcast.LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.elnerex.com.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
	}

	final void broadcastSaved( final String filename )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.elnerex.com.AudioCache.broadcast.SAVED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.elnerex.com.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
	}

	final void broadcastCancelled( final String filename )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.elnerex.com.AudioCache.broadcast.CANCELLED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.elnerex.com.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
	}

	final void broadcastDownloaded( final String fromUri, final String toPath )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.elnerex.com.AudioCache.broadcast.DOWNLOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.elnerex.com.extra.FROM_URI", fromUri );
		intent.putExtra( "com.elnerex.com.extra.TO_PATH", toPath );
		broadcastManager.sendBroadcast( intent );
	}

	final void broadcastDeleted( final String fromUri, final String toPath )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.elnerex.com.AudioCache.broadcast.DELETED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.elnerex.com.extra.FROM_URI", fromUri );
		intent.putExtra( "com.elnerex.com.extra.TO_PATH", toPath );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Given to every map this service uses. A deletion the map performs becomes a DELETED
	 * broadcast, or an ERROR with a localized message that names the path.
	 */
	private final AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public void onDeleted( final String fromUri, final String toPath, final boolean bDeleted )
		{
			if ( bDeleted )
			{
				broadcastDeleted( fromUri, toPath );
			}
			else
			{
				broadcastErrorMessage( fromUri, getString( R.string.unable_to_delete_file, toPath ) );
			}
		}
	};

	/**
	 * Active map for currentFilename. It is null after onDestroy.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap( deleteCallback );

	/**
	 * At most one outside listener. It is called after the service's own broadcast, and null means
	 * none.
	 */
	private CacheStatusObserver.CacheStatusListener externalStatusListener;

	/**
	 * Every status change marks the map changed, so the next saveIfChanged writes it.
	 */
	private final CacheStatusObserver.CacheStatusListener internalStatusListener =
		new CacheStatusListener()
	{
		@Override
		public void onStatusChanged( final String filename, final CacheItem.CacheItemStatus status )
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange( filename, status );
			if ( externalStatusListener != null )
			{
				externalStatusListener.onStatusChanged( filename, status );
			}
		}
	};

	/**
	 * Cache file whose entries cacheMap holds. It is "" until switchCache sets it, and
	 * startDownload tags each download with it.
	 */
	String currentFilename = "";

	/**
	 * Load waiting for the running save to finish, or "" when none.
	 */
	private String queuedFilename = "";

	/**
	 * URIs whose downloads are in flight. The set is null when empty, because clearPending drops
	 * it.
	 */
	private Set< String > pendingFiles;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	@Override
	public void setStatusListener( final CacheStatusObserver.CacheStatusListener listener )
	{
		externalStatusListener = listener;
	}

	/**
	 * These delegates do nothing, or return a default, once the service is destroyed.
	 */
	public void setStatus( final String filename, final CacheItem.CacheItemStatus status )
	{
		if ( cacheMap != null )
		{
			cacheMap.setStatus( filename, status );
		}
	}

	public void setProgress( final String filename, final int progress )
	{
		if ( cacheMap != null )
		{
			cacheMap.setProgress( filename, progress );
		}
	}

	public void setDownloadedFlag( final String filename, final boolean isDownloaded )
	{
		if ( cacheMap != null )
		{
			cacheMap.setDownloaded( filename, isDownloaded );
		}
	}

	public CacheItem getItem( final String key )
	{
		if ( cacheMap != null )
		{
			return cacheMap.getItem( key );
		}

		// An empty item rather than null when no map is active.
		return CacheItem.empty();
	}

	public boolean isTracked( final String key )
	{
		if ( cacheMap != null )
		{
			return cacheMap.contains( key );
		}

		return false;
	}

	public boolean isCached( final String key )
	{
		if ( cacheMap != null )
		{
			return cacheMap.isCached( key );
		}

		return false;
	}

	public String getFilePath( final String key )
	{
		if ( cacheMap != null )
		{
			return cacheMap.getFilePath( key );
		}

		return "";
	}

	/**
	 * Binder-side shortcut: no overwrite, no autoplay, no autoplay intent.
	 */
	public boolean requestDownload( final String fromUri )
	{
		return startDownload( fromUri, false, false, null );
	}

	boolean isPending( final String fromUri )
	{
		return ( ( null != pendingFiles ) && ( null != fromUri ) && ( pendingFiles.contains( fromUri ) ) );
	}

	private void trackPending( final String fromUri )
	{
		if ( null == pendingFiles )
		{
			// Created on first use and discarded again by clearPending once it is empty.
			pendingFiles = new ArraySet< String >();
		}

		pendingFiles.add( fromUri );
	}

	private void clearPending( final String fromUri )
	{
		if ( null != pendingFiles )
		{
			pendingFiles.remove( fromUri );

			if ( pendingFiles.isEmpty() )
			{
				pendingFiles = null;
			}
		}
	}

	/**
	 * Example: with one active download, 1 becomes 0, so a changed map is saved and
	 * stopForeground(true) removes the notification. Extra calls for events that startDownload did
	 * not count stay at 0 and repeat the save check.
	 */
	private void clearActive()
	{
		activeDownloads -= 1;
		if ( 0 >= activeDownloads )
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground( true );
		}
	}

	private boolean hasPendingChanges()
	{
		// Example: a change at 1000 ms during a save that started at 900 ms leaves lastSaveTime at
		// 900 after SAVED, so 1000 > 900 still reports pending.
		return ( lastChangeTime > lastSaveTime );
	}

	private void saveIfChanged()
	{
		if ( hasPendingChanges() )
		{
			startSaver( currentFilename, cacheMap );
		}
	}

	final void switchCache( final String filename, final boolean mergeCache )
	{
		// A registered map becomes current, optionally taking in the entries of the map now in
		// use. Otherwise a fresh empty map is registered and a load is started to fill it.
		AudioCacheMap map = getCacheMap( filename );
		if ( map == null )
		{
			cacheMap = new AudioCacheMap( deleteCallback );
			cacheMap.statusListener = internalStatusListener;

			registerCacheMap( filename, cacheMap );

			// The LOADED result arrives later, after currentFilename is set below, so the loader
			// receiver accepts it.
			loadCache( filename );
		}
		else
		{
			map.deleteCallback = deleteCallback;
			map.statusListener = internalStatusListener;
			if ( mergeCache )
			{
				if ( ( cacheMap != null ) && ( map != cacheMap ) )
				{
					map.mergeFrom( cacheMap );
				}
			}
			cacheMap = map;
		}

		// Set in both branches, after the map has been chosen.
		currentFilename = filename;
	}

	public boolean deleteCache( final String filename )
	{
		// Applies only to cached items while storage is available. The true result means the
		// request was accepted, and the actual outcome arrives as a DELETED or ERROR broadcast.
		if ( ( cacheMap != null ) && ( filename != null ) && ( 0 < filename.length() ) && ( StorageUtils.isStorageAvailable() ) && ( cacheMap.isCached( filename ) ) )
		{
			final String filePath = cacheMap.getFilePath( filename );
			if ( ( null != filePath ) && ( 0 < filePath.length() ) )
			{
				final File targetFile = new File( filePath );
				if ( !targetFile.exists() )
				{
					// The file is already gone, so the entry is reset to not downloaded and READY
					// without a DELETED broadcast.
					cacheMap.setDownloaded( filename, false );
					cacheMap.setStatus( filename, CacheItem.CacheItemStatus.READY );
				}
				else
				{
					final FileDeleteTask deleteTask = new FileDeleteTask( new FileDeleteTask.FileDeleteCallback()
					{
						@Override
						public void onComplete( boolean bSuccess )
						{
							// Runs after the task finishes and updates whatever map cacheMap holds
							// at that time, none once the service is destroyed.
							if ( bSuccess )
							{
								setDownloadedFlag( filename, false );
								setStatus( filename, CacheItem.CacheItemStatus.READY );
								broadcastDeleted( filename, filePath );
							}
							else
							{
								broadcastErrorMessage( filename, getString( R.string.unable_to_delete_file, filePath ) );
							}
						}
					}
					);
					deleteTask.execute( filePath );
				}
			}
			return true;
		}

		return false;
	}

	private void startSaver( final String filename, final AudioCacheMap map )
	{
		if ( ( filename != null ) && ( 0 < filename.length() ) && ( map != null ) )
		{
			// A save of the same file already running is not started twice. A different file
			// starts a new save and replaces savingFilename, so the earlier save's result is
			// ignored.
			if ( ( savingFilename == null ) || ( !filename.equals( savingFilename ) ) )
			{
				final Intent saverIntent = new Intent( this, AudioCacheSaver.class );
				// Registering the map lets AudioCacheSaver look it up by the filename it receives.
				AudioCacheService.registerCacheMap( filename, map );
				saverIntent.putExtra( "com.elnerex.com.extra.FILENAME", filename );
				savingFilename = filename;
				// Recorded before launch so that changes made during the save stay newer than
				// lastSaveTime.
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService( this, saverIntent );
			}
		}
	}

	final void loadCache( final String filename )
	{
		if ( ( filename == null ) || ( 0 >= filename.length() ) )
		{
			return;
		}

		// A repeated request for the file already loading is dropped.
		if ( ( loadingFilename != null ) && ( filename.equals( loadingFilename ) ) )
		{
			return;
		}

		// A load asked while a save runs is queued. The saver's result starts it.
		if ( ( savingFilename != null ) && ( 0 < savingFilename.length() ) )
		{
			queuedFilename = filename;
			return;
		}

		final Intent loaderIntent = new Intent( this, AudioCacheLoader.class );
		loaderIntent.putExtra( "com.elnerex.com.extra.FILENAME", filename );
		loadingFilename = filename;
		// Unlike the saver and updater, the loader is started as a plain service.
		startService( loaderIntent );

		if ( filename.equals( queuedFilename ) )
		{
			queuedFilename = "";
		}
	}

	final void saveCache( final String filename )
	{
		startSaver( filename, cacheMap );
	}

	public boolean startDownload( final String fromUri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent )
	{
		// A URI already in flight is not counted again, and true is returned without touching the
		// foreground count.
		if ( isPending( fromUri ) )
		{
			return true; // already downloading, nothing more to do here!
		}

		final Notification notification = getNotificationBuilder().setContentText( "" ).build();
		// The foreground state starts before validation, so every later return path calls
		// clearActive to undo this increment.
		++activeDownloads;
		startForeground( R.id.audio_download_notification, notification );

		if ( ( null == cacheMap ) || ( null == fromUri ) || ( 0 >= fromUri.length() ) )
		{
			clearActive();
			return false;
		}

		// A cached entry whose file still exists is reported as ALREADY_IN_CACHE. If the file is
		// missing, the download proceeds and fetches it again.
		if ( !overwrite && ( cacheMap.isCached( fromUri ) ) )
		{
			final String toPath = cacheMap.getFilePath( fromUri );
			final File targetFile = new File( toPath );
			if ( targetFile.exists() )
			{
				cacheMap.setStatus( fromUri, CacheItem.CacheItemStatus.READY );
				final Intent intent = new Intent();
				intent.setAction( "com.elnerex.com.AudioCache.broadcast.ALREADY_IN_CACHE" );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( "com.elnerex.com.extra.FROM_URI", fromUri );
				intent.putExtra( "com.elnerex.com.extra.TO_PATH", toPath );
				broadcastManager.sendBroadcast( intent );
				clearActive();
				return true;
			}
		}

		if ( StorageUtils.isStorageAvailable() )
		{
			cacheMap.setStatus( fromUri, CacheItem.CacheItemStatus.QUEUED );
			File cacheFolder = new File( cacheMap.getCacheFolder() );
			if ( !cacheFolder.exists() )
			{
				// Creates the cache folder and any missing parent folders before the target path
				// is handed to the downloader.
				cacheFolder.mkdirs();
			}
			final String uriExtension = cacheMap.getExtension( fromUri );

			// The extension is stored on the entry before getFilePath is asked for the target path
			// below.
			cacheMap.setExtension( fromUri, uriExtension );

			final Intent downloadIntent = new Intent( this, FileDownloader.class );
			downloadIntent.putExtra( "com.elnerex.com.extra.FROM_URI", fromUri );
			downloadIntent.putExtra( "com.elnerex.com.extra.TO_PATH", cacheMap.getFilePath( fromUri ) );
			downloadIntent.putExtra( "com.elnerex.com.extra.ACCEPT_HEADER", "audio/*" );
			downloadIntent.putExtra( "com.elnerex.com.extra.AUTOPLAY", autoPlay );
			// The receivers compare this tag with currentFilename to tell whether the result
			// belongs to the current map.
			downloadIntent.putExtra( "com.elnerex.com.extra.AUDIO_CACHE_FILENAME", currentFilename );
			downloadIntent.putExtra( "com.elnerex.com.extra.TIMESTAMP", System.currentTimeMillis() );

			if ( null != autoPlayIntent )
			{
				downloadIntent.putExtra( "com.elnerex.com.extra.AUTOPLAY_INTENT", autoPlayIntent );
			}

			// The downloader is always told OVERWRITE false. The overwrite argument only decides
			// whether the cached-file shortcut above is skipped.
			downloadIntent.putExtra( "com.elnerex.com.extra.OVERWRITE", false );
			final ArrayList< String > mimeTypesList = new ArrayList< String >();
			mimeTypesList.add( "text/html" );
			downloadIntent.putStringArrayListExtra( "com.elnerex.com.extra.UNACCEPTABLE_MIME_TYPES", mimeTypesList );

			startService( downloadIntent );

			// Tracked after the downloader starts, so another startDownload for this URI returns
			// early until a terminal event clears it.
			trackPending( fromUri );

			return true;
		}

		// No storage is available, so the increment is undone and false is returned.
		clearActive();
		return false;
	}
}
