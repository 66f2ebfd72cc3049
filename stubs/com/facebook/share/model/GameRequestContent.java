// Stand-in for the Facebook SDK's GameRequestContent (com.facebook.share.model): what a game
// request says; only its message is used.
package com.facebook.share.model;

public final class GameRequestContent {
    private final String message;

    private GameRequestContent(Builder builder) {
        message = builder.message;
    }

    public String getMessage() {
        return message;
    }

    public static final class Builder {
        private String message;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
