// Plain stand-in for the flow engine: the error-handling policy that a flow's policy JSON object
// maps onto.
package com.draleto.pipeline.policies;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorHandlingPolicy {
}
