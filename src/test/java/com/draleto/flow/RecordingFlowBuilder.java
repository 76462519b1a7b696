package com.draleto.flow;

import cascading.flow.FlowDef;

import com.draleto.pipeline.FlowBuilder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.hadoop.conf.Configuration;

/**
 * A user's flow in the tests: records the job configuration of every flow it builds.
 */
public class RecordingFlowBuilder implements FlowBuilder<FlowDef> {

    public static final BlockingQueue<Configuration> BUILT = new LinkedBlockingQueue<Configuration>();

    @Override
    public FlowDef build(Configuration configuration) {
        BUILT.add(configuration);
        return new FlowDef();
    }
}
