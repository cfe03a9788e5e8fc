/*
 * True only when external storage is mounted with read and write access.
 */
package com.elnerex.com;

import android.os.Environment;

public class StorageUtils
{
	public static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}
}
