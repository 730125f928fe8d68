/* Stand-in for the Facebook SDK (not the real library). */
package com.facebook.share.internal;

public class ShareFeedContent {
    private String mLinkCaption;
    private String mLinkName;
    private String mLinkDescription;
    private String mLink;
    private String mPicture;

    public static class Builder {
        private final ShareFeedContent mContent = new ShareFeedContent();

        public Builder setLinkCaption(String linkCaption) {
            mContent.mLinkCaption = linkCaption;
            return this;
        }

        public Builder setLinkName(String linkName) {
            mContent.mLinkName = linkName;
            return this;
        }

        public Builder setLinkDescription(String linkDescription) {
            mContent.mLinkDescription = linkDescription;
            return this;
        }

        public Builder setLink(String link) {
            mContent.mLink = link;
            return this;
        }

        public Builder setPicture(String picture) {
            mContent.mPicture = picture;
            return this;
        }

        /**
         * build() returns the builder's single object each time, so later setter calls still
         * change it; the Facebook SDK builds a new object on each call.
         */
        public ShareFeedContent build() {
            return mContent;
        }
    }
}
