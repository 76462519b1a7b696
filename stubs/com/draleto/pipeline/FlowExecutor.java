// Plain stand-in for the flow engine, which runs flows on a Hadoop cluster: here a flow is only
// built, on a thread of its own, and then every listener hears that it completed.
package com.draleto.pipeline;

import com.draleto.base.log.BaseLogger;
import com.draleto.base.log.BaseLoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;

public class FlowExecutor<T> {

    private static final BaseLogger logger = BaseLoggerFactory.getLogger(FlowExecutor.class);

    private final ExecutorService threads = Executors.newCachedThreadPool();

    private final List<FlowListenerAdapter> listeners = new CopyOnWriteArrayList<FlowListenerAdapter>();

    public void addListener(FlowListenerAdapter listener) {
        listeners.add(listener);
    }

    public void removeListener(FlowListenerAdapter listener) {
        listeners.remove(listener);
    }

    public void runAsync(final FlowBuilder<T> builder, final Configuration configuration) {
        threads.execute(() -> {
            try {
                builder.build(configuration);
            } catch (RuntimeException e) {
                logger.error("The flow of {0} failed.", e, builder);
                return;
            }
            FlowInfo flowInfo = new FlowInfo();
            for (FlowListenerAdapter listener : listeners) {
                listener.onCompleted(flowInfo);
            }
        });
    }

    public void shutdown() {
        threads.shutdown();
    }
}
