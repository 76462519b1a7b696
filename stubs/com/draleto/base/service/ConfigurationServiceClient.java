// Stand-in for the configuration service's client: the service is alive when its file reads.
package com.draleto.base.service;

import com.draleto.common.configuration.ConfigurationClient;

public class ConfigurationServiceClient {

    public boolean isAlive(int retryIntervalInSeconds, int maxRetry) {
        return ServiceUtils.retry(retryIntervalInSeconds, maxRetry,
                () -> new ConfigurationClient(-1).getConfigurationValueByPath(""));
    }
}
