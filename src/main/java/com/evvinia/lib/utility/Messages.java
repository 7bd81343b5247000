package com.evvinia.lib.utility;

/** UiUtils under the name BarcodeScanner uses. */
public class Messages extends UiUtils {
}
