/* Stand-in for the Amazon GameCircle SDK (not the real library). */
package com.amazon.ags.api;

public enum AmazonGamesFeature {
	Achievements
}
