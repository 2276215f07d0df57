// Plain stand-in for Google Play games services, which no reachable registry serves: only what
// GameActivity calls. One local player signs in at once and achievements live in memory.
package com.google.android.gms.games.achievement;

import java.util.List;

public class AchievementBuffer {
	protected List<Achievement> achievements;
	
	public AchievementBuffer(List<Achievement> achievements) {
		this.achievements = achievements;
	}
	
	public int getCount() { return achievements.size(); }
	public Achievement get(int i) { return achievements.get(i); }
	public void close() { achievements = null; }
}
