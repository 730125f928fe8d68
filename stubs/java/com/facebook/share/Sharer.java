/* Stand-in for the Facebook SDK (not the real library). */
package com.facebook.share;

public interface Sharer {
    class Result {
        private String mPostId;

        public String getPostId() {
            return mPostId;
        }
    }
}
