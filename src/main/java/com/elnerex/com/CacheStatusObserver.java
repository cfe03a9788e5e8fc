/*
 * Lets a single listener be attached, which receives a key and its new status on each status
 * change.
 */
package com.elnerex.com;

public interface CacheStatusObserver
{
	interface CacheStatusListener
	{
		void onStatusChanged( String filename, CacheItem.CacheItemStatus status );
	}

	void setStatusListener( CacheStatusListener listener );
}
