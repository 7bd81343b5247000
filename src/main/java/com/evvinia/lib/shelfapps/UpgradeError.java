package com.evvinia.lib.shelfapps;

/**
 * Result of the last schema upgrade: the first error, the version reached and the version the
 * upgrade started from.
 */
public class UpgradeError {
	public Exception error = null;
	public int version = 0;
	public int fromVersion = 0;
}
