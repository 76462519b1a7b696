package com.draleto.flow.expression;

import com.draleto.common.exceptions.ParseException;

import java.util.Date;

/**
 * List of managed operators in the flow expressions.
 */
public enum Operator {

	/**
	 * Symbols are matched case-insensitively by isOfSymbol. None of them contains a letter, so
	 * matching is effectively exact.
	 */
	Or("||"),
	And("&&"),
	Equal("=="),
	NotEqual("!="),
	Greater(">"),
	GreaterOrEqual(">="),
	Less("<"),
	LessOrEqual("<=");

	private final String symbol;

	private Operator(String symbol) {

		this.symbol = symbol;
	}

	/**
	 * Accepts only the symbols listed above. Anything else, including null (equalsIgnoreCase
	 * returns false for it), ends in a ParseException.
	 */
	public static Operator fromString(String value) throws ParseException {

		if (Or.isOfSymbol(value)) {
			return Or;
		}
		if (And.isOfSymbol(value)) {
			return And;
		}
		if (Equal.isOfSymbol(value)) {
			return Equal;
		}
		if (NotEqual.isOfSymbol(value)) {
			return NotEqual;
		}
		if (Greater.isOfSymbol(value)) {
			return Greater;
		}
		if (GreaterOrEqual.isOfSymbol(value)) {
			return GreaterOrEqual;
		}
		if (Less.isOfSymbol(value)) {
			return Less;
		}
		if (LessOrEqual.isOfSymbol(value)) {
			return LessOrEqual;
		}
		throw new ParseException(String.format("Unsupported symbol '%s'.", value));
	}

	/**
	 * Or and And come first. Each two-character symbol stays ahead of its one-character prefix,
	 * since ">" also occurs inside ">=" and "<" inside "<=".
	 */
	public static Operator[] getByPriority() {

		return new Operator[] {
				Or,
				And,
				GreaterOrEqual,
				LessOrEqual,
				Equal,
				NotEqual,
				Greater,
				Less
		};
	}

	/**
	 * Null operands never throw. Any comparison yields false, so null == null is false, while Or
	 * and And yield a Java null instead of a descriptor. Compatibility is checked before dispatch,
	 * so the type branches below can read right with the same accessor as left.
	 */
	public ValueDescriptor apply(ValueDescriptor left, ValueDescriptor right) throws ExpressionException {

		if (left.isNull() || right.isNull()) {
			if (isEqualityOperator()) {
				return new ValueDescriptor(false);
			} else {
				return null;
			}
		} else if (!left.isCompatible(right)) {
			throw new ExpressionException(null, "Values must be of the same type: %s <> %s.", left.getType(), right.getType());
		} else if (left.isDate() || right.isDate()) {
			validateOperatorForDate();
			return applyOnDates(left, right);
		} else if (left.isNumber()) {
			validateOperatorForNumber();
			return applyOnNumbers(left, right);
		} else if (left.isDecimal()) {
			validateOperatorForDecimal();
			return applyOnDecimals(left, right);
		} else if (left.isString()) {
			validateOperatorForString();
			return applyOnStrings(left, right);
		} else if (left.isBoolean()) {
			validateOperatorForBoolean();
			return applyOnBooleans(left, right);
		} else {
			throw new UnsupportedOperationException(String.format("The value type '%s' is not supported.", left.getFullType()));
		}
	}

	/**
	 * Covers all six comparisons, not just == and !=. apply relies on this to return false for
	 * null operands.
	 */
	public boolean isEqualityOperator() {

		return Greater == this || GreaterOrEqual == this || Equal == this || NotEqual == this || Less == this || LessOrEqual == this;
	}

	public boolean isLogicalOperator() {

		return Or == this || And == this;
	}

	public boolean isOfSymbol(String value) {

		return symbol.equalsIgnoreCase(value);
	}

	/**
	 * The symbol is also what the error messages print.
	 */
	@Override
	public String toString() {

		return symbol;
	}

	private void validateOperatorForDate() throws ExpressionException {

		if (Or == this || And == this) {
			throw new ExpressionException(null, "The specified operator %s is not allowed for dates.", toString());
		}
	}

	private void validateOperatorForNumber() throws ExpressionException {

		if (Or == this || And == this) {
			throw new ExpressionException(null, "The specified operator %s is not allowed for numbers.", toString());
		}
	}

	private void validateOperatorForDecimal() throws ExpressionException {

		if (Or == this || And == this) {
			throw new ExpressionException(null, "The specified operator %s is not allowed for floating numbers.", toString());
		}
	}

