// Stand-in for the Facebook SDK (a sign-in and sharing service that cannot be used here): only
// the members the app calls. The sign-in and share screens are activities started for a result;
// their answer comes back through the activity's onActivityResult and the CallbackManager.
package com.facebook;

public final class FacebookRequestError {
    private final FacebookException exception;

    FacebookRequestError(String message) {
        exception = new FacebookException(message);
    }

    public String getErrorMessage() {
        return exception.getMessage();
    }

    public FacebookException getException() {
        return exception;
    }
}
