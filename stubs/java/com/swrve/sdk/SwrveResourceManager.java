/* Stand-in for the Swrve SDK (not the real library): no resources are ever downloaded, so every
 * lookup answers its default. */
package com.swrve.sdk;

public class SwrveResourceManager {
    public String getAttributeAsString(String resourceId, String attributeId, String defaultValue) {
        return defaultValue;
    }
}
