/*
 * Typed view of one flow's configuration entry; FlowsManager.reset reads it and passes its fields
 * one by one into a FlowDescriptor.
 */
package com.draleto.flow.config;

import com.draleto.base.model.configuration.ConfigurationValueInterface;

/**
 * This interface represents the configuration of a Flow
 */
public interface FlowConfig extends ConfigurationValueInterface{
    String getParameters();
    void setParameters(String parameters);

    /**
     * Raw trigger text; FlowsManager indexes the flow under each trigger that
     * FlowDescriptor.getTriggers yields from this text.
     */
    String getTrigger();
    void setTrigger(String trigger);

    String getCondition();
    void setCondition(String condition);

    String getDescription();
    void setDescription(String description);

    String getFlowImpl();
    void setFlowImpl(String flowImpl);

    String getLogLevel();
    void setLogLevel(String logLevel);

    String getPerfCountersEnabled();
    void setPerfCountersEnabled(String perfCountersEnabled);

    String getErrorHandlingPolicy();
    void setErrorHandlingPolicy(String errorHandlingPolicy);

    int getId();
    void setId(int id);
}
