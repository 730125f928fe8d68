/* Stand-in for Google Play services (not the real library): names an API a client asks for. */
package com.google.android.gms.common.api;

public final class Api {
    public Api(String name) {
    }
}
