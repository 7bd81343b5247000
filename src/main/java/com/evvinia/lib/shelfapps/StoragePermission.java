package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.FileHelper;

/**
 * Whether the device storage may be written. ShelfSettings sets FileHelper.extStorageReady from the
 * runtime permission (ShelfDialogs.hasStoragePermission) when settings load; the app's own scoped
 * folders (storage mode 4) need no permission.
 */
public class StoragePermission {
	public static boolean isGranted() {
		return FileHelper.extStorageReady || FileHelper.isScopedOnly();
	}
}
