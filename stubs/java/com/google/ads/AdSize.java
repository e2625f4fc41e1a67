/*
 * Sizes carry no dimensions here, unlike the library's.
 */
package com.google.ads;

/**
 * Stand-in for the legacy ad SDK's banner sizes.
 */
public class AdSize {

	public static final AdSize BANNER = new AdSize();
	public static final AdSize IAB_LEADERBOARD = new AdSize();
}
