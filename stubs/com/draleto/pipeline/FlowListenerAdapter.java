// Plain stand-in for the flow engine: a listener of the flows it runs.
package com.draleto.pipeline;

public class FlowListenerAdapter {

    public void onCompleted(FlowInfo flowInfo) {
    }
}
