/*
 * Typed view of the service settings that ConfigManager.getServiceConfig reads from the
 * BIGDATA|FES configuration path.
 */
package com.draleto.flow.config;

import com.draleto.base.model.configuration.ConfigurationValueInterface;

public interface ServiceConfig extends ConfigurationValueInterface {
    int getWorkerThreadsNumber();
    void setWorkerThreadsNumber(int workerThreadsNumber);
    int getFlowsCacheRefreshTimeoutInSeconds();
    void setFlowsCacheRefreshTimeoutInSeconds(int flowsCacheRefreshTimeoutInSeconds);
}
