/* Stand-in for Google Play services (not the real library): nobody is signed in, so every
 * connect() ends, on the main looper, in a SIGN_IN_REQUIRED failure with a sign-in resolution. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    // No activity handles this; the host answers it.
    private static final String ACTION_SIGN_IN = "com.google.android.gms.standin.SIGN_IN";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<Api> mApis = new ArrayList<>();
        private final List<Scope> mScopes = new ArrayList<>();
        /**
         * Connection callbacks are stored but never invoked, because connect() always ends in
         * failure, unlike a real client that calls onConnected once signed in.
         */
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
        private View mViewForPopups;

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            mScopes.add(scope);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public Builder setViewForPopups(View view) {
            mViewForPopups = view;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder mConfig;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;

    private GoogleApiClient(Builder config) {
        mConfig = config;
    }

    public void connect() {
        mConnecting = true;
        // No connection is attempted; the failure is posted to the main looper, so it arrives
        // after connect() returns, even when connect() is called on the main thread.
        mHandler.post(() -> {
            if (!mConnecting) {
                return; // disconnected meanwhile
            }
            mConnecting = false;
            ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(ACTION_SIGN_IN));
            // Listeners are walked over a copy, so one that adds a listener while being called
            // does not disturb this loop.
            for (OnConnectionFailedListener listener : new ArrayList<>(mConfig.mFailedListeners)) {
                listener.onConnectionFailed(result);
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
    }

    public boolean isConnected() {
        return false; // no account is ever signed in
    }

    public boolean isConnecting() {
        return mConnecting;
    }
}
