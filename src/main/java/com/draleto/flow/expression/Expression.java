package com.draleto.flow.expression;

import org.codehaus.jackson.JsonNode;

/**
 * Expression represents a generic expression. It could be mathematical, logical, or a combination of them.
 * Expressions can contain xpath elements which are evaluated against a json object, and constants
 * which can be integers, decimals, boolean or strings.
 */
public interface Expression {
    /**
     * Xpath parts are read from the given data, while constants ignore it.
     */
    ValueDescriptor evaluate(JsonNode data) throws ExpressionException;
}
