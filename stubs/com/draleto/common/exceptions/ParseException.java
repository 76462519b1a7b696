// Stand-in for the platform's common library: the checked exception of its parsers.
package com.draleto.common.exceptions;

public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
