/*
 * Reports free bytes on internal and external storage; both public methods pass their root path to
 * one helper, which reads it through StatFs.
 */
package com.welralio.libupdate;

import android.os.Environment;
import android.os.StatFs;

/**
 * 存储空间
 */
public class StorageUtil {
	/** 内部存储可用字节数 */
	public static long getRomAvailableSize() {
		return getAvailableSize(Environment.getDataDirectory().getPath());
	}

	/** 外部存储可用字节数 */
	public static long getSDAvailableSize() {
		return getAvailableSize(Environment.getExternalStorageDirectory().getPath());
	}

	private static long getAvailableSize(String path) {
		StatFs stat = new StatFs(path);
		// Both factors are long, e.g. 2560 available blocks of 4096 bytes give 10,485,760 bytes.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}
}
