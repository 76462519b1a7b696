package com.draleto.flow.config;

import com.draleto.base.log.BaseLogger;
import com.draleto.base.log.BaseLoggerFactory;
import com.draleto.base.model.configuration.ConfigurationValueInterface;
import com.draleto.common.configuration.ConfigurationClient;
import com.draleto.common.util.PathHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class ConfigManager {

    private static final BaseLogger logger = BaseLoggerFactory.getLogger(ConfigManager.class);
    private static final ConfigurationClient configurationClient = new ConfigurationClient(-1);



    private ConfigManager() {
    }

    public static ServiceConfig getServiceConfig(){
        // This path has no leading or trailing '|', unlike the flow paths.
        ServiceConfig serviceConfig = configurationClient.getConfiguration("BIGDATA|FES", ServiceConfig.class);
        print(serviceConfig);
        return serviceConfig;
    }

    /**
     * Logs every getter result, only at debug level and only for a non-null value.
     */
    public static void print(ConfigurationValueInterface value){
        if (logger.isDebugEnabled() && value != null) {
            StringBuilder sb = new StringBuilder();

            List<Method> baseMethods = Arrays.asList(Object.class.getMethods());
            for (Method method : value.getClass().getMethods()) {
                try {
                    // Getters inherited from Object, such as getClass, are left out. A getter that
                    // throws or needs arguments is skipped.
                    if (method.getName().startsWith("get") && !baseMethods.contains(method)) {
                        sb.append(String.format("|\t%s: %s\n", method.getName().substring(3), method.invoke(value)));
                    }
                } catch (Exception ignored) {
                }
            }
            // The configuration name is taken from the first interface of the value's class, so
            // the class must implement at least one interface.
            logger.debug("\n+--------------------------------------------\n" +
                    "| Configuration: {0}\n" +
                    "| Current directory: {1}\n" +
                    "| Jar directory: {2}\n" +
                    "| Properties:\n" +
                    "{3}" +
                    "+--------------------------------------------\n",
                    value.getClass().getInterfaces()[0].getSimpleName(),
                    new File(".").getAbsolutePath(),
                    PathHelper.getParent(ConfigManager.class.getProtectionDomain().getCodeSource().getLocation().getPath()),
                    sb);
        }
    }
}
