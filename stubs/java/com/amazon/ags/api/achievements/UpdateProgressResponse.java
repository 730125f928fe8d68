/* Stand-in for the Amazon GameCircle SDK (not the real library). */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.RequestResponse;

public interface UpdateProgressResponse extends RequestResponse {
}
