/*
 * Drives the service under Robolectric with a paused main looper. settle repeats passes that idle
 * the looper, advance the clock and move started or stopped services into or out of
 * ServiceControllers, until nothing is pending. AsyncTasks are sent to real threads and counted,
 * and the workers' Job threads run for real, so settle sleeps between passes to let them progress.
 * A receiver registered in the constructor records broadcasts and notifications, which tests read
 * through received, statuses and notifications.
 */
package com.elnerex.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The host of AudioCacheService here, a new process each: it creates the service, delivers intents
 * to it, creates and starts every service that the code starts and destroys those that stop, as
 * the system would, and runs the main looper until all work has ended. It prints each AudioCache
 * broadcast with its extras and each notification posted, and keeps them.
 */
class AudioCacheHost
{
	static final String PREFIX = "com.elnerex.com.";

	final Application application = RuntimeEnvironment.getApplication();

	/**
	 * Only AudioCache broadcasts, in the order the receiver got them.
	 */
	final List< Intent > broadcasts = new ArrayList< Intent >();

	/**
	 * Every notification seen since the host began, including ones since cancelled.
	 */
	final List< Notification > notifications = new ArrayList< Notification >();

	/**
	 * The simple names of the services started, in order.
	 */
	final List< String > started = new ArrayList< String >();

	final ServiceController< AudioCacheService > controller;

	final AudioCacheService service;

	/**
	 * Worker controllers keyed by class name. An entry lasts from a worker's first start until it
	 * stops, so later starts reach the same instance, as they would on a device.
	 */
	private final Map< String, ServiceController< ? extends Service > > workers = new HashMap< String, ServiceController< ? extends Service > >();

	/**
	 * AsyncTasks run on threads of their own, counted so that the host can wait for them.
	 */
	private final AtomicInteger runningTasks = new AtomicInteger();

	/**
	 * Grows across every service start, so each startCommand gets a new id.
	 */
	private int startId;

