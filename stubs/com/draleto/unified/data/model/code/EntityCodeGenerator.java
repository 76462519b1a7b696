// Stand-in for the platform's entity code generator: where the generated entity jar lies in HDFS.
package com.draleto.unified.data.model.code;

public final class EntityCodeGenerator {

    private EntityCodeGenerator() {
    }

    public static String getHdfsFolder() {
        return "/unified/entities";
    }

    public static String getGeneratedJarFileName() {
        return "entities.jar";
    }

    public static String getGeneratedJarHdfsPath() {
        return getHdfsFolder() + "/" + getGeneratedJarFileName();
    }
}
