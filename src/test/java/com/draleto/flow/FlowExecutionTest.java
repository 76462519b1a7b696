/*
 * Runs the execution service end to end against an in-memory ActiveMQ broker and watches which
 * flows it starts. The test publishes JSON events on tenant-prefixed topics, and each flow the
 * service starts shows up in RecordingFlowBuilder.BUILT, a static queue of built job
 * configurations. One service, broker connection and session are shared by all tests of the class.
 * So each test clears that queue before publishing, and the refresh test puts the configuration
 * file back before it ends. All system properties are set before the service is created.
 */
package com.draleto.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cascading.flow.FlowDef;

import com.draleto.common.hdfs.DCache;
import com.draleto.pipeline.FlowExecutor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.broker.region.DestinationStatistics;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FlowExecutionTest {

    private static ExecutionService service;
    /**
     * The temporary copy the service reads its flows from; the refresh test rewrites it while the
     * service runs.
     */
    private static Path configuration;
    /**
     * The original configuration text with the refresh interval lowered, kept so the file can be
     * restored after a rewrite.
     */
    private static String flows;
    private static Connection connection;
    private static Session session;

    @BeforeClass
    public static void startService() throws Exception {
        File hdfsRoot = Files.createTempDirectory("hdfs").toFile();
        // An empty entities.jar is created under the temporary HDFS root because the orders test
        // expects its path among the job's classpath files.
        new File(hdfsRoot, "unified/entities").mkdirs();
        new File(hdfsRoot, "unified/entities/entities.jar").createNewFile();
        System.setProperty("hdfsRoot", hdfsRoot.getPath());
        configuration = Files.createTempFile("configuration", ".json");
        // The refresh interval is cut from 60 to 1 second so a rewritten configuration is picked
        // up well within the ten seconds awaitConsumers waits.
        flows = new String(Files.readAllBytes(Paths.get("src/test/resources/configuration.json")), StandardCharsets.UTF_8)
                .replace("\"FlowsCacheRefreshTimeoutInSeconds\": 60", "\"FlowsCacheRefreshTimeoutInSeconds\": 1");
        Files.write(configuration, flows.getBytes(StandardCharsets.UTF_8));
        System.setProperty("configurationFile", configuration.toString());
        // The vm URL starts an embedded broker named fes, which awaitConsumers looks up in
        // BrokerRegistry; maximumRedeliveries=1 with no delay lets a rolled-back message come back
        // once, straight away.
        System.setProperty("brokerUrl", "vm://fes?broker.persistent=false&broker.useJmx=false"
                + "&jms.redeliveryPolicy.maximumRedeliveries=1&jms.redeliveryPolicy.initialRedeliveryDelay=0");
        // The messaging stub prefixes topics with this tenant name, which is why the tests publish
        // on t1Payments and t1Orders.Created.
        System.setProperty("tenantName", "t1");
        System.setProperty("FES_HAZELCAST_PORT", "5711");
        System.setProperty("maxRetry", "1");
        connection = new ActiveMQConnectionFactory(System.getProperty("brokerUrl")).createConnection();
        connection.start();
        // A plain auto-acknowledged session is enough for publishing; only the service's receivers
        // use transacted sessions.
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

        FlowsExecutor flowsExecutor = new FlowsExecutor();
        flowsExecutor.setExecutor(new FlowExecutor<FlowDef>());
        service = new ExecutionService();
        service.setFlowsExecutor(flowsExecutor);
        service.start();
    }

    @AfterClass
    public static void stopService() throws Exception {
        service.stop();
        connection.close();
    }

    /**
     * A producer is opened and closed for each message; the topic name passed in must already
     * carry the tenant prefix.
     */
    private static void publish(String topic, String text) throws Exception {
        MessageProducer producer = session.createProducer(session.createTopic(topic));
        producer.setDeliveryMode(DeliveryMode.PERSISTENT);
        producer.send(session.createTextMessage(text));
        producer.close();
    }

    /**
     * Polls the broker's view of the topic up to 100 times at 100 ms, about ten seconds, until it
     * has exactly count consumers, then asserts so a timeout fails showing the actual number.
     */
    private static void awaitConsumers(String topic, int count) throws Exception {
        Destination destination = BrokerRegistry.getInstance().lookup("fes").getDestination(new ActiveMQTopic(topic));
        for (int i = 0; i < 100 && destination.getConsumers().size() != count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, destination.getConsumers().size());
    }

    /**
     * Returns the next configuration a flow was built with, or null when none arrives within ten
     * seconds, which the assertions then turn into a failure.
     */
    private static Configuration nextFlow() throws InterruptedException {
        return RecordingFlowBuilder.BUILT.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void runsTheMatchingFlowsAndThenTheFlowsChainedOnThem() throws Exception {
        RecordingFlowBuilder.BUILT.clear();
        // Fails to start (a number against true), so its chained flows never run.
        publish("t1Orders.Created", "{\"order\": {\"id\": \"A-16\", \"total\": 120, \"express\": 1}}");
        publish("t1Orders.Created", "{\"order\": {\"id\": \"A-17\", \"customer\": \"Ann\", \"total\": 120}}");
        // Since A-16 builds nothing, the first flow built must be the one for A-17, matched
        // through the Orders.> trigger.
        Configuration orders = nextFlow();
        assertEquals("Orders.>", orders.get("flow.trigger"));
        assertEquals("A-17", orders.get("flow.orderId"));
        assertTrue(orders.get(DCache.CLASSPATH_FILES).contains("/dcache/flow_execution_service/lib/flowExecutionServiceSpringContext.jar"));
        assertTrue(orders.get(DCache.CLASSPATH_FILES).contains("/unified/entities/entities.jar"));
        // The flow chained on the orders flow is expected next; its trigger is recorded as the
        // list of ids [1, 7].
        Configuration audit = nextFlow();
        assertEquals("[1, 7]", audit.get("flow.trigger"));

        // An order with total 50 is expected to start nothing: the poll waits two seconds and must
        // return null.
        publish("t1Orders.Created", "{\"order\": {\"id\": \"B-2\", \"total\": 50}}");
        assertNull(RecordingFlowBuilder.BUILT.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void commitsHandledMessagesAndRollsBackTheOthersForRedelivery() throws Exception {
        final List<String> failures = new CopyOnWriteArrayList<String>();
        // Collects the message of every exception ExecutionService logs; the appender stays
        // attached for the rest of the run.
        Logger.getLogger(ExecutionService.class).addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                if (event.getThrowableInformation() != null) {
                    failures.add(event.getThrowableInformation().getThrowable().getMessage());
                }
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        RecordingFlowBuilder.BUILT.clear();
        // The unparsable message fails and is rolled back; the valid one builds the Payments flow.
        publish("t1Payments", "not json");
        publish("t1Payments", "{\"payment\": 1}");
        assertEquals("Payments", nextFlow().get("flow.trigger"));
        DestinationStatistics statistics = BrokerRegistry.getInstance().lookup("fes")
                .getDestination(new ActiveMQTopic("t1Payments")).getDestinationStatistics();
        // Inflight falls to zero only once the broker has settled every delivery on the topic,
        // including the redelivery.
        for (int i = 0; i < 100 && statistics.getInflight().getCount() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, statistics.getInflight().getCount());
        // Two errors: with maximumRedeliveries=1 the unparsable message fails on its first
        // delivery and again on its one redelivery.
        assertEquals(2, failures.size());
    }

    @Test
    public void refreshListensToNewTriggersAndClosesTheListenersOfDroppedOnes() throws Exception {
        // Moves the Payments flow to the Refunds trigger; with the one-second refresh the service
        // should open a listener on t1Refunds and close the one on t1Payments.
        Files.write(configuration, flows.replace("\"Trigger\": \"Payments\"", "\"Trigger\": \"Refunds\"")
                .getBytes(StandardCharsets.UTF_8));
        try {
            awaitConsumers("t1Refunds", 1);
            awaitConsumers("t1Payments", 0);
            RecordingFlowBuilder.BUILT.clear();
            publish("t1Refunds", "{}");
            assertEquals("Refunds", nextFlow().get("flow.trigger"));
        } finally {
            // Restores the original file and waits for the Payments listener to return, so the
            // other tests sharing the service still find it.
            Files.write(configuration, flows.getBytes(StandardCharsets.UTF_8));
            awaitConsumers("t1Payments", 1);
        }
    }
}
