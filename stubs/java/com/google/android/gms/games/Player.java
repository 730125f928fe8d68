/* Stand-in for Google Play services (not the real library): a signed-in player. */
package com.google.android.gms.games;

public interface Player {
    String getDisplayName();
}
