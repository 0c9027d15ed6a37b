/*
 * Boots the common server. The constructor loads the business class named in the bootstrap config.
 * start() brings up config, routing, executor and packets, loads the main server list, initializes
 * the business and only then opens the network port. The static main server list is reloaded on
 * later config updates, and the business is told when it changes.
 */
package com.prirotor.server.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.prirotor.bootstrap.AbstractServer;
import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.network.server.CommonNet;
import com.prirotor.network.server.packet.PacketManager;
import com.prirotor.server.config.client.ConfigClient;
import com.prirotor.server.config.client.ConfigUpdater;
import com.prirotor.server.route.client.RouteClient;
import com.prirotor.server.route.client.RouteConfigUpdater;
import com.prirotor.util.ExecuteManager;
import com.prirotor.util.LogUtil;

import java.util.LinkedList;
import java.util.List;

public class CommonServer extends AbstractServer {
    private static CommonBusiness business;
    /**
     * Ids of the main servers. Reloads replace the contents in place, so callers holding this list
     * see the new ids.
     */
    private static List<Integer> serverList = new LinkedList<>();
    private BootstrapConfig config;

    public static List<Integer> getServerList() {
        return serverList;
    }

    public CommonServer(BootstrapConfig config) {
        super("common");
        LogUtil.init();
        this.config = config;
        try {
            // The named class must be a CommonBusiness with a public no-argument constructor; any
            // failure stops construction with a RuntimeException.
            business = (CommonBusiness) ClassLoader.getSystemClassLoader().loadClass(config.getBusinessName()).newInstance();
        } catch (Exception e) {
            throw new RuntimeException("找不到业务处理类" + config.getBusinessName());
        }
    }

    /**
     * 服务端启动
     */
    public void start() throws Exception {
        RouteClient routeClient = RouteClient.instance();
        ConfigClient.addUpdater(new RouteConfigUpdater(routeClient));
        // The route updater is registered before the start so routes get the first config, and
        // get() waits until the config is ready for loadServerList.
        ConfigClient.start(config).get();
        ExecuteManager.init();
        PacketManager.loadCorePacket();
        loadServerList();
        business.init();
        // This updater is added after business.init, so it never notifies an uninitialized
        // business.
        ConfigClient.addUpdater(new MainListUpdater());
        routeClient.start();
        CommonNet.startup(config.getServerPort());
        this.setStartTimestamp();
        this.setOn();
    }

    /**
     * 服务端停止
     */
    @Override
    public void stop() {
        business.clear();
    }

    @Override
    public String getName() {
        return "common";
    }

    public static CommonBusiness getBusiness() {
        return business;
    }

    private void loadServerList() throws Exception {
        String json = ConfigClient.getConfig();
        // For {"mainList":[{"id":1},{"id":3}]} this gives [1, 3]; a missing key returns null.
        JsonArray array = new JsonParser().parse(json).getAsJsonObject().getAsJsonArray("mainList");
        if (array == null) {
            throw new Exception("缺少主服列表配置");
        }
        // Parsing goes into a temporary list first, so a bad entry throws before the shared list
        // is touched.
        List<Integer> list = new LinkedList<>();
        for (JsonElement e : array) {
            list.add(e.getAsJsonObject().get("id").getAsInt());
        }
        serverList.clear();
        serverList.addAll(list);
    }

    /**
     * 配置更新时在逻辑线程重新加载主服列表, 列表变化时通知业务
     */
    private class MainListUpdater implements ConfigUpdater {
        @Override
        public void update(String config) {
            ExecuteManager.execute(new Runnable() {
                @Override
                public void run() {
                    // A failed reload keeps the old list and skips notice. equals compares order,
                    // so [1,3] becoming [3,1] also notifies.
                    List<Integer> old = new LinkedList<>(serverList);
                    try {
                        loadServerList();
                    } catch (Exception e) {
                        LogUtil.error("重新加载主服列表失败", e);
                        return;
                    }
                    if (!old.equals(serverList)) {
                        business.mainServerListChange();
                    }
                }
            });
        }
    }
}
