package com.evvinia.lib.utility;

/** FileHelper2 under the name AppState uses. */
public class TempFileHelper extends FileHelper2 {
}
