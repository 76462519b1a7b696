/*
 * Turns expression text into a tree of Expression objects. Before any splitting, #{...} paths and
 * double-quoted literals are swapped for numbered markers, so operator symbols inside them never
 * cause a split. The map from marker back to original text is then carried through the recursive
 * descent. The descent tries operators in the order Operator.getByPriority returns and splits the
 * text on the first one present. Pieces that cannot be split become null, xpath, string or
 * constant expressions.
 */
package com.draleto.flow.expression;

import com.draleto.common.util.ByRef;
import com.draleto.common.util.Environment;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionParser {

    private static final Pattern XPATH_REGEX = Pattern.compile("((?<=#\\{)[^#\\{\\}]*(?=\\}))");
    private static final String XPATH_PLACE_HOLDER = "$#$";
    private static final Pattern XPATH_PLACE_HOLDER_REGEX = Pattern.compile("(\\$#\\$[0-9]*\\$#\\$)");
    private static final Pattern LITERAL_REGEX = Pattern.compile("\"[^\"]*\"");
    private static final String LITERAL_PLACE_HOLDER = "@#@";
    private static final Pattern LITERAL_PLACE_HOLDER_REGEX = Pattern.compile("(@#@[0-9]*@#@)");

    private ExpressionParser() {
    }

    /**
     * Rejects null or empty text, and applies Environment.replace to the whole expression before
     * any markers are made.
     */
    public static Expression parse(String expression) {
        if (expression == null || expression.isEmpty()) {
            throw new IllegalArgumentException("The expression cannot be null or empty.");
        }

        ByRef<String> expressionRef = new ByRef<String>();
        expressionRef.setValue(Environment.replace(expression));

        Map<String, String> placeHolders = replaceXPathAndLiteralsWithPlaceHolders(expressionRef);

        return parse(expressionRef.getValue(), 0, Operator.getByPriority(), placeHolders);
    }

    public static boolean isNull(String value) {
        return value == null || "null".equalsIgnoreCase(value);
    }

    /**
     * index is the first operator to try. Both sides of a split continue from the next operator,
     * except the tail after a repeated operator, which restarts at 0.
     */
    private static Expression parse(String expression, int index, Operator[] operators, Map<String, String> placeHolders) {

        // Text that is one whole xpath marker is not split on operators.
        if (!isXPathPlaceHolder(expression)) {
            for (int i = index; i < operators.length; i++) {
                Operator operator = operators[i];

                String[] parts = expression.split(Pattern.quote(operator.toString()));
                if (parts.length == 1) {
                    return parse(parts[0].trim(), index + 1, operators, placeHolders);
                }

                if (parts.length == 2) {
                    Expression le = parse(parts[0].trim(), i + 1, operators, placeHolders);
                    Expression re = parse(parts[1].trim(), i + 1, operators, placeHolders);
                    return new BinaryExpression(le, re, operator);
                }

                // With several occurrences, the text is cut at the first one and the remainder is
                // parsed again with every operator. So, if + is an operator, "a + b + c" yields a
                // + (b + c).
                int j = expression.indexOf(operator.toString());
                if (j != -1) {
                    Expression le = parse(parts[0].trim(), i + 1, operators, placeHolders);
                    Expression re = parse(expression.substring(j + operator.toString().length()).trim(), 0, operators, placeHolders);
                    return new BinaryExpression(le, re, operator);
                }
            }
        }

        return createUnary(expression, placeHolders);
    }

    /**
     * Checks run in this order: null, a whole xpath marker, text containing an xpath marker, a
     * whole literal marker, text containing a literal marker, then a plain constant. In mixed
     * text, only the first marker found is wrapped.
     */
    private static Expression createUnary(String value, Map<String, String> placeHolders) {
        if (isNull(value)) return new ConstantExpression(null);

        if (isXPathPlaceHolder(value))
            return new XPathExpression(placeHolders.get(value));

        if (containsXPathPlaceHolder(value)) {
            String placeHolder = extract(XPATH_PLACE_HOLDER_REGEX, value);
            return new StringExpression(value, placeHolder, new XPathExpression(placeHolders.get(placeHolder)));
        }

        if (isLiteralPlaceHolder(value))
            return new ConstantExpression(placeHolders.get(value));

        if (containsLiteralPlaceHolder(value)) {
            String placeHolder = extract(LITERAL_PLACE_HOLDER_REGEX, value);
            return new StringExpression(value, placeHolder, new ConstantExpression(placeHolders.get(placeHolder)));
        }

        return new ConstantExpression(value);
    }

    private static Map<String, String> replaceXPathAndLiteralsWithPlaceHolders(ByRef<String> expressionRef) {
        // One counter numbers both kinds of marker, so no two keys collide. For #{a.b} == "x", the
        // text becomes $#$1$#$ == @#@2@#@, and the map holds $#$1$#$ to a.b and @#@2@#@ to "x"
        // with its quotes.
        int counter = 1;
        Map<String, String> placeHolders = new HashMap<String, String>();

        Matcher matcher = XPATH_REGEX.matcher(expressionRef.getValue());
        // The lookaround pattern captures only the text inside #{ }, so the braces are added back
        // to find what to replace; every occurrence of that path is replaced in one step.
        while (matcher.find()) {
            String key = String.format("%s%d%s", XPATH_PLACE_HOLDER, counter++, XPATH_PLACE_HOLDER);
            String value = matcher.group();
            placeHolders.put(key, value);
            expressionRef.setValue(expressionRef.getValue().replace(String.format("#{%s}", value), key));
        }

        // Literals are searched only after the paths are replaced, so quotes inside a #{...} path
        // are not taken as literals.
        matcher = LITERAL_REGEX.matcher(expressionRef.getValue());
        while (matcher.find()) {
            String key = String.format("%s%d%s", LITERAL_PLACE_HOLDER, counter++, LITERAL_PLACE_HOLDER);
            String value = matcher.group();
            placeHolders.put(key, value);
            expressionRef.setValue(expressionRef.getValue().replace(value, key));
        }

        return placeHolders;
    }

    private static boolean isXPathPlaceHolder(String value) {
        return XPATH_PLACE_HOLDER_REGEX.matcher(value).matches();
    }

    private static boolean containsXPathPlaceHolder(CharSequence value) {
        return XPATH_PLACE_HOLDER_REGEX.matcher(value).find();
    }

    /**
     * Checks only for the marker at both ends of the text, rather than matching the whole pattern.
     */
    private static boolean isLiteralPlaceHolder(String value) {
        return value.startsWith(LITERAL_PLACE_HOLDER) && value.endsWith(LITERAL_PLACE_HOLDER);
    }

    private static boolean containsLiteralPlaceHolder(CharSequence value) {
        return LITERAL_PLACE_HOLDER_REGEX.matcher(value).find();
    }

    /**
     * Returns the first match. createUnary calls this only after a find on the same pattern has
     * succeeded, so the fallback to the whole value is not reached from there.
     */
    private static String extract(Pattern pattern, String value) {
        Matcher matcher = pattern.matcher(value);
        if (matcher.find())
            return matcher.group();
        return value;
    }
}
