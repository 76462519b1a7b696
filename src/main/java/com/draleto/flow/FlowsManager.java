/*
 * Loads flow definitions from the configuration service and answers which flows a given event name
 * or numeric id triggers. reset() reads the flow names under FLOW_KEY and builds one
 * FlowDescriptor per name. It then groups the descriptors by each of their triggers, drops invalid
 * ones, and splits the groups into an integer-keyed map and an event-keyed map held in static
 * fields. Every public method is static synchronized, so a reset and a lookup never overlap.
 * Queries made before the first reset throw IllegalStateException, except getFlowBuilders, which
 * returns an empty list.
 */
package com.draleto.flow;

import com.draleto.base.log.BaseLogger;
import com.draleto.base.log.BaseLoggerFactory;
import com.draleto.base.model.configuration.ConfigurationValue;
import com.draleto.common.configuration.ConfigurationClient;
import com.draleto.common.reflection.Clazz;
import com.draleto.flow.config.FlowConfig;
import com.draleto.flow.hbase.FlowDescriptor;
import com.draleto.pipeline.FlowBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * FlowsManager keeps the flow descriptors loaded from the configuration service,
 * indexed by their triggers.
 * It is a static holder and has to be refreshed through reset() to pick up
 * the changes in the configuration.
 */
public class FlowsManager {

    /**
     * Creates the ConfigurationClient on the first call and returns that same instance on every
     * later call.
     */
    static class ConfigurationClientHolder{
        static ConfigurationClient getConfigurationClient() {
            if(configurationClient == null) {
                configurationClient = new ConfigurationClient(5);
            }
            return configurationClient;
        }

        private static ConfigurationClient configurationClient = null;
    }

    static ConfigurationClient getConfigurationClient() {
        return ConfigurationClientHolder.getConfigurationClient();
    }

    /**
     * Configuration path of the flow section; each flow's own settings are read from this path,
     * plus the flow name, plus a trailing '|'.
     */
    private static String FLOW_KEY = "|BIGDATA|Flow|";

    private static BaseLogger logger = BaseLoggerFactory.getLogger(FlowsManager.class);
    /**
     * Both maps stay null until the first reset; after that, each reset replaces them with new
     * maps rather than editing them.
     */
    private static Map<Integer, List<FlowDescriptor>> idTrigger2flows;
    private static Map<String, List<FlowDescriptor>> eventTrigger2flows;

    private FlowsManager(){
    }

    /**
     * Collects builders only from flows reached through event triggers; a flow listed under
     * several event keys adds one builder per key.
     */
    public static synchronized List<FlowBuilder> getFlowBuilders(){
        List<FlowBuilder> flowBuilders = new ArrayList<FlowBuilder>();
        if(eventTrigger2flows == null){
            return flowBuilders;
        }
        for(Map.Entry<String, List<FlowDescriptor>> entry : eventTrigger2flows.entrySet()) {
            List<FlowDescriptor> flows = entry.getValue();
            for (FlowDescriptor desc : flows) {
                flowBuilders.add(desc.getFlowBuilder());
            }
        }
        return flowBuilders;
    }