	AudioCacheHost()
	{
		// Static state survives between tests in one JVM; resetting these fields gives each host
		// its own broadcast manager and no maps from an earlier test.
		ReflectionHelpers.setStaticField( LocalBroadcastManager.class, "mInstance", null );
		ReflectionHelpers.setStaticField( AudioCacheService.class, "cacheMapRegistry", null );
		// Code that checks StorageUtils.isStorageAvailable finds storage ready.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		// Each task runs on a new thread. The counter is raised before that thread starts, so
		// settle never sees zero while a task is pending.
		ShadowPausedAsyncTask.overrideExecutor( task ->
		{
			runningTasks.incrementAndGet();
			new Thread( () ->
			{
				try
				{
					task.run();
				}
				finally
				{
					// Lowered in finally, so a task that throws still counts as done.
					runningTasks.decrementAndGet();
				}
			} ).start();
		} );
		// create runs only onCreate; the service's start commands arrive later through
		// startServices, like any other service's.
		controller = Robolectric.buildService( AudioCacheService.class ).create();
		service = controller.get();

		// Registered after the service's own receivers, so a notification that the service posts
		// for a downloader broadcast is seen before the next broadcast replaces it.
		final IntentFilter filter = new IntentFilter( PREFIX + "FileDownloader.broadcast.PROGRESS" );
		for ( final String action : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED" } )
		{
			filter.addAction( PREFIX + "AudioCache.broadcast." + action );
		}
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( application ).registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( final Context context, final Intent intent )
			{
				// The PROGRESS action is in the filter only to trigger recordNotifications; that
				// broadcast is not kept.
				if ( intent.getAction().startsWith( PREFIX + "AudioCache." ) )
				{
					broadcasts.add( intent );
					System.out.println( intent.getAction().substring( PREFIX.length() ) + describe( intent.getExtras() ) );
				}
				recordNotifications();
			}
		}, filter );
	}

	/**
	 * An intent for the service: the action without its "com.elnerex.com.AudioCache.action."
	 * prefix, and extras as NAME=value without "com.elnerex.com.extra.", true and false as booleans.
	 */
	Intent intent( final String action, final String... extras )
	{
		// The explicit component lets startServices route the intent by class name to the host's
		// controller.
		final Intent intent = new Intent( PREFIX + "AudioCache.action." + action, null, application, AudioCacheService.class );
		for ( final String extra : extras )
		{
			final String name = PREFIX + "extra." + extra.substring( 0, extra.indexOf( '=' ) );
			final String value = extra.substring( extra.indexOf( '=' ) + 1 );
			if ( "true".equals( value ) || "false".equals( value ) )
			{
				// Only the exact lower-case true and false become booleans; TRUE stays a string.
				intent.putExtra( name, Boolean.parseBoolean( value ) );
			}
			else
			{
				intent.putExtra( name, value );
			}
		}
		return intent;
	}

	void start( final String action, final String... extras ) throws Exception
	{
		deliver( intent( action, extras ) );
	}

	void deliver( final Intent intent ) throws Exception
	{
		// Robolectric only queues the started intent; settle then hands it to the service's
		// controller.
		application.startService( intent );
		settle();
	}

	void destroy() throws Exception
	{
		// Destroys the service directly, then settles, so AsyncTasks and jobs still running finish
		// and report.
		controller.destroy();
		settle();
	}

	/**
	 * The AudioCache broadcasts received of the given action, without its
	 * "com.elnerex.com.AudioCache.broadcast." prefix.
	 */
	List< Intent > received( final String action )
	{
		final List< Intent > found = new ArrayList< Intent >();
		for ( final Intent intent : broadcasts )
		{
			if ( intent.getAction().equals( PREFIX + "AudioCache.broadcast." + action ) )
			{
				found.add( intent );
			}
		}
		return found;
	}

	/**
	 * What a client that binds gets: the service, from the binder that onBind returns.
	 */
	@SuppressWarnings( "unchecked" )
	AudioCacheService bind()
	{
		// onBind must return an AudioCacheBinder for a START intent, or the cast throws.
		return ( ( AudioCacheBinder< AudioCacheService > ) service.onBind( intent( "START" ) ) ).getService();
	}

	/**
	 * The statuses that STATUS_CHANGE broadcast for the key, in order.
	 */
	List< String > statuses( final String key )
	{
		final List< String > found = new ArrayList< String >();
		for ( final Intent intent : received( "STATUS_CHANGE" ) )
		{
			if ( key.equals( intent.getStringExtra( PREFIX + "extra.FILE" ) ) )
			{
				found.add( intent.getStringExtra( PREFIX + "extra.STATUS" ) );
			}
		}
		return found;
	}

	int activeNotifications()
	{
		// Counts the notifications currently shown, unlike notifications, which keeps every one
		// ever seen.
		return shadowOf( ( NotificationManager ) application.getSystemService( Context.NOTIFICATION_SERVICE ) ).size();
	}

	void settle() throws Exception
	{
		settle( null );
	}

	/**
	 * Runs until bDone holds or, without it, until all work has ended.
	 */
	void settle( final BooleanSupplier bDone ) throws Exception
	{
		final ShadowLooper looper = shadowOf( Looper.getMainLooper() );
		// 4000 passes with at least 5 ms of sleep each allow at least 20 s before the settle
		// fails.
		for ( int pass = 0; 4000 > pass; ++pass )
		{
			looper.idle();
			// Time passes as on a device, so that a change made after this is newer than the work
			// done so far.
			ShadowSystemClock.advanceBy( Duration.ofMillis( 10 ) );
			// Stops come before starts, so a worker that stopped itself and was started again in
			// the same pass is built anew rather than handed to a destroyed instance.
			recordNotifications();
			stopServices();
			final boolean bStarted = startServices();
			// Without bDone, settling ends only when a pass started nothing, no worker is alive,
			// no AsyncTask is running and the looper has nothing due; with bDone, the caller's
			// condition alone decides.
			if ( ( null != bDone ) ? bDone.getAsBoolean() : ( !bStarted && workers.isEmpty() && ( 0 == runningTasks.get() ) && looper.isIdle() ) )
			{
				return;
			}
			// Gives the real threads time to run between passes.
			Thread.sleep( 5 );
		}
		throw new AssertionError( "the work did not end" );
	}

	private boolean startServices() throws Exception
	{
		boolean bStarted = false;
		for ( Intent intent = shadowOf( application ).getNextStartedService(); null != intent; intent = shadowOf( application ).getNextStartedService() )
		{
			bStarted = true;
			final String name = intent.getComponent().getClassName();
			// The host's own controller takes AudioCacheService, so its starts reach the instance
			// the tests read.
			ServiceController< ? extends Service > target = AudioCacheService.class.getName().equals( name ) ? controller : workers.get( name );
			if ( null == target )
			{
				// Built with the first intent and created once; later starts reuse it while it
				// lives.
				target = Robolectric.buildService( Class.forName( name ).asSubclass( Service.class ), intent ).create();
				workers.put( name, target );
			}
			started.add( name.substring( PREFIX.length() ) );
			// Flags are always 0; the start id is new each time.
			target.withIntent( intent ).startCommand( 0, ++startId );
		}
		return bStarted;
	}

	private void stopServices()
	{
		for ( Intent intent = shadowOf( application ).getNextStoppedService(); null != intent; intent = shadowOf( application ).getNextStoppedService() )
		{
			// Handles stopService calls; workers that called stopSelf are found by the loop below.
			final ServiceController< ? extends Service > worker = workers.remove( intent.getComponent().getClassName() );
			if ( null != worker )
			{
				worker.destroy();
			}
		}
		for ( final Iterator< ServiceController< ? extends Service > > it = workers.values().iterator(); it.hasNext(); )
		{
			final ServiceController< ? extends Service > worker = it.next();
			// A worker calls stopSelf when its last job ends; the shadow records that, and
			// destroying the controller runs the worker's onDestroy.
			if ( shadowOf( worker.get() ).isStoppedBySelf() )
			{
				it.remove();
				worker.destroy();
			}
		}
	}

	private void recordNotifications()
	{
		for ( final Notification notification : shadowOf( ( NotificationManager ) application.getSystemService( Context.NOTIFICATION_SERVICE ) ).getAllNotifications() )
		{
			// The check keeps each notification listed and printed once, however often this runs.
			if ( !notifications.contains( notification ) )
			{
				notifications.add( notification );
				final Bundle extras = notification.extras;
				// A notification without a progress bar prints 0/0, because getInt defaults to 0.
				System.out.println( "notification " + extras.get( Notification.EXTRA_TITLE ) + ": " + extras.get( Notification.EXTRA_TEXT )
					+ " " + extras.getInt( Notification.EXTRA_PROGRESS ) + "/" + extras.getInt( Notification.EXTRA_PROGRESS_MAX ) );
			}
		}
	}

	private static String describe( final Bundle extras )
	{
		final StringBuilder text = new StringBuilder();
		for ( final String key : extras.keySet() )
		{
			// Each extra prints as NAME=value with the extra prefix removed, in the bundle's key
			// order.
			text.append( ' ' ).append( key.replace( PREFIX + "extra.", "" ) ).append( '=' ).append( extras.get( key ) );
		}
		return text.toString();
	}
}
