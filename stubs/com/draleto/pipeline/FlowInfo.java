// Plain stand-in for the flow engine: what it tells its listeners of a flow.
package com.draleto.pipeline;

public class FlowInfo {
}