	/**
	 * Strings support only equality, never ordering.
	 */
	private void validateOperatorForString() throws ExpressionException {

		if (Equal == this || NotEqual == this) {
			// Valid operations.
		} else {
			throw new ExpressionException(null, "The specified operator %s is not allowed for strings.", toString());
		}
	}

	private void validateOperatorForBoolean() throws ExpressionException {

		if (Or == this || And == this || Equal == this || NotEqual == this) {
			// Valid operations.
		} else {
			throw new ExpressionException(null, "The specified operator %s is not allowed for booleans.", toString());
		}
	}

	private ValueDescriptor applyOnDates(ValueDescriptor left, ValueDescriptor right) throws ExpressionException {

		Date leftDate = left.asDate();
		Date rightDate = right.asDate();

		switch (this) {
			case Equal:
				// compareTo works to the millisecond, so dates 1 ms apart are not equal.
				return new ValueDescriptor(leftDate.compareTo(rightDate) == 0);
			case NotEqual:
				return new ValueDescriptor(leftDate.compareTo(rightDate) != 0);
			case Greater:
				return new ValueDescriptor(leftDate.compareTo(rightDate) > 0);
			case GreaterOrEqual:
				return new ValueDescriptor(leftDate.compareTo(rightDate) >= 0);
			case Less:
				return new ValueDescriptor(leftDate.compareTo(rightDate) < 0);
			case LessOrEqual:
				return new ValueDescriptor(leftDate.compareTo(rightDate) <= 0);
			default:
				throw new ExpressionException(null, "The specified operator %s is not allowed for dates.", toString());
		}
	}

	private ValueDescriptor applyOnNumbers(ValueDescriptor left, ValueDescriptor right) throws ExpressionException {

		long leftNumber = left.asNumber();
		long rightNumber = right.asNumber();

		switch (this) {
			case Equal:
				return new ValueDescriptor(leftNumber == rightNumber);
			case NotEqual:
				return new ValueDescriptor(leftNumber != rightNumber);
			case Greater:
				return new ValueDescriptor(leftNumber > rightNumber);
			case GreaterOrEqual:
				return new ValueDescriptor(leftNumber >= rightNumber);
			case Less:
				return new ValueDescriptor(leftNumber < rightNumber);
			case LessOrEqual:
				return new ValueDescriptor(leftNumber <= rightNumber);
			default:
				throw new ExpressionException(null, "The specified operator %s is not allowed for numbers.", toString());
		}
	}

	private ValueDescriptor applyOnDecimals(ValueDescriptor left, ValueDescriptor right) throws ExpressionException {

		double leftNumber = left.asDecimal();
		double rightNumber = right.asDecimal();

		switch (this) {
			case Equal:
				return new ValueDescriptor(leftNumber == rightNumber);
			case NotEqual:
				return new ValueDescriptor(leftNumber != rightNumber);
			case Greater:
				return new ValueDescriptor(leftNumber > rightNumber);
			case GreaterOrEqual:
				return new ValueDescriptor(leftNumber >= rightNumber);
			case Less:
				return new ValueDescriptor(leftNumber < rightNumber);
			case LessOrEqual:
				return new ValueDescriptor(leftNumber <= rightNumber);
			default:
				throw new ExpressionException(null, "The specified operator %s is not allowed for floating numbers.", toString());
		}
	}

	private ValueDescriptor applyOnStrings(ValueDescriptor left, ValueDescriptor right) throws ExpressionException {

		String leftValue = (String) left.getValue();
		String rightValue = (String) right.getValue();

		switch (this) {
			case Equal:
				// The comparison ignores case, so "ABC" == "abc" is true.
				return new ValueDescriptor(leftValue.equalsIgnoreCase(rightValue));
			case NotEqual:
				return new ValueDescriptor(!leftValue.equalsIgnoreCase(rightValue));
			default:
				throw new ExpressionException(null, "The specified operator %s is not allowed for strings.", toString());
		}
	}

	private ValueDescriptor applyOnBooleans(ValueDescriptor left, ValueDescriptor right) throws ExpressionException {

		boolean leftValue = (Boolean) left.getValue();
		boolean rightValue = (Boolean) right.getValue();

		// Both operands are already evaluated, so Or and And do not short-circuit here.
		switch (this) {
			case Equal:
				return new ValueDescriptor(leftValue == rightValue);
			case NotEqual:
				return new ValueDescriptor(leftValue != rightValue);
			case Or:
				return new ValueDescriptor(leftValue || rightValue);
			case And:
				return new ValueDescriptor(leftValue && rightValue);
			default:
				throw new ExpressionException(null, "The specified operator %s is not allowed for strings.", toString());
		}
	}
}
