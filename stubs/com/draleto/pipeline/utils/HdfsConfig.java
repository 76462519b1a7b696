// Plain stand-in for the flow engine: writes a flow's settings into its job configuration.
package com.draleto.pipeline.utils;

import org.apache.hadoop.conf.Configuration;

public class HdfsConfig {

    public static final String LOG_LEVEL = "flow.log.level";
    public static final String PERF_COUNTERS_ENABLED = "flow.perf.counters.enabled";
    public static final String ERROR_HANDLING_POLICY = "flow.error.handling.policy";
    public static final String SPRING_CONTEXT = "flow.spring.context";

    private final Configuration configuration;

    public HdfsConfig(Configuration configuration) {
        this.configuration = configuration;
    }

    public void setLogLevel(String logLevel) {
        set(LOG_LEVEL, logLevel);
    }

    public void setPerfCountersEnabled(String perfCountersEnabled) {
        set(PERF_COUNTERS_ENABLED, perfCountersEnabled);
    }

    public void setErrorHandlingPolicy(String errorHandlingPolicy) {
        set(ERROR_HANDLING_POLICY, errorHandlingPolicy);
    }

    public void setSpringContext(String springContext) {
        set(SPRING_CONTEXT, springContext);
    }

    private void set(String name, String value) {
        if (value != null) {
            configuration.set(name, value);
        }
    }
}
