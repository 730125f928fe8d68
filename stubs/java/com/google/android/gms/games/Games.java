/* Stand-in for Google Play services (not the real library): game calls need a connected client,
 * which the stand-in never has, so each refuses as the real one then does. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    static IllegalStateException notConnected() {
        return new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    public static final class Achievements {
        public static Intent getAchievementsIntent(GoogleApiClient client) {
            throw notConnected();
        }

        public static void setSteps(GoogleApiClient client, String id, int numSteps) {
            throw notConnected();
        }

        public static void unlock(GoogleApiClient client, String id) {
            throw notConnected();
        }
    }

    public static final class Players {
        public static String getCurrentPlayerId(GoogleApiClient client) {
            throw notConnected();
        }

        public static Player getCurrentPlayer(GoogleApiClient client) {
            throw notConnected();
        }
    }
}
