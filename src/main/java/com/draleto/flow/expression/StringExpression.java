/*
 * Fills a text template: it evaluates the wrapped expression against the JSON data and replaces
 * every occurrence of the placeholder with the result's text, which is the word null for a null
 * result.
 */
package com.draleto.flow.expression;

import org.codehaus.jackson.JsonNode;

public class StringExpression implements Expression {

	private String value;
	private String placeHolder;
	private Expression expression;


	public StringExpression(String value, String placeHolder, Expression expression) {

		this.value = value;
		this.placeHolder = placeHolder;
		this.expression = expression;
	}

	@Override
	public ValueDescriptor evaluate(JsonNode data) throws ExpressionException {

		ValueDescriptor valueDescriptor = expression.evaluate(data);
		return new ValueDescriptor(value.replace(placeHolder, valueDescriptor.toString()));
	}
}
