/* Stand-in for the BFG SDK (not the real library): placement notification names; no placement
 * content is ever served. */
package com.bigfishgames.bfglib;

public class bfgPlacements {
	public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD = "BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD";
	public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE = "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE";
}