    public static synchronized void reset() throws IOException{

        ConfigurationClient configurationClient = getConfigurationClient();
        ConfigurationValue flowConfiguration = configurationClient.getConfigurationValueByPath(FLOW_KEY);

        logger.info("Read flowNames configuration");
        // Walks the BIGDATA node, then the Flow node, in the returned value tree; the keys of the
        // Flow node are taken as the flow names.
        Set<String> flowNames = flowConfiguration.getConfValueMap().get("BIGDATA").getConfValueMap().get("Flow").getConfValueMap().keySet();

        Map<String, List<FlowDescriptor>> trigger2flows = new HashMap<String, List<FlowDescriptor>>();
        FlowDescriptor flowDescriptor = null;
        logger.info("Read each flow configuration");
        // An exception for any flow ends the loop and is only logged; descriptors indexed before
        // it are still published below.
        try {
            for (String flowName : flowNames) {
                FlowConfig flowConfig = (FlowConfig) configurationClient.getGenericConfiguration(FLOW_KEY + flowName + "|", FlowConfig.class);

                flowDescriptor = new FlowDescriptor(flowConfig.getId(),
                        flowName,
                        flowConfig.getTrigger(),
                        flowConfig.getCondition(),
                        flowConfig.getParameters(),
                        flowConfig.getDescription(),
                        flowConfig.getFlowImpl(),
                        flowConfig.getLogLevel(),
                        flowConfig.getPerfCountersEnabled(),
                        flowConfig.getErrorHandlingPolicy());

                // A descriptor is added to the list of every trigger it declares, so one flow can
                // sit in several lists.
                for (String trigger : flowDescriptor.getTriggers()) {
                    List<FlowDescriptor> flows = trigger2flows.get(trigger);
                    if (flows == null) {
                        flows = new ArrayList<FlowDescriptor>();
                        trigger2flows.put(trigger, flows);
                    }
                    flows.add(flowDescriptor);
                }
            }
        }
        catch (Exception e){
            logger.error("failed to load flow descriptors", e);
        }

        idTrigger2flows = new HashMap<Integer, List<FlowDescriptor>>();
        eventTrigger2flows = new HashMap<String, List<FlowDescriptor>>();
        for(Map.Entry<String, List<FlowDescriptor>> entry : trigger2flows.entrySet()){
            List<FlowDescriptor> flows = entry.getValue();
            Iterator<FlowDescriptor> iterator = flows.iterator();
            // Invalid descriptors are removed from each list they appear in, so a flow with two
            // triggers is logged and dropped twice.
            while (iterator.hasNext()) {
                FlowDescriptor flow = iterator.next();
                List<String> validationErrors = flow.getValidationErrors();
                if (!validationErrors.isEmpty())
                {
                    StringBuilder errors = new StringBuilder(String.format("Found flow '%s' with invalid parameters, skipping...\n", flow.getName()));
                    for (String error : validationErrors){
                        errors.append('\t');
                        errors.append(error);
                        errors.append('\n');
                    }

                    logger.error("{0}", errors.toString());
                    iterator.remove();
                }
            }
            // Triggers left with no valid flow get no entry at all. Keys that Clazz.isNumber
            // accepts are parsed to int and go to the id map; all other keys go to the event map.
            if(!flows.isEmpty()) {
                if(Clazz.isNumber(entry.getKey())){
                    idTrigger2flows.put(Integer.parseInt(entry.getKey()), flows);
                }
                else{
                    eventTrigger2flows.put(entry.getKey(), flows);
                }
            }
        }
        logger.info("FlowsManager has been successfully refreshed.");
    }

    public static synchronized Collection<String> getEventsToRegister(){
        if(eventTrigger2flows == null){
            throw new IllegalStateException("The FlowsManager has not been initialized");
        }
        // Returns the key view of the current map; a later reset assigns a new map, so this view
        // keeps the old keys.
        return eventTrigger2flows.keySet();
    }

    /**
     * Matches by prefix: a key, with one trailing '>' removed, selects its flows when the event
     * starts with it. For example, key "Order>" becomes "Order" and matches "OrderCreated"; flows
     * from several matching keys are concatenated.
     */
    public static synchronized List<FlowDescriptor> getFlowsTriggeredByEvent(String event){
        if(eventTrigger2flows == null){
            throw new IllegalStateException("The FlowsManager has not been initialized");
        }
        List<FlowDescriptor> flows = new ArrayList<FlowDescriptor>();
        for(Map.Entry<String, List<FlowDescriptor>> entry : eventTrigger2flows.entrySet()){
            String key = entry.getKey();
            if(key.endsWith(">")){
                key = key.substring(0, key.length()-1);
            }
            if(event.startsWith(key)){
                flows.addAll(entry.getValue());
            }
        }
        return flows;
    }

    /**
     * Scans every id entry and unboxes each key for the comparison; returns an empty list when no
     * key equals id.
     */
    public static synchronized List<FlowDescriptor> getFlowsTriggeredById(int id){
        if(idTrigger2flows == null){
            throw new IllegalStateException("The FlowsManager has not been initialized");
        }
        List<FlowDescriptor> flows = new ArrayList<FlowDescriptor>();
        for(Map.Entry<Integer, List<FlowDescriptor>> entry : idTrigger2flows.entrySet()){
            if(entry.getKey() == id){
                flows.addAll(entry.getValue());
            }
        }
        return flows;
    }
}
