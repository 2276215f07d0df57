// Plain stand-in for Google Play games services, which no reachable registry serves: only what
// GameActivity calls. One local player signs in at once and achievements live in memory.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
	protected PendingIntent resolution;
	
	public ConnectionResult(PendingIntent resolution) {
		this.resolution = resolution;
	}
	
	public boolean hasResolution() {
		return resolution != null;
	}
	
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}
}
