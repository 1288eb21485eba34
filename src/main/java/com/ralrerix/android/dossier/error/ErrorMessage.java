/*
 * Carries one error's display data from ErrorMapper to DossierErrorHandler: the resolved strings,
 * an image resource, a type that selects the dialog or view, and the ErrorAction handed back to
 * listeners. Values are gathered in Builder and copied field by field when build runs; after that
 * the public fields can still be changed directly.
 */
package com.ralrerix.android.dossier.error;

public class ErrorMessage {

    public String desc;
    public String details;
    public int imageRes;
    public String main;
    public String second;
    public String title;
    // 1, 2: dialogs; 3, 5, 6, 7: full-screen views; 4, 8, 9: nothing shown
    public int type;
    public ErrorAction action;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Builds from an empty builder, giving null strings, image 0, type 0 and a default
     * ErrorAction. Type 0 sends such a message to handleError's fallback dialog.
     */
    public ErrorMessage() {
        this(newBuilder());
    }

    ErrorMessage(Builder builder) {
        this.title = builder.title;
        this.desc = builder.desc;
        this.details = builder.details;
        this.imageRes = builder.imageRes;
        this.main = builder.main;
        this.second = builder.second;
        this.type = builder.type;
        this.action = builder.action;
    }

    public static final class Builder {

        /**
         * Starts non-null, so messages built without setAction still carry an action.
         */
        private ErrorAction action = new ErrorAction();

        private String desc;
        private String details;
        private int imageRes;
        private String main;
        private String second;
        private String title;
        private int type;

        /**
         * Package-private, so code outside this package gets a builder through newBuilder.
         */
        Builder() {
        }

        public Builder setDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public Builder setDetails(String details) {
            this.details = details;
            return this;
        }

        public Builder setMain(String main) {
            this.main = main;
            return this;
        }

        public Builder setSecond(String second) {
            this.second = second;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setImageRes(int imageRes) {
            this.imageRes = imageRes;
            return this;
        }

        public Builder setAction(ErrorAction action) {
            this.action = action;
            return this;
        }

        public ErrorMessage build() {
            return new ErrorMessage(this);
        }
    }
}
