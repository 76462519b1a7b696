// Stand-in for the configuration service's model: the base of the typed configurations.
package com.draleto.base.model.configuration;

public interface ConfigurationValueInterface {
}
