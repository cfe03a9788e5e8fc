/*
 * Runs each start request as a Job thread that calls the subclass's work and broadcasts the Intent
 * it returns. Job.end, an atomic flag, chooses between the job's own result and the CANCELLED that
 * onDestroy sends, so each request gets exactly one final broadcast. The jobs set is touched only
 * on the main thread: onStartCommand adds a job, and a posted Runnable removes it and stops the
 * service once the set is empty.
 */
package com.elnerex.com;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the worker services. Each start runs its request on a thread of its own. The one result
 * that ends it is broadcast through LocalBroadcastManager as "com.elnerex.com.<worker
 * class>.broadcast.<result>", category DEFAULT, with the request's extras; a request still running
 * when the service is stopped ends as CANCELLED. The service stops itself when its last request
 * has ended.
 */
abstract class AudioCacheWorker extends Service
{
	/**
	 * One request: its intent, plus the flag that marks it ended.
	 */
	class Job extends Thread
	{
		final Intent request;

		/**
		 * Set once, by whichever of run and onDestroy ends the job first.
		 */
		private final AtomicBoolean bEnded = new AtomicBoolean();

		Job( final Intent request )
		{
			this.request = request;
		}

		/**
		 * True once the job has ended, by its result or by being cancelled.
		 */
		boolean isEnded()
		{
			return bEnded.get();
		}

		/**
		 * True for the first caller only, whose result is then the job's one broadcast.
		 */
		private boolean end()
		{
			return bEnded.compareAndSet( false, true );
		}

		@Override
		public void run()
		{
			// work runs to its end even if the job was cancelled meanwhile; end then drops its
			// result.
			final Intent result = work( this );
			if ( end() )
			{
				broadcastManager.sendBroadcast( result );
			}
			// Posted to the main looper because jobs is a plain HashSet owned by that thread.
			mainHandler.post( new Runnable()
			{
				@Override
				public void run()
				{
					// remove fails once onDestroy has cleared the set, so a job that finishes
					// after destruction does not stop the service again.
					if ( jobs.remove( Job.this ) && jobs.isEmpty() )
					{
						// Removes the notification that onStartCommand posted for a foreground
						// worker before the service stops.
						stopForeground( true );
						stopSelf();
					}
				}
			} );
		}
	}

	/**
	 * Started with startForegroundService, so startForeground is called at once.
	 */
	private final boolean bForeground;

	/**
	 * The jobs in flight, touched on the main thread only.
	 */
	private final Set< Job > jobs = new HashSet< Job >();

	private final Handler mainHandler = new Handler( Looper.getMainLooper() );

	/**
	 * Set in onCreate, before any job can start, since jobs start only from onStartCommand.
	 */
	LocalBroadcastManager broadcastManager;

	AudioCacheWorker( final boolean bForeground )
	{
		this.bForeground = bForeground;
	}

	/**
	 * Does the request's work off the main thread and returns its result.
	 */
	abstract Intent work( Job job );

	/**
	 * Stops a job's work when the service is stopped before the job has ended.
	 */
	void cancel( final Job job )
	{
	}

	/**
	 * For FileDownloader and the name ERROR the action is
	 * com.elnerex.com.FileDownloader.broadcast.ERROR. Every request extra is copied, so receivers
	 * can tell which request ended.
	 */
	final Intent result( final Job job, final String name )
	{
		final Intent intent = new Intent( "com.elnerex.com." + getClass().getSimpleName() + ".broadcast." + name );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtras( job.request );
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public IBinder onBind( final Intent intent )
	{
		// Workers are only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
	{
		// Every start of a foreground worker posts the notification again under the same id, so
		// concurrent requests show a single notification.
		if ( bForeground )
		{
			// Each worker has a notification id of its own, apart from the service's download
			// notification, on the channel that AudioCacheService creates.
			startForeground( getClass().getName().hashCode(), new NotificationCompat.Builder( this, "audio_cache" )
				.setContentTitle( getString( R.string.audio_manager_notification_channel ) )
				.setSmallIcon( android.R.drawable.stat_sys_download )
				.build() );
		}
		final Job job = new Job( intent );
		jobs.add( job );
		job.start();
		// Not sticky, so the system does not restart a killed worker with a null intent, which
		// would reach Job as its request.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		for ( final Job job : jobs )
		{
			// end fails for jobs that have already broadcast their own result, so those jobs are
			// not reported twice.
			if ( job.end() )
			{
				// cancel runs on the main thread while the job's thread may still be inside work.
				cancel( job );
				broadcastManager.sendBroadcast( result( job, "CANCELLED" ) );
			}
		}
		// Once the set is cleared, later remove calls from jobs fail, which keeps them from
		// calling stopSelf.
		jobs.clear();
		super.onDestroy();
	}
}
