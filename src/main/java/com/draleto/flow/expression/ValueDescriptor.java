/*
 * Wraps one expression value and records its runtime class. That class drives the is-type tests,
 * the as-type accessors, and the compatibility check done before an operator compares two values.
 */
package com.draleto.flow.expression;

import com.draleto.common.reflection.Clazz;

import java.util.Date;

/**
 * Descriptor of data-type value for an expression.
 */
public class ValueDescriptor {

	private Object		value;
	/**
	 * Stays null when the value is null, so isBoolean, isString and isDate are false for such a
	 * descriptor.
	 */
	private Class<?>	type;

	public ValueDescriptor(Object value) {

		this.value = value;
		if (value != null) {
			type = value.getClass();
		}
	}

	public Object getValue() {

		return value;
	}

	public String getType() {

		return type != null ? type.getSimpleName() : null;
	}

	public String getFullType() {

		return type != null ? type.getName() : null;
	}

	/**
	 * Each as-accessor returns null instead of throwing when the stored type does not match.
	 */
	public String asString() {

		if (isString()) {
			return (String) value;
		} else {
			return null;
		}
	}

	public Long asNumber() {

		if (isNumber()) {
			return (Long) value;
		} else {
			return null;
		}
	}

	public Double asDecimal() {

		if (isDecimal()) {
			return (Double) value;
		} else {
			return null;
		}
	}

	public Boolean asBoolean() {

		if (isBoolean()) {
			return (Boolean) value;
		} else {
			return null;
		}
	}

	/**
	 * A whole number is read as milliseconds since the epoch, so 86400000 becomes one day after
	 * it.
	 */
	public Date asDate() {

		if (isDate()) {
			return (Date) value;
		} else if (isNumber()) {
			return new Date(asNumber().longValue());
		} else {
			return null;
		}
	}

	public boolean isNull() {

		return value == null;
	}

	public boolean isNumber() {

		return Clazz.isNumber(type);
	}

	public boolean isDecimal() {

		return Clazz.isDecimal(type);
	}

	public boolean isBoolean() {

		return Boolean.class.equals(type);
	}

	public boolean isString() {

		return String.class.equals(type);
	}

	public boolean isDate() {

		return Date.class.equals(type);
	}

	/**
	 * A null type, meaning a null value, pairs only with another null, a String or a Date. Whole
	 * numbers pair with Dates in either order, and classes related by inheritance also pair.
	 */
	public boolean isCompatible(ValueDescriptor descriptor) {

		if (type == null) {
			if (descriptor.type == null) {
				return true;
			} else {
				return descriptor.isString() || descriptor.isDate();
			}
		} else if (descriptor.type == null) {
			return isString() || isDate();
		} else if (type.equals(descriptor.type)) {
			return true;
		} else if ((isNumber() && descriptor.isNumber()) || (isDate() && descriptor.isNumber()) || (isNumber() && descriptor.isDate())) {
			return true;
		} else if (isDecimal() && descriptor.isDecimal()) {
			return true;
		} else if (type.isAssignableFrom(descriptor.type) || descriptor.type.isAssignableFrom(type)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {

		// Gives the text 'null' for a null value, and StringExpression inserts that text as it is.
		return value == null ? "null" : value.toString();
	}
}
