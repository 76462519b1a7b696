// Empty stand-in for Cascading's flow definition (Cascading is not served by the registries here).
package cascading.flow;

public class FlowDef {
}
