/* Stand-in for the Facebook SDK (not the real library). */
package com.facebook.share.model;

public class GameRequestContent {
    private String mMessage;
    private String mTo;
    private String mTitle;
    private String mData;
    private ActionType mActionType;
    private String mObjectId;

    public enum ActionType {
        SEND, ASKFOR, TURN
    }

    public static class Builder {
        private final GameRequestContent mContent = new GameRequestContent();

        public Builder setMessage(String message) {
            mContent.mMessage = message;
            return this;
        }

        public Builder setTo(String to) {
            mContent.mTo = to;
            return this;
        }

        public Builder setTitle(String title) {
            mContent.mTitle = title;
            return this;
        }

        public Builder setData(String data) {
            mContent.mData = data;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            mContent.mActionType = actionType;
            return this;
        }

        public Builder setObjectId(String objectId) {
            mContent.mObjectId = objectId;
            return this;
        }

        /**
         * build() returns the builder's single object, so later setter calls still change it; the
         * Facebook SDK builds a fresh object on each call.
         */
        public GameRequestContent build() {
            return mContent;
        }
    }
}
