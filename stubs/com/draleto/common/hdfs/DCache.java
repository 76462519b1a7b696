// Stand-in for the platform's distributed cache helper: adds a file to the job class path
// (mapreduce.job.classpath.files, comma-separated).
package com.draleto.common.hdfs;

import org.apache.hadoop.conf.Configuration;

public final class DCache {

    public static final String CLASSPATH_FILES = "mapreduce.job.classpath.files";

    private DCache() {
    }

    public static void addFileToClassPath(String path, Configuration conf) {
        String files = conf.get(CLASSPATH_FILES);
        conf.set(CLASSPATH_FILES, files == null ? path : files + "," + path);
    }
}
