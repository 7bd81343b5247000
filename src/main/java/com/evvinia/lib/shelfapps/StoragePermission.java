package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.FileHelper;

/**
 * Whether shared storage may be written. ShelfSettings sets FileHelper.extStorageReady from the
 * runtime permission (ShelfDialogs.hasStoragePermission) when settings load.
 */
public class StoragePermission {
	public static boolean isGranted() {
		return FileHelper.extStorageReady;
	}
}
