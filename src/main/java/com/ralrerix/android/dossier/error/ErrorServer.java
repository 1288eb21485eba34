/*
 * Immutable description of a failed server call, assembled through Builder and read by
 * ErrorMapper. A non-empty code sends mapping down the code route; otherwise iServerCode selects
 * the case. message drives the text checks, and rendered chooses between the dialog and
 * full-screen forms.
 */
package com.ralrerix.android.dossier.error;

import com.ralrerix.android.infrastructure.InfrastructureException;

public class ErrorServer {

    private String code;
    private String message;
    private int iServerCode;
    private boolean rendered;
    private int statusCode;

    private ErrorServer(Builder builder) {
        this.statusCode = builder.statusCode;
        this.code = builder.code;
        this.iServerCode = builder.iServerCode;
        this.message = builder.message;
        this.rendered = builder.rendered;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getiServerCode() {
        return iServerCode;
    }

    /**
     * Delegates to InfrastructureException.isSessionError with iServerCode; ErrorMapper does not
     * call it.
     */
    public boolean isNoMobilePrivilegeError() {
        return InfrastructureException.isSessionError(iServerCode);
    }

    public boolean rendered() {
        return rendered;
    }

    @Override
    public String toString() {
        // Lists statusCode, code, iServerCode and message, each on its own line; rendered is left
        // out.
        return "\n[statusCode]: " + statusCode +
                "\n[code]: " + code +
                "\n[iServerCode]: " + iServerCode +
                "\n[message]: " + message;
    }

    /**
     * Unset fields stay at Java defaults (null strings, zero codes and rendered false), so an
     * unset iServerCode of 0 reaches mapGenericServer.
     */
    public static final class Builder {
        private String code;
        private String message;
        private int iServerCode;
        private int statusCode;
        private boolean rendered;

        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setIServerCode(int iServerCode) {
            this.iServerCode = iServerCode;
            return this;
        }

        public Builder setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder setRendered(boolean rendered) {
            this.rendered = rendered;
            return this;
        }

        public ErrorServer build() {
            return new ErrorServer(this);
        }
    }
}
