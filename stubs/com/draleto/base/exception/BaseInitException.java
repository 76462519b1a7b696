// Stand-in for the platform's service bootstrap: thrown when a service cannot start.
package com.draleto.base.exception;

public class BaseInitException extends Exception {

    private static final long serialVersionUID = 1L;

    public BaseInitException(String message) {
        super(message);
    }
}
