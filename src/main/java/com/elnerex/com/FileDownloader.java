/*
 * Each request opens an HttpURLConnection, rejects responses that are not 2xx or whose MIME type
 * is listed, and then copies the body to the target file in 8192-byte chunks. The job's ended flag
 * is checked between chunks. A request ends with DOWNLOADED, or with ERROR and an ERROR_MESSAGE. A
 * cancel from onDestroy deletes the partial file, and the copy loop then stops with an exception
 * whose ERROR result end discards.
 */
package com.elnerex.com;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), several at once, and broadcasts DOWNLOADING when the
 * transfer starts and PROGRESS as bytes arrive. A failed download leaves no file behind.
 */
public class FileDownloader extends AudioCacheWorker
{
	public FileDownloader()
	{
		// Not foreground, so no notification is posted for download jobs.
		super( false );
	}

	@Override
	Intent work( final Job job )
	{
		final File target = new File( job.request.getStringExtra( "com.elnerex.com.extra.TO_PATH" ) );
		HttpURLConnection connection = null;
		try
		{
			connection = ( HttpURLConnection ) new URL( job.request.getStringExtra( "com.elnerex.com.extra.FROM_URI" ) ).openConnection();
			connection.setRequestProperty( "Accept", job.request.getStringExtra( "com.elnerex.com.extra.ACCEPT_HEADER" ) );
			final int responseCode = connection.getResponseCode();
			// Integer division keeps the hundreds digit: 206 / 100 is 2 and passes, while 404 /
			// 100 is 4 and ends the job.
			if ( 2 != ( responseCode / 100 ) )
			{
				return error( job, responseCode + " " + connection.getResponseMessage() );
			}

			// A Content-Type such as "text/html; charset=utf-8" is matched on its type alone.
			final String contentType = connection.getContentType();
			final ArrayList< String > unacceptableTypes = job.request.getStringArrayListExtra( "com.elnerex.com.extra.UNACCEPTABLE_MIME_TYPES" );
			// text/HTML; charset=utf-8 is compared as text/html, so the list must hold lower-case
			// types.
			if ( ( null != contentType ) && ( null != unacceptableTypes ) && unacceptableTypes.contains( contentType.split( ";" )[ 0 ].trim().toLowerCase( Locale.ROOT ) ) )
			{
				return error( job, "Unacceptable content type " + contentType );
			}

			// Sent only after both checks, so a rejected response never reports DOWNLOADING.
			broadcastManager.sendBroadcast( result( job, "DOWNLOADING" ) );
			// This is -1 when the server sends no length, and receivers then get -1 as
			// TOTAL_BYTES.
			final long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			// FileOutputStream creates or truncates the target; the parent folder must already
			// exist.
			try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( target ) )
			{
				final byte[] buffer = new byte[ 8192 ];
				for ( int count = in.read( buffer ); -1 != count; count = in.read( buffer ) )
				{
					// Checked before each write, so once cancel has deleted the file no further
					// chunk is written to it.
					if ( job.isEnded() )
					{
						throw new InterruptedIOException( "cancelled" );
					}
					out.write( buffer, 0, count );
					progressBytes += count;
					// One broadcast per chunk read: a 20000-byte body read in full buffers reports
					// 8192, 16384 and 20000, though read may return fewer bytes per call.
					broadcastManager.sendBroadcast( result( job, "PROGRESS" )
						.putExtra( "com.elnerex.com.extra.PROGRESS_BYTES", progressBytes )
						.putExtra( "com.elnerex.com.extra.TOTAL_BYTES", totalBytes ) );
				}
			}
			return result( job, "DOWNLOADED" );
		}
		catch ( final IOException | RuntimeException exc )
		{
			// A cancelled download's file was deleted by cancel, and may already be a new one.
			if ( !job.isEnded() )
			{
				target.delete();
			}
			// For a cancelled job, end discards this result, because onDestroy has already
			// broadcast CANCELLED.
			return error( job, exc.toString() );
		}
		finally
		{
			if ( null != connection )
			{
				// Runs on every path, including the early error returns.
				connection.disconnect();
			}
		}
	}

	/**
	 * The transfer stops when its next bytes arrive; its partial file is deleted now.
	 */
	@Override
	void cancel( final Job job )
	{
		new File( job.request.getStringExtra( "com.elnerex.com.extra.TO_PATH" ) ).delete();
	}

	private Intent error( final Job job, final String errorMessage )
	{
		// ERROR_MESSAGE holds the status line, the rejected type or the exception's toString.
		return result( job, "ERROR" ).putExtra( "com.elnerex.com.extra.ERROR_MESSAGE", errorMessage );
	}
}
