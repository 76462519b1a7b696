// Stand-in for the platform's service base class. Spring starts a service through start() (its
// init method) and stops it through stop() (its destroy method).
package com.draleto.configuration.daemon;

import com.draleto.base.bootstrap.ServiceInitOptions;
import com.draleto.base.exception.BaseInitException;
import com.draleto.base.messaging.MessageBroker;
import com.draleto.base.messaging.MessageReceiverListener;
import com.draleto.base.messaging.WorkingMessage;
import com.draleto.common.hdfs.HDFSClient;
import com.draleto.common.util.PlatformException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.hadoop.conf.Configuration;

public abstract class SpringServiceBase implements Runnable {

    protected final BlockingQueue<WorkingMessage> queue = new LinkedBlockingQueue<WorkingMessage>();

    protected MessageBroker messageBroker;

    private volatile boolean running;

    private final List<Thread> workers = new ArrayList<Thread>();

    public abstract String getServiceName();

    public abstract int getWorkerThreadsNumber();

    public abstract void initService(ServiceInitOptions serviceInitOptions) throws PlatformException, BaseInitException;

    public abstract void shutdown() throws PlatformException;

    public boolean isRunning() {
        return running;
    }

    /**
     * Connects to the broker of the system property brokerUrl, initializes the service, gives a
     * listening service the receiver named after it, then starts the workers.
     */
    public void start() throws Exception {
        messageBroker = new MessageBroker(System.getProperty("brokerUrl"));
        initService(new ServiceInitOptions());
        if (this instanceof MessageReceiverListener) {
            messageBroker.createReceiver(getServiceName()).setMessageListener((MessageReceiverListener) this);
        }
        running = true;
        for (int i = 0; i < getWorkerThreadsNumber(); i++) {
            Thread worker = new Thread(this, getServiceName() + "-worker-" + i);
            workers.add(worker);
            worker.start();
        }
    }

    /**
     * Ends the workers, then shuts the service down.
     */
    public void stop() throws Exception {
        running = false;
        for (Thread worker : workers) {
            worker.interrupt();
            worker.join();
        }
        workers.clear();
        shutdown();
    }

    /**
     * The library folder of the deployed application: lib beside its classes folder.
     */
    public static String getLibDirectory(String jarName) throws IOException {
        return new File(getClassesDirectory(SpringServiceBase.class).getParentFile(), "lib").getPath();
    }

    /**
     * Packs the Spring files of the service's classes folder under rootInsideMapReduce into
     * springFilesJarName.jar in the temporary folder, and puts that jar in the HDFS folder.
     */
    protected void buildAndLoadRemotingJar(String jarName, String springFilesJarName, String tempDirPath,
            String distCacheLocation, String rootInsideMapReduce) throws IOException {
        File tempDir = new File(tempDirPath);
        tempDir.mkdirs();
        File[] springFiles = getClassesDirectory(getClass()).listFiles((folder, name) -> name.endsWith(".xml"));
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(tempDir, springFilesJarName + ".jar")))) {
            for (File springFile : springFiles) {
                jar.putNextEntry(new JarEntry(rootInsideMapReduce + "/" + springFile.getName()));
                Files.copy(springFile.toPath(), jar);
            }
        }
        HDFSClient.configureDependencies(tempDirPath, distCacheLocation, new Configuration());
    }

    /**
     * The folder of the class's package root. Tomcat 7 gives a class of WEB-INF/classes its own
     * file as code location.
     */
    private static File getClassesDirectory(Class<?> type) throws IOException {
        try {
            String location = new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            String classFile = File.separator + type.getName().replace('.', File.separatorChar) + ".class";
            return new File(location.endsWith(classFile) ? location.substring(0, location.length() - classFile.length()) : location);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
