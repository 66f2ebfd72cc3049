// Stand-in for the Facebook SDK's FacebookException (com.facebook): the error a login fails with.
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
