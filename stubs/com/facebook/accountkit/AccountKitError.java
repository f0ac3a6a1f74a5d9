// Stand-in for Facebook AccountKit's com.facebook.accountkit.AccountKitError: why an AccountKit
// sign-in failed, with its type. Nothing here signs in with AccountKit, so none is ever made.
package com.facebook.accountkit;

public final class AccountKitError {

    public enum Type {
        INTERNAL_ERROR("An internal error occurred");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;

    public AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return errorType + ": " + errorType.getMessage();
    }
}
