/*
 * Checks how FlowsManager indexes the flows of the test configuration file by trigger event and by
 * id, and how it builds their flow builders. It also checks that parameters are evaluated into a
 * Hadoop job configuration and that FlowDescriptor instances built by hand are validated.
 * loadFlows points configurationFile at the resource file and calls FlowsManager.reset before any
 * test, so the index comes from that file whatever an earlier test class set.
 */
package com.draleto.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draleto.common.hbase.HadoopConfig;
import com.draleto.common.util.JsonHelper;
import com.draleto.flow.hbase.FlowDescriptor;
import com.draleto.pipeline.utils.HdfsConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class FlowsManagerTest {

    @BeforeClass
    public static void loadFlows() throws Exception {
        System.setProperty("configurationFile", "src/test/resources/configuration.json");
        FlowsManager.reset();
    }

    private static List<String> names(List<FlowDescriptor> flows) {
        List<String> names = new ArrayList<String>();
        for (FlowDescriptor flow : flows) {
            names.add(flow.getName());
        }
        return names;
    }

    @Test
    public void indexesValidFlowsByEventAndId() {
        // Only two distinct triggers are expected to be registered for the valid flows of the
        // file.
        assertEquals(new HashSet<String>(Arrays.asList("Orders.>", "Payments")),
                new HashSet<String>(FlowsManager.getEventsToRegister()));
        // Orders.Created is matched by the Orders.> trigger, PaymentsRefunded is expected to reach
        // the Payments flow, and Shipments reaches nothing.
        assertEquals(Arrays.asList("Orders"), names(FlowsManager.getFlowsTriggeredByEvent("Orders.Created")));
        assertEquals(Arrays.asList("Payments"), names(FlowsManager.getFlowsTriggeredByEvent("PaymentsRefunded")));
        assertEquals(Arrays.asList(), names(FlowsManager.getFlowsTriggeredByEvent("Shipments")));
        // The Audit flow is reached through both id 1 and id 7, while id 2 reaches no flow.
        assertEquals(Arrays.asList("Audit"), names(FlowsManager.getFlowsTriggeredById(1)));
        assertEquals(Arrays.asList("Audit"), names(FlowsManager.getFlowsTriggeredById(7)));
        assertEquals(Arrays.asList(), names(FlowsManager.getFlowsTriggeredById(2)));
        assertEquals(2, FlowsManager.getFlowBuilders().size());
    }

    @Test
    public void buildsFlowsFromClassNamesAndSpringXml() {
        // Both lookups must end in a RecordingFlowBuilder, whether the flow names its builder by
        // class or through Spring XML.
        assertTrue(FlowsManager.getFlowsTriggeredById(7).get(0).getFlowBuilder() instanceof RecordingFlowBuilder);
        assertTrue(FlowsManager.getFlowsTriggeredByEvent("Payments").get(0).getFlowBuilder() instanceof RecordingFlowBuilder);
    }

    @Test
    public void loadsEvaluatedParametersIntoTheJobConfiguration() throws Exception {
        HadoopConfig config = new HadoopConfig();
        // The event has no express field, yet flow.express is expected as "false"; log level and
        // error policy come from the flow's own settings.
        FlowsManager.getFlowsTriggeredByEvent("Orders.Created").get(0).loadProperties(
                JsonHelper.parse("{\"order\": {\"id\": \"A-17\", \"customer\": \"Ann\", \"total\": 120}}"), config);
        assertEquals("A-17", config.get("flow.orderId"));
        assertEquals("Ann", config.get("flow.customer"));
        assertEquals("false", config.get("flow.express"));
        assertEquals("INFO", config.get(HdfsConfig.LOG_LEVEL));
        assertEquals("{\"maxErrors\": 3}", config.get(HdfsConfig.ERROR_HANDLING_POLICY));

        config = new HadoopConfig();
        // The flow reached through id 1 must put a Spring context naming RecordingFlowBuilder into
        // the job configuration.
        FlowsManager.getFlowsTriggeredById(1).get(0).loadProperties(JsonHelper.parse("{}"), config);
        assertTrue(config.get(HdfsConfig.SPRING_CONTEXT).contains("RecordingFlowBuilder"));
    }

    @Test
    public void aConditionThatIsNotTrueRejectsTheEvent() throws Exception {
        // The condition yields the string NEW rather than true, and applyCondition must answer
        // false.
        FlowDescriptor flow = new FlowDescriptor(9, "Status", "X", "#{order.status}", null, null,
                RecordingFlowBuilder.class.getName(), null, null, null);
        assertFalse(flow.applyCondition(JsonHelper.parse("{\"order\": {\"status\": \"NEW\"}}")));
    }

    @Test
    public void validatesTheFlowSettings() {
        // Each hand-built flow has one fault, a policy that is not JSON or an empty builder class
        // name, and must report exactly one validation error.
        FlowDescriptor badPolicy = new FlowDescriptor(9, "BadPolicy", "X", null, null, null,
                RecordingFlowBuilder.class.getName(), null, null, "not json");
        assertEquals(1, badPolicy.getValidationErrors().size());
        FlowDescriptor noBuilder = new FlowDescriptor(9, "NoBuilder", "X", null, null, null, "", null, null, null);
        assertEquals(1, noBuilder.getValidationErrors().size());
    }
}
