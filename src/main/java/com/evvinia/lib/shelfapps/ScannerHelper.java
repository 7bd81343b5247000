package com.evvinia.lib.shelfapps;

/**
 * ScanController under the name the item editor calls it by.
 */
public class ScannerHelper extends ScanController {
}
