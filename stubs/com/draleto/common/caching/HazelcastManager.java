// Stand-in for the platform's caching library: a Hazelcast 3 member on the port of the named
// system property, joined over TCP with the members of this machine only.
package com.draleto.common.caching;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

public final class HazelcastManager {

    private HazelcastManager() {
    }

    public static HazelcastInstance getHazelcastInstance(String portSettingName) {
        Config config = new Config();
        config.setProperty("hazelcast.logging.type", "log4j");
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.shutdownhook.enabled", "false");
        NetworkConfig network = config.getNetworkConfig();
        network.setPort(Integer.getInteger(portSettingName));
        network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        JoinConfig join = network.getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(true).addMember("127.0.0.1");
        return Hazelcast.newHazelcastInstance(config);
    }
}
