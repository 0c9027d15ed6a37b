/*
 * Parses a JSON string whose "mainList" array holds objects with id, ip and port, and builds a
 * fresh BackendConfig from it. It then compares that config with the shared
 * Connector.backendConfig by server id. Each new id gets a BackendChannelBuildTask on every event
 * loop and is then added to the shared config. Ids missing from the new list are only logged and
 * stay in place.
 */
package com.prirotor.server.connector;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirotor.server.config.client.ConfigUpdater;
import com.prirotor.server.connector.runnable.connection.BackendChannelBuildTask;
import com.prirotor.util.LogUtil;

import io.netty.channel.EventLoop;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.EventExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ConnectorConfigUpdater implements ConfigUpdater
{
    private NioEventLoopGroup group;

    public ConnectorConfigUpdater(NioEventLoopGroup group)
    {
        this.group = group;
    }

    @Override
    public void update(String configstr)
    {
        JsonArray array = new JsonParser().parse(configstr).getAsJsonObject().getAsJsonArray("mainList");
        Objects.requireNonNull(array, "主服列表为空");

        BackendConfig newConfig = new BackendConfig();
        for (JsonElement elem : array)
        {
            JsonObject jobj = elem.getAsJsonObject();
            // If an id appears twice in the list, the first entry wins, because add returns null
            // for the later ones.
            newConfig.add(jobj.get("id").getAsInt(), jobj.get("ip").getAsString(), jobj.get("port").getAsInt());
        }

        BackendConfig oldConfig = Connector.backendConfig;

        // 计算增量, 只支持加, 不支持减
        List<BackendAddress> addList = new ArrayList<>();
        for (BackendAddress addr : newConfig)
        {
            if (!oldConfig.contains(addr))
            {
                addList.add(addr);
            }
        }

        LogUtil.info("增加游戏服配置: {}", addList);

        List<BackendAddress> delList = new ArrayList<>();
        for (BackendAddress addr : oldConfig)
        {
            if (!newConfig.contains(addr))
            {
                delList.add(addr);
            }
        }

        LogUtil.info("不支持动态缩容, 以下改变将被忽略: {}", delList);

        // Each loop gets its own task per new address, so 4 loops and 2 new servers submit 8
        // tasks.
        for (EventExecutor loop : group)
        {
            for (BackendAddress addr : addList)
            {
                loop.submit(new BackendChannelBuildTask(addr, (EventLoop) loop));
            }
        }

        // The shared config is extended only after the tasks are queued. A changed ip or port
        // under an existing id is never applied.
        for (BackendAddress address : addList)
        {
            Connector.backendConfig.add(address);
        }

    }
}
