// Plain stand-in for Google Play games services, which no reachable registry serves: only what
// GameActivity calls. One local player signs in at once and achievements live in memory.
package com.google.android.gms.appstate;

public class AppStateManager {
	public static final String API = "AppStateManager.API";
	public static final String SCOPE_APP_STATE = "https://www.googleapis.com/auth/appstate";
}
