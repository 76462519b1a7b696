/*
 * Checks that ConfigManager reads the FES service settings from the file named by the
 * configurationFile property and throws IllegalStateException when a setting is absent;
 * restoreConfiguration points the property back at the shared resource file after each test.
 */
package com.draleto.flow.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class ConfigManagerTest {

    @After
    public void restoreConfiguration() {
        System.setProperty("configurationFile", "src/test/resources/configuration.json");
    }

    @Test
    public void readsTheServiceSettings() {
        System.setProperty("configurationFile", "src/test/resources/configuration.json");
        assertEquals(2, ConfigManager.getServiceConfig().getWorkerThreadsNumber());
        assertEquals(60, ConfigManager.getServiceConfig().getFlowsCacheRefreshTimeoutInSeconds());
    }

    @Test(expected = IllegalStateException.class)
    public void failsOnAMissingSetting() throws Exception {
        File file = File.createTempFile("configuration", ".json");
        file.deleteOnExit();
        // Only WorkerThreadsNumber is present under BIGDATA.FES, so reading the refresh timeout
        // finds nothing.
        Files.write(file.toPath(), "{\"BIGDATA\": {\"FES\": {\"WorkerThreadsNumber\": 2}}}".getBytes(StandardCharsets.UTF_8));
        System.setProperty("configurationFile", file.getPath());
        ConfigManager.getServiceConfig().getFlowsCacheRefreshTimeoutInSeconds();
    }
}
