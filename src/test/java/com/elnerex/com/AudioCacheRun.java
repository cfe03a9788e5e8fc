/*
 * Uses the host as a command-line driver. Each command in the intents property is split on
 * whitespace into an action and NAME=value extras, then delivered, and the host settles before the
 * next command.
 */
package com.elnerex.com;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Starts the service in its host and delivers the intents of the property "intents", separated by
 * ';', each an action and its extras: DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.mp3; SAVE_CACHE
 * FILENAME=main. Then it destroys the service.
 */
@RunWith( RobolectricTestRunner.class )
public class AudioCacheRun
{
	@Test
	public void run() throws Exception
	{
		final AudioCacheHost host = new AudioCacheHost();
		for ( final String command : System.getProperty( "intents", "" ).split( ";" ) )
		{
			final String[] words = command.trim().split( "\\s+" );
			// An empty property or a trailing ';' gives an empty command, which is skipped here.
			if ( !words[ 0 ].isEmpty() )
			{
				System.out.println( "> " + command.trim() );
				host.start( words[ 0 ], Arrays.copyOfRange( words, 1, words.length ) );
			}
		}
		host.destroy();
	}
}
