/*
 * A mutable record of one key's download state, serializable so that AudioCacheMap can persist it.
 * Its fields are volatile because worker threads read what the service writes.
 */
package com.elnerex.com;

import java.io.Serializable;

/**
 * What an AudioCacheMap records of one key.
 */
public class CacheItem implements Serializable
{
	public enum CacheItemStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public volatile CacheItemStatus status = CacheItemStatus.READY;

	public volatile boolean bDownloaded;

	public volatile int progress;

	public volatile String extension = "";

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
