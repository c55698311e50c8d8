// Stand-in for the games sign-in service (leaderboards and achievements; not served): it signs in,
// keeps the achievements unlocked and the scores sent to it, and hands out its screens' Intents.
package com.google.android.gms.games;

import android.content.Intent;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class GamesService {
	public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	public boolean signedIn;
	public final Set<Integer> achievements = new TreeSet<Integer>();
	/** The best score sent to each leaderboard. */
	public final Map<Integer, Integer> scores = new TreeMap<Integer, Integer>();

	public void signIn() {
		signedIn = true;
	}

	public void unlockAchievement(int achievement) {
		achievements.add(achievement);
	}

	public void submitScore(int leaderboard, int score) {
		Integer best = scores.get(leaderboard);
		if (best == null || score > best)
			scores.put(leaderboard, score);
	}

	public Intent getLeaderboardsIntent() {
		return new Intent(ACTION_SHOW_LEADERBOARDS);
	}

	public Intent getAchievementsIntent() {
		return new Intent(ACTION_SHOW_ACHIEVEMENTS);
	}
}
