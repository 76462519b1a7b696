// Stand-in for the platform's common library: type tests and conversions of the expression
// language. Whole numbers are Long, decimals are Double; a conversion gives null when the text is
// not of that kind.
package com.draleto.common.reflection;

import java.util.regex.Pattern;

public final class Clazz {

    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d+");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    private Clazz() {
    }

    public static boolean isNumber(String text) {
        return text != null && NUMBER.matcher(text).matches();
    }

    public static boolean isNumber(Class<?> type) {
        return Long.class.equals(type);
    }

    public static boolean isDecimal(Class<?> type) {
        return Double.class.equals(type);
    }

    public static Boolean toBoolean(String text) {
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.valueOf(text);
        }
        return null;
    }

    public static Long toNumber(String text) {
        try {
            return isNumber(text) ? Long.valueOf(text) : null;
        } catch (NumberFormatException tooLong) {
            return null;
        }
    }

    public static Double toDecimal(String text) {
        return text != null && DECIMAL.matcher(text).matches() ? Double.valueOf(text) : null;
    }
}
