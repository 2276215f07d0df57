// Plain stand-in for Google Play games services, which no reachable registry serves: only what
// GameActivity calls. One local player signs in at once and achievements live in memory.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		int CAUSE_SERVICE_DISCONNECTED = 1;
		int CAUSE_NETWORK_LOST = 2;
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}
	
	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
	
	public static class Builder {
		protected ConnectionCallbacks callbacks;
		
		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
		}
		public Builder addApi(String api) { return this; }
		public Builder addScope(String scope) { return this; }
		public GoogleApiClient build() { return new GoogleApiClient(callbacks); }
	}
	
	protected ConnectionCallbacks callbacks;
	protected boolean connected = false;
	
	protected GoogleApiClient(ConnectionCallbacks callbacks) {
		this.callbacks = callbacks;
	}
	
	public void connect() {
		connected = true;
		// Calls onConnected at once, unlike the real client, which answers later or fails.
		callbacks.onConnected(null);
	}
	public void disconnect() { connected = false; }
	public boolean isConnected() { return connected; }
	public boolean isConnecting() { return false; }
}
