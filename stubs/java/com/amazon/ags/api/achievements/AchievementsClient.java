/* Stand-in for the Amazon GameCircle SDK (not the real library). */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.RequestResponse;

public interface AchievementsClient {
	AGResponseHandle<RequestResponse> showAchievementsOverlay();

	AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete);
}
