// Plain stand-in for Google Play games services, which no reachable registry serves: only what
// GameActivity calls. One local player signs in at once and achievements live in memory.
package com.google.android.gms.games.achievement;

public class Achievement {
	public static final int STATE_UNLOCKED = 0;
	
	protected String id;
	protected int state;
	
	public Achievement(String id, int state) {
		this.id = id;
		this.state = state;
	}
	
	public String getAchievementId() { return id; }
	public int getState() { return state; }
}
