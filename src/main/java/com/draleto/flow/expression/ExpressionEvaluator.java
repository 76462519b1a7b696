package com.draleto.flow.expression;

import org.codehaus.jackson.JsonNode;

/**
 * ExpressionEvaluator parses an expression and evaluates it against a json node.
 */
public class ExpressionEvaluator {

    private ExpressionEvaluator(){

    }

    /**
     * Parses the text again on every call and throws IllegalArgumentException for null or empty
     * text.
     */
    public static ValueDescriptor evaluate(String expression, JsonNode jsonNode) throws ExpressionException {
        Expression exp = ExpressionParser.parse(expression);
        if(exp != null){
            return exp.evaluate(jsonNode);
        }
        return null;
    }
}
