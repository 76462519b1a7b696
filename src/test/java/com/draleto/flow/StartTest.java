/*
 * Starts the service as a servlet container would, by running Spring's ContextLoaderListener on a
 * mock servlet context whose contextConfigLocation is read from web.xml. It then sends events,
 * checks that the matching and chained flows run, and checks that the worker threads stop on
 * shutdown. setUp runs before each test and sets every system property again, so the missing-file
 * path set by one test cannot reach the other. The broker URL names its own in-memory broker,
 * start, apart from the one FlowExecutionTest uses.
 */
package com.draleto.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draleto.base.exception.BaseInitException;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Session;
import javax.servlet.ServletContextEvent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.hadoop.conf.Configuration;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.w3c.dom.Element;

/**
 * Starts the service the way Tomcat does: the Spring context of web.xml, through its listener.
 */
public class StartTest {

    private ServletContextEvent event;

    @Before
    public void setUp() throws Exception {
        System.setProperty("hdfsRoot", Files.createTempDirectory("hdfs").toString());
        System.setProperty("configurationFile", "src/test/resources/configuration.json");
        System.setProperty("brokerUrl", "vm://start?broker.persistent=false&broker.useJmx=false");
        System.setProperty("tenantName", "t1");
        System.setProperty("FES_HAZELCAST_PORT", "5711");
        // A zero retry interval and a single retry keep the start-up checks from waiting, so the
        // missing-configuration test fails quickly.
        System.setProperty("retryIntervalInSeconds", "0");
        System.setProperty("maxRetry", "1");
        MockServletContext servletContext = new MockServletContext();
        // Takes the first context-param of web.xml and its first param-value, expected to hold the
        // Spring configuration locations.
        Element contextParam = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/web.xml")).getElementsByTagName("context-param").item(0);
        servletContext.addInitParameter(ContextLoader.CONFIG_LOCATION_PARAM,
                contextParam.getElementsByTagName("param-value").item(0).getTextContent());
        event = new ServletContextEvent(servletContext);
    }

    @Test
    public void listensToTheConfiguredTriggersRunsTheirFlowsAndStopsItsWorkers() throws Exception {
        // This connection is never started; it only sends, which JMS allows on a stopped
        // connection.
        Connection connection = new ActiveMQConnectionFactory(System.getProperty("brokerUrl")).createConnection();
        ContextLoaderListener listener = new ContextLoaderListener();
        listener.contextInitialized(event);
        ExecutionService service = WebApplicationContextUtils.getRequiredWebApplicationContext(event.getServletContext())
                .getBean(ExecutionService.class);
        try {
            RecordingFlowBuilder.BUILT.clear();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createProducer(session.createTopic("t1Payments")).send(session.createTextMessage("{}"));
            session.createProducer(session.createTopic("t1Orders.Paid")).send(
                    session.createTextMessage("{\"order\": {\"id\": \"C-3\", \"customer\": \"Cy\", \"total\": 500}}"));
            Set<String> triggers = new HashSet<String>();
            // Collects distinct triggers until three are seen or ten seconds pass without a new
            // build; a set is used because flows from the two topics may arrive in any order.
            for (Configuration flow; triggers.size() < 3 && (flow = RecordingFlowBuilder.BUILT.poll(10, TimeUnit.SECONDS)) != null;) {
                triggers.add(flow.get("flow.trigger"));
            }
            // Payments comes from the first message, while Orders.> and the chained [1, 7] come
            // from the order.
            assertEquals(new HashSet<String>(java.util.Arrays.asList("Payments", "Orders.>", "[1, 7]")), triggers);
        } finally {
            // Destroying the context is expected to stop the service; the loop below then checks
            // that no thread named executionService-worker is left.
            listener.contextDestroyed(event);
            connection.close();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName(), thread.getName().startsWith("executionService-worker"));
        }
        // isRunning must already be false after contextDestroyed; shutdown is then called on the
        // stopped service.
        assertFalse(service.isRunning());
        service.shutdown();
    }

    @Test
    public void failsToStartWhenAResourceIsMissing() {
        System.setProperty("configurationFile", "src/test/resources/missing.json");
        try {
            new ContextLoaderListener().contextInitialized(event);
            fail("the configuration is missing");
        } catch (RuntimeException e) {
            // Walks to the innermost cause, since the start-up failure may arrive wrapped in
            // several exceptions.
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause.toString(), cause instanceof BaseInitException);
        }
    }
}
