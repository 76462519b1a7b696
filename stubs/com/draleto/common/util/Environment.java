// Stand-in for the platform's common library: replaces ${name} with the system property or,
// when there is none, the environment variable of that name. Unknown names stay as they are.
package com.draleto.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Environment {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

    private Environment() {
    }

    public static String replace(String text) {
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = System.getProperty(matcher.group(1), System.getenv(matcher.group(1)));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
