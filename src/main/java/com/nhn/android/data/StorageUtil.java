/*
 * Reports whether external storage is mounted, and whether the internal or external filesystem has
 * room for a given size while keeping 1 MiB free.
 */
package com.nhn.android.data;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {

	private static File getStorageRoot(boolean isExternal) {
		if(isExternal) {
			if(isExternalStorageMounted()) {
				return Environment.getExternalStorageDirectory();
			} else {
				return null;
			}
		} else {
			return Environment.getDataDirectory();
		}
	}
	
	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) == 0;
	}
	
	/**
	 * reserve 1MB for system
	 */
	public static boolean hasEnoughSpace(long size, boolean isExternal) {
		long free = getAvailableBytes(isExternal);
		// For example, a size of 500000 needs more than 1548576 free bytes. An unmounted external
		// root counts as 0 free bytes.
		return (free > size + 1048576);
	}
	
	private synchronized static long getAvailableBytes(boolean isExternal)
	{
		File storage = getStorageRoot(isExternal);
		if (storage == null)
			return 0;

		String pathname = storage.getPath();
		StatFs stat = new StatFs(pathname);
		long blockSize = stat.getBlockSize();
		// blockSize is a long, so the product is computed in long arithmetic.
		return stat.getAvailableBlocks() * blockSize;
	}
}
