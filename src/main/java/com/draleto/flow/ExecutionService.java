/*
 * Subscribes to message-broker topics and runs the flows tied to each topic when a message
 * arrives. initService checks the external services and loads the config. It then prepares the jar
 * classpath, starts a refresh timer and registers one receiver per topic. Every receiver puts
 * messages into the inherited queue, which run() drains: it maps the destination to a topic, drops
 * flows whose condition fails, and passes the parsed JSON to FlowsExecutor, committing the message
 * only if this succeeds. The timer reloads FlowsManager and closes or opens receivers so they
 * match the current topics.
 */
package com.draleto.flow;

import com.draleto.base.bootstrap.ServiceInitOptions;
import com.draleto.base.exception.BaseInitException;
import com.draleto.base.log.BaseLogger;
import com.draleto.base.log.BaseLoggerFactory;
import com.draleto.base.messaging.MessageReceiver;
import com.draleto.base.messaging.MessageReceiverListener;
import com.draleto.base.messaging.WorkingMessage;
import com.draleto.base.model.BaseSecurityContext;
import com.draleto.base.security.threads.BaseSecurityContextThreadLocal;
import com.draleto.base.service.ConfigurationServiceClient;
import com.draleto.base.service.ServiceUtils;
import com.draleto.common.caching.HazelcastManager;
import com.draleto.common.exceptions.ParseException;
import com.draleto.common.hbase.HBaseHelper;
import com.draleto.common.hdfs.HDFSClient;
import com.draleto.common.util.JsonHelper;
import com.draleto.common.util.PathHelper;
import com.draleto.common.util.PlatformException;
import com.draleto.common.util.security.SecurityContextUtil;
import com.draleto.common.util.security.TenantHelper;
import com.draleto.configuration.daemon.SpringServiceBase;
import com.draleto.flow.config.ConfigManager;
import com.draleto.flow.config.ServiceConfig;
import com.draleto.flow.expression.ExpressionException;
import com.draleto.flow.hbase.FlowDescriptor;
import com.draleto.unified.data.model.code.EntityCodeGenerator;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

import org.apache.catalina.loader.WebappClassLoader;
import org.codehaus.jackson.JsonNode;

/**
 * This service listens to the system's topics and executes the relevant flows
 * according to the event type.
 */
public class ExecutionService extends SpringServiceBase implements MessageReceiverListener {
    private static final BaseLogger logger = BaseLoggerFactory.getLogger(ExecutionService.class);

    private static final String SERVICE_NAME = "executionService";

    private ServiceConfig serviceConfig;

    /**
     * Receivers keyed by topic. refreshTopics compares its keys with FlowsManager's topics, so a
     * topic is listed here exactly while a receiver for it is registered and has not been closed.
     */
    private Map<String, MessageReceiver> eventListeners;

    private Timer refreshTimer;

    private FlowsExecutor flowsExecutor;

    private boolean isInitialized;

    private HazelcastInstance hazelcastInstance;

    private static final String distributedLock = "distLock";

    /**
     * Lease time in minutes for ILock.lock. Hazelcast releases the lock on its own when the lease
     * ends, so a jar build longer than five minutes no longer holds it and the later unlock throws
     * IllegalMonitorStateException.
     */
    private final long lockTimeOut = 5;

    /**
     * FlowsExecutor also passes this to SpringServiceBase.getLibDirectory to find the lib
     * directory whose jars it adds to the distributed cache.
     */
    public static final String JAR_NAME = "ccih-flow-execution-service-web";

    /**
     * FlowsExecutor appends ".jar" to this name when adding the spring context jar to the
     * distributed cache.
     */
    public static final String SPRING_FILES_JAR_NAME = "flowExecutionServiceSpringContext";

    public FlowsExecutor getFlowsExecutor() {
        return flowsExecutor;
    }

