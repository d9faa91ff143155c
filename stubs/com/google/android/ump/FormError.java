/* Stand-in for the User Messaging Platform SDK, which is not served here: no consent server or form. */
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
