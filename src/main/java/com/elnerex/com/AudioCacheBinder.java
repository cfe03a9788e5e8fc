/*
 * Carries one service object inside a Binder so that a client in the same process can read it back
 * through getService.
 */
package com.elnerex.com;

import android.os.Binder;

/**
 * Hands the bound service to its client.
 */
public class AudioCacheBinder< T > extends Binder
{
	private final T service;

	public AudioCacheBinder( final T service )
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
