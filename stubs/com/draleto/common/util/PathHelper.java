// Stand-in for the platform's common library: path helpers.
package com.draleto.common.util;

import java.io.File;

public final class PathHelper {

    private PathHelper() {
    }

    public static String getParent(String path) {
        return new File(path).getParent();
    }
}
