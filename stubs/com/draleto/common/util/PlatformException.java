// Stand-in for the platform's common library: the checked exception of its services.
package com.draleto.common.util;

public class PlatformException extends Exception {

    private static final long serialVersionUID = 1L;

    public PlatformException(Throwable cause) {
        super(cause);
    }
}
