package com.draleto.flow.expression;

/**
 * Represents a generic exception throwed during a mathematical
 * or logical expression evaluation.
 *
 **/
public class ExpressionException extends Exception{

    private static final long serialVersionUID = 1127727222279359542L;

    /**
     * The message is format filled with args, so a %s marker without a matching argument makes
     * String.format throw.
     */
    public ExpressionException(Throwable cause, String format, String ...args){
        super(String.format(format, args), cause);
    }
}
