// Plain stand-in for Google Play games services, which no reachable registry serves: only what
// GameActivity calls. One local player signs in at once and achievements live in memory.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Achievements {
	public static class LoadAchievementsResult {
		protected AchievementBuffer achievements;
		public LoadAchievementsResult(AchievementBuffer achievements) { this.achievements = achievements; }
		public AchievementBuffer getAchievements() { return achievements; }
	}
	
	public static class UpdateAchievementResult {
		protected Status status;
		public UpdateAchievementResult(Status status) { this.status = status; }
		public Status getStatus() { return status; }
	}
	
	protected Set<String> unlocked = new LinkedHashSet<String>();
	
	/**
	 * Lists only the ids unlocked since start, as STATE_UNLOCKED, and ignores forceReload and the
	 * client, unlike Play games services, whose load also returns the game's locked and hidden
	 * achievements.
	 */
	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		List<Achievement> list = new ArrayList<Achievement>();
		for (String id : unlocked)
			list.add(new Achievement(id, Achievement.STATE_UNLOCKED));
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new AchievementBuffer(list)));
	}
	
	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
		boolean connected = client.isConnected();
		if (connected)
			unlocked.add(id);
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(new Status(connected)));
	}
	
	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}
}
