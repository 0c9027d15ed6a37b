/*
 * Sets up and drives a single shared client that sends request packets to named services over one
 * or more route-server connections. start reads the local properties (consumer keys, producer
 * keys, idle timings) and then the remote config from ConfigClient (route-server endpoints and
 * main-server ids). It then starts the session manager's reconnect timer and blocks, checking once
 * a second, until the needed sessions exist, and only then starts the callback timeout checker.
 * Each public send path registers a callback with the number of replies it expects, wraps each
 * request in a TransferPacket, and frames it onto the session the manager picks for the target
 * key. If no session is found, or the write throws, a request's callback is completed with false.
 */
package com.prirotor.server.route.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirotor.network.server.packet.Packet;
import com.prirotor.server.config.client.ConfigClient;
import com.prirotor.server.route.RouteUtil;
import com.prirotor.util.LogUtil;
import com.prirotor.util.jediscalls.func.ServerIdManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.io.FileInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RouteClient {
    /**
     * Created when the class loads; instance() returns this one object, so every caller shares the
     * same configs and sessions.
     */
    private static RouteClient routeClient = new RouteClient();
    private RouteClientSessionManager sessionManager = new RouteClientSessionManager();
    /**
     * Never changed in place: updateRemoteConfig builds a new map and assigns it, and the volatile
     * write lets the session manager's timer thread see the finished map.
     */
    private volatile Map<Integer, RouteConfig> routerConfigs;
    /**
     * Maps each main-server id to its routing key "main"+id; broadcast sends to every value here.
     */
    private volatile Map<Integer, String> mainConfigs;
    /**
     * Filled by loadLocalConfig. The first entry is the source key on every outgoing request, and
     * all entries go into the registration frame.
     */
    private List<String> consumerKeys = new LinkedList<>();
    /**
     * Keys that some session must serve before start returns; this list may stay empty.
     */
    private List<String> producerKeys = new LinkedList<>();

    /**
     * Defaults, used unless route.client.readIdle or route.client.writeIdle give another value.
     */
    private int READ_IDLE = 8;
    private int WRITE_IDLE = 2;

    public static RouteClient instance() {
        return routeClient;
    }

    public List<String> getConsumerKeys() {
        return consumerKeys;
    }

    public Map<Integer, RouteConfig> getRouterConfigs() {
        return routerConfigs;
    }

    /**
     * Consumer keys are required, and any blank entry fails the load (for example "a,,b" throws).
     * Blank producer entries are just skipped. An idle value that is not a number throws
     * NumberFormatException.
     */
    public void loadLocalConfig(Properties properties) throws Exception {
        String consumer = properties.getProperty("route_client_consumer_keys");
        if(consumer == null || "".equals(consumer.trim())) {
            throw new Exception("缺少route_client_consumer_keys配置");
        }
        String array[] = consumer.split(",");
        for (String key : array) {
            key = key.trim();
            if ("".equals(key)) {
                throw new Exception("key不能为空字符串");
            }
            consumerKeys.add(key);
        }

        String producer = properties.getProperty("route_client_producer_keys");
        if(producer == null || "".equals(producer.trim())) {

        } else {
            array = producer.split(",");
            for (String key : array) {
                key = key.trim();
                if("".equals(key)) {
                    continue;
                }
                producerKeys.add(key.trim());
            }
        }

        String r = properties.getProperty("route.client.readIdle");
        if(r != null && !"".equals(r.trim())) {
            READ_IDLE = Integer.parseInt(r.trim());
        }

        String w = properties.getProperty("route.client.writeIdle");
        if(w != null && !"".equals(w.trim())) {
            WRITE_IDLE = Integer.parseInt(w.trim());
        }
    }

    public int getREAD_IDLE() {
        return READ_IDLE;
    }

    public int getWRITE_IDLE() {
        return WRITE_IDLE;
    }

    public RouteClientSessionManager sessionManager() {
        return sessionManager;
    }

    public void start() throws Exception {
        start(null);
    }

    /**
     * The order matters: router configs must exist before the session manager's timer reads them,
     * and the timeout checker starts only after a usable session exists. A null prop loads
     * config/route/route_client.properties from the working directory.
     */
    public void start(Properties prop) throws Exception {
        if(prop == null) {
            prop = new Properties();
            try (FileInputStream in = new FileInputStream("config/route/route_client.properties")) {
                prop.load(in);
            }
        }
        loadLocalConfig(prop);
        loadRemoteConfig();
        sessionManager.start(this);
        // Blocks the caller with no time limit until waitForStartFinished returns true.
        while(!waitForStartFinished()) {
            Thread.sleep(1000);
        }
        CallbackManager.startTimeoutChecker();
        LogUtil.info("路由客户端启动成功");
    }

    /**
     * Fails if the first update left either map unset, for example when a remote list has a
     * duplicate id or is empty.
     */
    private void loadRemoteConfig() {
        updateRemoteConfig(ConfigClient.getConfig());
        if(routerConfigs == null) {
            throw new NullPointerException("路由服配置为null");
        }
        if(mainConfigs == null) {
            throw new NullPointerException("主服配置为null");
        }
    }

    /**
     * Both maps are built fresh and assigned only if both lists parse without duplicate ids and
     * neither is empty; otherwise the method returns early and the previous maps stay in use.
     * Example: routeList ids 1, 2, 1 logs the duplicate 1 and changes nothing. If an entry lacks a
     * member, Gson's get returns null and the following call throws.
     */
    void updateRemoteConfig(String config) {
        JsonObject jsonObject = new JsonParser().parse(config).getAsJsonObject();
        JsonArray jsonElements = jsonObject.getAsJsonArray("routeList");
        Map<Integer, RouteConfig> newRouteConfigs = new HashMap<>(jsonElements.size());
        for(JsonElement jsonElement : jsonElements) {
            JsonObject e = jsonElement.getAsJsonObject();
            RouteConfig routeConfig = new RouteConfig(e.get("id").getAsInt(), e.get("ip").getAsString(), e.get("port").getAsInt());
            if(newRouteConfigs.containsKey(routeConfig.getId())) {
                LogUtil.error("重复路由id,{}", routeConfig.getId());
                return;
            }
            newRouteConfigs.put(routeConfig.getId(), routeConfig);
        }
        jsonElements = jsonObject.getAsJsonArray("mainList");
        Map<Integer, String> newMainConfigs = new HashMap<>();
        for(JsonElement jsonElement : jsonElements) {
            int id = jsonElement.getAsJsonObject().get("id").getAsInt();
            if(newMainConfigs.containsKey(id)) {
                LogUtil.error("重复主服id,{}", id);
                return;
            }
            // Main servers carry no address here; each id becomes the routing key, so 3 becomes
            // "main3", the same form sendToMain builds.
            newMainConfigs.put(id, "main"+id);
        }
        if(newRouteConfigs.isEmpty() || newMainConfigs.isEmpty()) {
            return;
        }
        routerConfigs = newRouteConfigs;
        mainConfigs = newMainConfigs;
    }

    /**
     * With producer keys, every one must appear in some session's key set; without them, one
     * registered session is enough. It returns false at the first missing key so start retries a
     * second later.
     */
    private boolean waitForStartFinished() {
        if(producerKeys.size() != 0) {
            for (String key : producerKeys) {
                boolean exist = false;
                synchronized (sessionManager) {
                    for (RouteClientSession session : sessionManager.getSessions().values()) {
                        if (session.getKeys().contains(key)) {
                            exist = true;
                            break;
                        }
                    }
                }
                if(!exist) {
                    LogUtil.info("等待路由服连接{}服务", key);
                    return false;
                }
            }
            return true;
        }


        if(sessionManager.getSessions().size() != 0) {
            for (RouteClientSession session : sessionManager.getSessions().values()) {
                if (session.isReg()) {
                    return true;
                }
            }
        }
        LogUtil.info("等待与路由服建立连接");
        return false;
    }

    
    /**
     * On a missing session or a write exception, a request's callback is removed and completed
     * with false and an empty list; a failed response is only logged. The buffer is released here
     * only on exception; otherwise it is handed to session.send.
     */
    void send(String key, TransferPacket packet) throws Exception {
    	RouteClientSession session = sessionManager.getSession(key);
    	if(session == null) {
    		LogUtil.error("找不到连接发送数据key<{}>callbackId<{}>request<{}>", key, packet.getCallbackId(), packet.isRequest());
            if(packet.isRequest()) {
                RouteCallback callback = CallbackManager.removeCallback(packet.getCallbackId());
                if(callback != null) {
                    callback.onCalled(false, new LinkedList<>());
                }
            }
    		return;
    	}
    	ByteBuf buf = Unpooled.directBuffer();
        try {
            // Reserves the length slot of the frame [int length][PKT_ROUTE][target key][packet].
            buf.writeInt(-1);
            buf.writeByte(RouteUtil.PKT_ROUTE);
            RouteUtil.writeString(buf, key);
            RouteUtil.writePacket(buf, packet);
            int length = buf.readableBytes();
            // The length excludes its own four bytes, so 24 readable bytes give a prefix of 20;
            // the writer index is then moved back to the frame end.
            buf.writerIndex(0).writeInt(length - 4);
            buf.writerIndex(length);
            session.send(buf);
        } catch (Exception e) {
        	LogUtil.error("RouteClient.send() error ckid<{}> exception {}", packet.getCallbackId(), e);
            ReferenceCountUtil.release(buf);
            if(packet.isRequest()) {
                RouteCallback callback = CallbackManager.removeCallback(packet.getCallbackId());
                if(callback != null) {
                    callback.onCalled(false, new LinkedList<>());
                }
            }
        }
    }



    /**
     * Rejects null arguments and empty Lists; other collection types get no size check.
     */
    private void checkParams(Object... objects) {
        for(Object o : objects) {
            if(o == null) {
                throw new IllegalArgumentException("param == null");
            }
            if(o instanceof List) {
                if(((List) o).size() == 0) {
                    throw new IllegalArgumentException("request list's size == 0");
                }
            }
        }
    }

    /**
     * Stamps the first consumer key as the source, so loadLocalConfig must have run; the callback
     * id ties replies back to the registered callback.
     */
    private TransferPacket wrapRequest(RouteRequest request, int callbackId) {
        TransferPacket p = new TransferPacket(true);
        p.setCallbackId(callbackId);
        p.setSourceKey(consumerKeys.get(0));
        p.setRequest(request);

        return p;
    }

    /**
     * One callback id is shared by all main servers, and the callback expects one reply per
     * server. With three main servers, for example, that is setNumber(3) followed by three sends
     * of the same packet object.
     */
    public void broadcast(RouteRequest request, RouteCallback callback) throws Exception {
        Collection<String> mainServers = mainConfigs.values();
        checkParams(request, callback);
        callback.setNumber(mainServers.size());
        int callbackId = CallbackManager.addCallback(callback);
        TransferPacket packet = wrapRequest(request, callbackId);
        for(String key : mainServers) {
            send(key, packet);
        }
    }

    /**
     * The server key is checked before the callback is registered, so a rejected request leaves
     * nothing in CallbackManager.
     */
    public void send(RouteRequest request, RouteCallback callback) throws Exception {
        checkParams(request, callback);
        if(request.getServerKey() == null) {
            throw new IllegalArgumentException("request.getServerKey() == null");
        }

        callback.setNumber(1);
        int callbackId = CallbackManager.addCallback(callback);
        TransferPacket packet = wrapRequest(request, callbackId);

        send(request.getServerKey(), packet);
    }

    /**
     * Every key is checked before anything is sent, so a bad entry sends nothing. All packets then
     * share one callback id, and a list of four sets setNumber(4).
     */
    public void send(List<RouteRequest> requestList, RouteCallback callback) throws Exception {
        checkParams(requestList, callback);
        for(RouteRequest request : requestList) {
            if(request.getServerKey() == null) {
                throw new IllegalArgumentException("request.getServerKey() == NULL");
            }
        }
        callback.setNumber(requestList.size());
        int callbackId = CallbackManager.addCallback(callback);
        for(RouteRequest request : requestList) {
            TransferPacket packet = wrapRequest(request, callbackId);
            send(request.getServerKey(), packet);
        }
    }

    /**
     * A nonzero server id overwrites the request's server key with "main"+id and sends it. Zero
     * completes the callback at once with onCalled0(false, false, null) and sends nothing.
     */
    public void sendToMain(long roleId, RouteRequest request, OnlineRouteCallback callback) throws Exception {
        checkParams(request, callback);
        int serverId = ServerIdManager.getServerId(roleId);
        if(serverId != 0) {
            request.setServerKey("main" + serverId);
            send(request, callback);
        } else {
            callback.onCalled0(false, false, null);
        }
    }


    /**
     * Same lookup as sendToMain, but the game packet travels inside a RouteToClientPacket that
     * carries the server id and role id, sent through send(RouteRequest, ...).
     */
    public void sendToClient(long roleId, Packet packet, OnlineRouteCallback callback) throws Exception {
        checkParams(packet, callback);
    	int serverId = ServerIdManager.getServerId(roleId);
        if(serverId != 0) {
            RouteToClientPacket wrapPacket = new RouteToClientPacket(serverId, roleId, packet);
            send(wrapPacket, callback);
        } else {
            callback.onCalled0(false, false, null);
        }
    }
}
