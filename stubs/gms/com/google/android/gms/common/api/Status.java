// Plain stand-in for Google Play games services, which no reachable registry serves: only what
// GameActivity calls. One local player signs in at once and achievements live in memory.
package com.google.android.gms.common.api;

public class Status {
	protected boolean success;
	
	public Status(boolean success) {
		this.success = success;
	}
	
	public boolean isSuccess() { return success; }
}
