package com.draleto.flow.expression;

import org.codehaus.jackson.JsonNode;

/**
 * BinaryExpression applies an operator to the values of its two sides.
 */
public class BinaryExpression implements Expression {

	private Expression left;
	private Expression right;
	private Operator operator;

	public BinaryExpression(Expression left, Expression right, Operator operator) {

		this.left = left;
		this.right = right;
		this.operator = operator;
	}

	/**
	 * Both sides are evaluated on the same data before the operator is applied.
	 */
	@Override
	public ValueDescriptor evaluate(JsonNode data) throws ExpressionException {

		return operator.apply(left.evaluate(data), right.evaluate(data));
	}
}
