/*
 * Passes config-change notifications to a RouteClient, logging each update and handing the raw
 * config string to the client's updateRemoteConfig.
 */
package com.prirotor.server.route.client;

import com.prirotor.server.config.client.ConfigUpdater;
import com.prirotor.util.LogUtil;

public class RouteConfigUpdater implements ConfigUpdater {
    private RouteClient client;
    public RouteConfigUpdater(RouteClient client) {
        this.client = client;
    }
    @Override
    public void update(String config) {
        LogUtil.info("路由客户端更新配置");
        client.updateRemoteConfig(config);
    }
}
