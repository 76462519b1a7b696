package com.draleto.flow;

import com.draleto.base.bootstrap.ServiceInitOptions;
import com.draleto.base.service.ConfigurationServiceClient;
import com.draleto.base.service.ServiceUtils;

public class ResourceIntializator {

    /**
     * Checks that the configuration service answers, using the retry interval and count from the
     * init options.
     */
    public void execute(ServiceInitOptions serviceInitOptions) {
        // checks that the configuration service can be reached
        ConfigurationServiceClient configurationServiceClient = ServiceUtils.getService(ConfigurationServiceClient.class);
        configurationServiceClient.isAlive(serviceInitOptions.getRetryIntervalInSeconds(), serviceInitOptions.getMaxRetry());
    }
}
