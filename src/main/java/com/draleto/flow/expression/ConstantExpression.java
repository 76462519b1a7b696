/*
 * Turns the text of one operand into a fixed value once, at construction, and returns that same
 * value on every evaluation, whatever JSON is passed.
 */
package com.draleto.flow.expression;

import com.draleto.common.reflection.Clazz;
import com.draleto.common.util.DateUtils;

import org.codehaus.jackson.JsonNode;

/**
 * ConstantExpression is the class that represent the value of an expression with no operators nor parenthesis.
 * Values are null, booleans, integers, decimals, dates and strings.
 */
public class ConstantExpression implements Expression {

    private ValueDescriptor value;

    public ConstantExpression(String value){
        if(ExpressionParser.isNull(value)){
            this.value = new ValueDescriptor(null);
        }
        else if(value.startsWith("\"") && value.endsWith("\"")){
            // Text wrapped in double quotes is kept as a string without the quotes, so "abc"
            // becomes abc; ExpressionParser hands literals over with their quotes still on.
            this.value = new ValueDescriptor(value.substring(1, value.length() - 1));
        }
        else {
            // Other text is tried as a boolean, then an integer, then a decimal, then a date; each
            // step runs only when the one before it returned null.
            Object data = Clazz.toBoolean(value);
            if (data == null) {
                data = Clazz.toNumber(value);
                if (data == null) {
                    data = Clazz.toDecimal(value);
                    if (data == null) {
                        data = DateUtils.getDateFromString(value);
                    }
                }
            }
            this.value = new ValueDescriptor(data);
        }
    }

    public ValueDescriptor getConstant(){
        return value;
    }

    @Override
    public ValueDescriptor evaluate(JsonNode data){
       return value;
    }

    @Override
    public String toString(){
        return value.toString();
    }
}
