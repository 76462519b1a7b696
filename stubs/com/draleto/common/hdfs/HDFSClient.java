// Stand-in for the platform's HDFS client, over Hadoop's FileSystem: the local file system under
// the folder of the system property hdfsRoot stands in for HDFS.
package com.draleto.common.hdfs;

import com.draleto.base.service.ServiceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public final class HDFSClient {

    private static String user;

    private static FileSystem fileSystem;

    private HDFSClient() {
    }

    public static void setUser(String name) {
        user = name;
    }

    public static boolean isAlive(int retryIntervalInSeconds, int maxRetry) {
        return ServiceUtils.retry(retryIntervalInSeconds, maxRetry, () -> {
            Path root = toPath("/");
            if (!getFileSystem().exists(root)) {
                throw new FileNotFoundException(root.toString());
            }
            return null;
        });
    }

    public static void getFile(String hdfsPath, String localPath) throws IOException {
        getFileSystem().copyToLocalFile(false, toPath(hdfsPath), new Path(localPath), true);
    }

    /**
     * The files of the folder; none when the folder does not exist.
     */
    public static List<Path> getFiles(String folder) throws IOException {
        List<Path> files = new ArrayList<Path>();
        Path path = toPath(folder);
        if (getFileSystem().exists(path)) {
            for (FileStatus status : getFileSystem().listStatus(path)) {
                if (status.isFile()) {
                    files.add(status.getPath());
                }
            }
        }
        return files;
    }

    /**
     * Copies the jars of the local folder (none when it does not exist) that the HDFS folder lacks
     * there, and puts each on the job class path.
     */
    public static void configureDependencies(String localLibFolder, String hdfsFolder, Configuration conf)
            throws IOException {
        File[] jars = new File(localLibFolder).listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars != null ? jars : new File[0]) {
            Path target = toPath(hdfsFolder + "/" + jar.getName());
            if (!getFileSystem().exists(target) || getFileSystem().getFileStatus(target).getLen() != jar.length()) {
                getFileSystem().copyFromLocalFile(false, true, new Path(jar.getAbsolutePath()), target);
            }
            configureDependency(jar.getName(), hdfsFolder, conf);
        }
    }

    public static void configureDependency(String jarName, String hdfsFolder, Configuration conf) throws IOException {
        DCache.addFileToClassPath(toPath(hdfsFolder + "/" + jarName).toString(), conf);
    }

    public static synchronized void closeFileSystem() throws IOException {
        if (fileSystem != null) {
            fileSystem.close();
            fileSystem = null;
        }
    }

    private static synchronized FileSystem getFileSystem() throws IOException {
        if (fileSystem == null) {
            try {
                fileSystem = FileSystem.newInstance(URI.create("file:///"), new Configuration(), user);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
        return fileSystem;
    }

    private static Path toPath(String hdfsPath) {
        return new Path(new File(System.getProperty("hdfsRoot"), hdfsPath).toURI());
    }
}
