/*
 * Runs a loopback HTTP server that the download tests fetch audio from, so they have known bytes
 * and known failures. The first call to uri starts the server, and every later call reuses it.
 * handle picks the status code, content type and length from the path and the Accept header. body
 * gives tests the exact bytes each path serves. The server and its thread pool are static state
 * shared by every test in the JVM.
 */
package com.elnerex.com;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * Stands in for the audio host: an HTTP server on this machine. /missing.mp3 answers 404,
 * /page.mp3 serves text/html, /slow.mp3 trickles after its first bytes; any other path serves the
 * audio that body gives. A request that does not accept audio gets 406.
 */
class AudioServer
{
	/**
	 * Null until the first uri call, then shared, so every URI a test builds points at the same
	 * port.
	 */
	private static HttpServer server;

	static synchronized String uri( final String path ) throws IOException
	{
		if ( null == server )
		{
			server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
			// A cached pool gives each exchange its own thread as needed, so a trickling /slow.mp3
			// does not stall other requests.
			server.setExecutor( Executors.newCachedThreadPool() );
			server.createContext( "/", AudioServer::handle );
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Repeats the path 3000 times, so each path gets distinct, predictable bytes: "/a.mp3" is 6
	 * bytes, giving 18000.
	 */
	static byte[] body( final String path )
	{
		return path.repeat( 3000 ).getBytes( StandardCharsets.UTF_8 );
	}

	private static void handle( final HttpExchange exchange ) throws IOException
	{
		final String path = exchange.getRequestURI().getPath();
		final String accept = exchange.getRequestHeaders().getFirst( "Accept" );
		// /missing.mp3 is tested first, so it answers 404 even when Accept is absent. A length of
		// -1 sends no body.
		if ( "/missing.mp3".equals( path ) || ( null == accept ) || !accept.startsWith( "audio/" ) )
		{
			exchange.sendResponseHeaders( "/missing.mp3".equals( path ) ? 404 : 406, -1 );
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set( "Content-Type", "/page.mp3".equals( path ) ? "text/html; charset=utf-8" : "audio/mpeg" );
		final byte[] body = body( path );
		// /slow.mp3 promises twice its 27000 bytes. The loop then resends the body in 100-byte
		// pieces every 20 ms: 270 pieces, about 5.4 s. Because 27000 is a multiple of 100, no
		// piece runs past the array.
		exchange.sendResponseHeaders( 200, "/slow.mp3".equals( path ) ? 2 * body.length : body.length );
		try ( OutputStream out = exchange.getResponseBody() )
		{
			out.write( body );
			out.flush();
			for ( int sent = 0; "/slow.mp3".equals( path ) && ( sent < body.length ); sent += 100 )
			{
				LockSupport.parkNanos( TimeUnit.MILLISECONDS.toNanos( 20 ) );
				out.write( body, sent, 100 );
				out.flush();
			}
		}
	}
}