    /**
     * Temporary directory for the Flow Execution service spring files jar
     */
    public static final String SPRING_FILES_JAR_TEMP_DIR_PATH = System.getProperty("java.io.tmpdir") + "/fesSrvSpring";

    /**
     * HDFS folder passed to buildAndLoadRemotingJar and read by
     * FlowsExecutor.configureDistributedCache, so MapReduce jobs find the jars staged at startup.
     */
    public static final String FES_SERVICE_DIST_CACHE_LOCATION = "/dcache/flow_execution_service/lib";

    public static final String ROOT_FOR_SPRING_FILES_INSIDE_MAP_REDUCE = "fesSrvMr";

    public static final String REFERENCE_DATA_TABLE = "ReferenceData";

    public void setFlowsExecutor(FlowsExecutor flowsExecutor) {
        this.flowsExecutor = flowsExecutor;
    }

    @Override
    public void onMessage(WorkingMessage message) {
        try {
            // If put fails, the message is only logged; it is neither queued nor committed or
            // rolled back.
            queue.put(message);
        } catch (final Exception ex) {
            logger.warn("The current thread was interrupted while adding message to the queue.", ex);
        }
    }

    @Override
    public void initService(ServiceInitOptions serviceInitOptions) throws PlatformException, BaseInitException {
        // Runs outside the try, so its BaseInitException reaches the caller unwrapped. It also
        // needs flowsExecutor to be injected already, because isDebugMode is called on it here.
        resourceInitialize(serviceInitOptions, flowsExecutor.isDebugMode());
        try {
            System.setProperty("cascading.update.skip", "true");
            // Must be created before the timer and registerListeners, which both read and change
            // this map.
            eventListeners = new HashMap<String, MessageReceiver>();
            logger.info("Initializing security context...");
            SecurityContextUtil.resetSecurityContext();

            hazelcastInstance = HazelcastManager.getHazelcastInstance("FES_HAZELCAST_PORT");
            if (flowsExecutor.isDebugMode()) {
                // Directory that holds this class's code source; the generated entity jar is
                // copied next to it.
                String jarsPath = PathHelper.getParent(getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
                HDFSClient.getFile(EntityCodeGenerator.getGeneratedJarHdfsPath(),
                        jarsPath + "\\" + EntityCodeGenerator.getGeneratedJarFileName());
                WebappClassLoader classLoader = (WebappClassLoader) Thread.currentThread().getContextClassLoader();
                // Adds the copied jar to the running class loader so generated entity classes can
                // be loaded. The cast needs Tomcat's WebappClassLoader as the context class
                // loader; any other loader ends in a PlatformException.
                classLoader.addRepository("file:\\" + jarsPath + "\\" + EntityCodeGenerator.getGeneratedJarFileName());
            } else {
                // Every instance on the same Hazelcast cluster uses the same lock name and the
                // same dist-cache location, so their jar builds run one at a time.
                ILock lock = hazelcastInstance.getLock(distributedLock);
                lock.lock(lockTimeOut, TimeUnit.MINUTES);
                try {
                    buildAndLoadRemotingJar(JAR_NAME, SPRING_FILES_JAR_NAME, SPRING_FILES_JAR_TEMP_DIR_PATH,
                            FES_SERVICE_DIST_CACHE_LOCATION, ROOT_FOR_SPRING_FILES_INSIDE_MAP_REDUCE);
                } finally {
                    try {
                        lock.unlock();
                    } catch (IllegalMonitorStateException ignored) {
                        logger.error("Lock timed out while loading jars.");
                    }
                }
            }
            refreshTimer = new Timer("flows refresh timer", true);
            // The delay and the period both use the configured seconds times 1000. For example,
            // 300 seconds gives 300000 ms, so the first refresh comes five minutes after startup.
            // The task takes the security context of this init thread.
            refreshTimer.schedule(new RefreshTimerTask(), serviceConfig.getFlowsCacheRefreshTimeoutInSeconds() * 1000,
                    serviceConfig.getFlowsCacheRefreshTimeoutInSeconds() * 1000);

            logger.info("Reset flows");
            // The reset comes first so getEventsToRegister reports the freshly loaded flows. If
            // there are no topics, registerListeners only logs a warning.
            FlowsManager.reset();
            registerListeners(FlowsManager.getEventsToRegister());
        } catch (final Exception e) {
            logger.error("Failed to initialize the service.", e);
            throw new PlatformException(e);
        }
    }

    private boolean resourceInitialize(ServiceInitOptions serviceInitOptions, boolean isDebugMode)
            throws BaseInitException {
        if (isDebugMode) {
            // Set before isHDFSAlive runs, so in debug mode the HDFS check already uses the
            // tenant's user.
            HDFSClient.setUser(TenantHelper.getTenantName());
        }
        // The && short-circuits: the checks run in this order, and the first failure skips the
        // rest, so the config is loaded only when all four services answered.
        final boolean initializationSuccess = isConfigServiceAlive(serviceInitOptions)
                && isMessageBrokerAlive(serviceInitOptions) && isHDFSAlive(serviceInitOptions)
                && isHbaseAlive(serviceInitOptions)
                && isServiceConfigInitialized(serviceInitOptions);
        if (!initializationSuccess) {
            throw new BaseInitException("Initialization failed");
        }
        return true;
    }

    private boolean isMessageBrokerAlive(ServiceInitOptions serviceInitOptions) {
        return messageBroker.isAlive(serviceInitOptions.getRetryIntervalInSeconds(), serviceInitOptions.getMaxRetry());
    }

    private boolean isConfigServiceAlive(ServiceInitOptions serviceInitOptions) {
        ConfigurationServiceClient configurationServiceClient = ServiceUtils
                .getService(ConfigurationServiceClient.class);
        return configurationServiceClient.isAlive(serviceInitOptions.getRetryIntervalInSeconds(),
                serviceInitOptions.getMaxRetry());
    }

    private boolean isHbaseAlive(ServiceInitOptions serviceInitOptions) {
        return HBaseHelper.isAlive(serviceInitOptions.getRetryIntervalInSeconds(), serviceInitOptions.getMaxRetry());
    }

    private boolean isHDFSAlive(ServiceInitOptions serviceInitOptions) {
        return HDFSClient.isAlive(serviceInitOptions.getRetryIntervalInSeconds(), serviceInitOptions.getMaxRetry());
    }

    /**
     * Loads the service config, retrying until it succeeds or the retries run out.
     */
    private boolean isServiceConfigInitialized(ServiceInitOptions serviceInitOptions) {
        logger.info("Start getting ServiceConfig");
        boolean initialized = false;
        // maxRetry is the total number of attempts. With 3 attempts and 10 s, three failures sleep
        // 10 s each (the last one too) before giving up. A value of 0 or less makes no attempt and
        // returns false.
        int numOfRetries = serviceInitOptions.getMaxRetry();
        int secondsBetweenRetries = serviceInitOptions.getRetryIntervalInSeconds();
        while(!initialized && numOfRetries > 0){
            try{
                serviceConfig = ConfigManager.getServiceConfig();
                //Test that each property is available
                serviceConfig.getFlowsCacheRefreshTimeoutInSeconds();
                serviceConfig.getWorkerThreadsNumber();
                initialized = true;
                logger.info("Got ServiceConfig successfully...");
            } catch (final Exception ex) {
                try {
                    if (!initialized) {
                        logger.info("Could not get  ServiceConfig, sleeping until next retry...");
                        Thread.sleep(TimeUnit.SECONDS.toMillis(secondsBetweenRetries));
                    }
                } catch (InterruptedException ignored) {
                }
            }
            numOfRetries--;
        }
        if (!initialized) {
            logger.info("Could not get ServiceConfig...");
        }
        return initialized;
    }

    /**
     * Thread locals do not reach the Timer's thread, so the constructor copies the creating
     * thread's security context and correlation ID, and each run installs them again.
     */
    private class RefreshTimerTask extends TimerTask {

        private BaseSecurityContext securityContext;
        private String correlationID;

        public RefreshTimerTask() {
            this.securityContext = BaseSecurityContextThreadLocal.get();
            this.correlationID = BaseSecurityContextThreadLocal.getCorrelationID();
        }

        @Override
        public void run() {
            BaseSecurityContextThreadLocal.set(securityContext);
            BaseSecurityContextThreadLocal.setCorrelationID(correlationID);

            try {
                logger.info("The flows refresh is being started...");
                // Reload before refreshTopics so the topic comparison uses the new flow
                // definitions.
                FlowsManager.reset();
                refreshTopics();
                logger.info("Successfully refreshed flows.");
            } catch (final Exception e) {
                logger.error("Failed to refresh flows.", e);
            }
        }
    }

    public void shutdown() throws PlatformException {
        // Cancelled first so no new refresh starts while the other resources are closing.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        // Each step has its own try, so a failure is logged and the later cleanup steps still run.
        // FlowsExecutor.shutdown throws IllegalStateException when its executor was never set.
        try {
            flowsExecutor.shutdown();
            flowsExecutor = null;
        } catch (Exception e) {
            logger.error("failed to shut down flowsExecutor", e);
        }

        try {
            if (hazelcastInstance != null) {
                hazelcastInstance.shutdown();
            }
            hazelcastInstance = null;
        } catch (Exception e) {
            logger.error("failed to shut down hazelcast", e);
        }

        try {
            HDFSClient.closeFileSystem();
        } catch (Exception e) {
            logger.error("failed to close file systems", e);
        }

        try {
            HBaseHelper.cleanup();
        } catch (Exception e) {
            logger.error("failed to cleanup HBaseHelper", e);
        }

        try {
            messageBroker.disconnect();
        } catch (Exception e) {
            logger.error("failed to disconnect from message broker", e);
        }
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public int getWorkerThreadsNumber() {
        // Valid only after isServiceConfigInitialized has succeeded; before that serviceConfig is
        // null.
        return serviceConfig.getWorkerThreadsNumber();
    }

    @Override
    public void run() {
        while (isRunning()) {
            WorkingMessage message = null;
            try {
                // Blocks until a receiver listener or onMessage has queued a message.
                message = queue.take();
                final String jsonMessage = message.getMessageAsText();
                logger.debug("A new message arrived: {0}", jsonMessage);
                handleEvent(getTopic(message.getDestination()), jsonMessage);
                // Reached only when handleEvent returns. FlowsExecutor.run logs failures for each
                // flow and starts jobs with runAsync, so the commit confirms that the flows were
                // started, not that they finished.
                message.commit();
            } catch (final InterruptedException ignored) {
                // The loop goes back to isRunning(); there is no message to roll back yet.
                logger.info("The current thread is being interrupted.");
            } catch (final Exception ex) {
                logger.error("Unexpected error occurred during service execution.", ex);
                try {
                    if (message != null) {
                        // Exceptions from parsing or flow lookup end here, and the message is
                        // handed back to the broker.
                        message.rollback();
                    }
                } catch (Exception e) {
                    logger.error("Failed to rollback message {0}", e, message);
                }
            }
        }
    }

    private void handleEvent(final String topic, final String jsonMessage) throws ParseException {
        // iterator.remove below changes this list in place, so it must be a list that can be
        // modified.
        List<FlowDescriptor> flows = FlowsManager.getFlowsTriggeredByEvent(topic);
        if (flows.isEmpty()) {
            logger.info("There is no flows to execute for the received topic {0}.", topic);
        } else {
            // Parsed once; the same node is used for every condition and for every flow run. A
            // ParseException sends the message to rollback in run().
            JsonNode data = JsonHelper.parse(jsonMessage);
            for (Iterator<FlowDescriptor> iterator = flows.iterator(); iterator.hasNext();) {
                FlowDescriptor flow = iterator.next();
                try {
                    // A false condition or a broken expression drops only that flow; the others
                    // still run. If every flow is dropped, flowsExecutor.run gets an empty list
                    // and starts nothing.
                    if (!flow.applyCondition(data)) {
                        logger.info("The flow {0} did not match the condition {1} and will not be executed.",
                                flow.getName(), flow.getCondition());
                        iterator.remove();
                    }
                } catch (ExpressionException e) {
                    logger.error("Failed to parse expression. The flow {0} with the wrong condition will be ignored.",
                            e, flow.getName());
                    iterator.remove();
                }
            }
            flowsExecutor.run(data, flows);
        }
    }

    private static String getTopic(String destination) {
        String tenant = TenantHelper.getTenantName();
        // Uses the first match. With tenant "t1", destination "x/t1/orders" gives index 2, and the
        // result is "/orders". A destination without the tenant name is returned unchanged.
        int index = destination.indexOf(tenant);
        if (index != -1) {
            return destination.substring(index + tenant.length());
        }
        return destination;
    }

    /**
     * Works like a set difference. With listeners {a, b} and topics {b, c}, a is closed and c is
     * registered. Closing comes before registering.
     */
    private void refreshTopics() throws IOException {
        final Collection<String> topics = FlowsManager.getEventsToRegister();
        final Collection<String> topicsToRegister = new ArrayList<String>();
        final Collection<String> topicsToClose = new ArrayList<String>();
        for (final String topic : topics) {
            if (!eventListeners.containsKey(topic)) {
                topicsToRegister.add(topic);
            }
        }
        for (final String topic : eventListeners.keySet()) {
            if (!topics.contains(topic)) {
                topicsToClose.add(topic);
            }
        }
        closeListeners(topicsToClose);
        // An empty list only logs a warning, which happens on every refresh that adds no topic.
        registerListeners(topicsToRegister);
    }

    private void registerListeners(Collection<String> topics) throws IOException {
        if (topics.isEmpty()) {
            logger.warn("There are no topics to register for...");
        } else {
            for (final String topic : topics) {
                try {
                    final MessageReceiver receiver = messageBroker.createReceiver(topic);
                    receiver.setMessageListener(new MessageReceiverListener() {
                        @Override
                        public void onMessage(WorkingMessage message) {
                            try {
                                queue.put(message);
                            } catch (final Exception ex) {
                                logger.warn("The current thread was interrupted while adding message to the queue.", ex);
                            }
                        }
                    });
                    // Recorded only after the listener is attached. A topic that failed with
                    // JMSException stays out of the map, so the next refresh tries it again.
                    eventListeners.put(topic, receiver);
                    logger.info("The listener has been successfully registered on {0} topic.", topic);
                } catch (final JMSException e) {
                    logger.error("Failed to register for topic {0}.", e, topic);
                }
            }
            // Throws only when no receiver exists at all after this pass. During a refresh,
            // existing receivers count, so failed new topics are only logged. At startup, failing
            // on every topic makes initService fail.
            if (!topics.isEmpty() && eventListeners.isEmpty()) {
                throw new IOException("Failed to register to all the topics.");
            }
        }
    }

    /**
     * Topics without a receiver are skipped. A receiver is removed from the map only after close
     * succeeds. When close fails, the topic stays registered and the next refresh tries to close
     * it again.
     */
    private void closeListeners(Iterable<String> topics) {
        for (final String topic : topics) {
            MessageReceiver receiver = eventListeners.get(topic);
            if (receiver != null) {
                try {
                    receiver.close();
                    eventListeners.remove(topic);
                    logger.info("The listener has been successfully unregistered on {0} topic.", topic);
                } catch (IOException e) {
                    logger.error("Failed to unregister topic {0}.", e, topic);
                }
            }
        }
    }
}
