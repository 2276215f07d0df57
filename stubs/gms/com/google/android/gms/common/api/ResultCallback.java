// Plain stand-in for Google Play games services, which no reachable registry serves: only what
// GameActivity calls. One local player signs in at once and achievements live in memory.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
	void onResult(R result);
}
