/*
 * Resolves a dotted path with bracket steps, such as a.b[0] or items[id=="7"].name, against a JSON
 * tree and wraps the value it reaches. evaluate calls next repeatedly. Each call reads one step
 * from the front of the expression field, moves to the matching child node, and shortens the
 * field. A missing child ends the walk with a null value. Because the field is consumed, an
 * instance resolves its path once, and a later call starts from whatever text remains.
 */
package com.draleto.flow.expression;

import com.draleto.common.reflection.Clazz;

import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;

/**
 * This {@link Expression} implementation is based on the XPath specifications.
 */
public class XPathExpression implements Expression {

	/**
	 * Bracket conditions support only the == comparison.
	 */
	private static final Pattern OPERATOR_SPLIT = Pattern.compile("==");

	private String expression;

	public XPathExpression(String expression) {

		this.expression = expression;
	}

	@Override
	public ValueDescriptor evaluate(JsonNode data) {

		// Each next() call consumes the front of expression, and the loop stops once it is null or
		// empty, or once a segment is missing, which gives a null value.
		JsonNode node = data;
		while (node != null && hasNext()) {
			node = next(node);
		}
		return getValue(node);
	}

	private boolean hasNext() {

		return expression != null && !expression.isEmpty();
	}

	private JsonNode next(JsonNode data) {

		int index;
		// A step ends at the first '.' or '['. When neither is present, index stays 0 and the rest
		// is one field name. For "a.b[0]" the steps read a, then b once the dot is dropped, then
		// [0].
		int bracketIndex = expression.indexOf('[');
		int dotIndex = expression.indexOf('.');
		if (dotIndex == -1 && bracketIndex == -1) {
			index = 0;
		} else if (dotIndex == -1) {
			index = bracketIndex;
		} else if (bracketIndex == -1) {
			index = dotIndex;
		} else {
			index = Math.min(dotIndex, bracketIndex);
		}
		if (expression.startsWith(".")) {
			expression = expression.substring(1);
			return next(data);
		} else if (expression.startsWith("[")) {
			// A step that opens with '[' has index 0. The text up to the next ']' is an array
			// index if it is numeric, and a condition otherwise.
			int lastIndex = expression.indexOf(']', index + 1);
			String indexOrCondition = expression.substring(index + 1, lastIndex);
			expression = expression.substring(lastIndex + 1);
			if (Clazz.isNumber(indexOrCondition)) {
				return findByIndex(Integer.parseInt(indexOrCondition), data);
			} else {
				return findByCondition(indexOrCondition, data);
			}
		} else if (index > 0) {
			String fieldName = expression.substring(0, index);
			expression = expression.substring(index);
			return data.get(fieldName);
		} else {
			String fieldName = expression;
			expression = null;
			return data.get(fieldName);
		}
	}

	private static JsonNode findByIndex(int index, JsonNode jsonNode) {

		return jsonNode.get(index);
	}

	private static JsonNode findByCondition(String condition, JsonNode jsonNode) {

		String[] parts = OPERATOR_SPLIT.split(condition);
		if (parts.length != 2) {
			throw new IllegalArgumentException(String.format("The provided condition '%s' is not supported.", condition));
		}
		String fieldName = parts[0];
		// All double quotes are stripped and nothing is trimmed. So id=="7" looks for field id
		// with text 7, and a numeric 7 also matches.
		String expectedValue = parts[1].replace("\"", "");
		for (JsonNode fieldNode : jsonNode) {
			JsonNode valueNode = fieldNode.get(fieldName);
			if (valueNode != null && expectedValue.equals(valueNode.getValueAsText())) {
				return fieldNode;
			}
		}
		return null;
	}

	private static ValueDescriptor getValue(JsonNode node) {

		if (node == null) {
			return new ValueDescriptor(null);
		}
		// Integers come back as Long and floats as Double. Objects and arrays come back as their
		// JSON text, and JSON null is treated like a missing node.
		switch (node.asToken()) {
			case VALUE_STRING:
				return new ValueDescriptor(node.getTextValue());
			case VALUE_NUMBER_INT:
				return new ValueDescriptor(node.getLongValue());
			case VALUE_NUMBER_FLOAT:
				return new ValueDescriptor(node.getDoubleValue());
			case VALUE_TRUE:
				return new ValueDescriptor(node.getBooleanValue());
			case VALUE_FALSE:
				return new ValueDescriptor(node.getBooleanValue());
			case VALUE_NULL:
				return new ValueDescriptor(null);
			case START_OBJECT:
			case START_ARRAY:
				return new ValueDescriptor(node.toString());
			default:
				throw new UnsupportedOperationException(String.format("The value type '%s' is not supported.", node.asToken()));
		}
	}
}
