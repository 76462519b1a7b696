// Plain stand-in for the flow engine: a flow's own code, which builds the flow from the job
// configuration.
package com.draleto.pipeline;

import org.apache.hadoop.conf.Configuration;

public interface FlowBuilder<T> {

    T build(Configuration configuration);
}
