package com.evvinia.lib.centraldata;

/**
 * Reply of a cloud call: success, the error message of a failure, the optional result count
 * and the records. ok, text and lines are the same values under the names CloudSync reads,
 * filled by CentralData.callCloud.
 */
public class CloudResponse {
	public boolean success = false;
	public String error = "";
	public String resultCount = "";
	public String[] parts = null;

	public boolean ok = false;
	public String text = "";
	public String[] lines = null;

	CloudResponse copyToAliases() {
		ok = success;
		text = resultCount;
		lines = parts;
		return this;
	}
}
