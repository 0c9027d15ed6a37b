/*
 * Base packet for requests carried through the route server. Subclasses supply their own body
 * encoding and a fallback target key, while this class chooses the target key and sends replies.
 * When a request is decoded, readFromBuffer keeps a copy of exactly the bytes the subclass
 * consumed, so encoding it again replays those bytes instead of calling the subclass writer.
 * Before the request runs, TransferPacket.execPacket fills in the callback id, the source key and
 * the RouteClient. The response methods then send a non-request TransferPacket back to that source
 * key, carrying the same callback id.
 */
package com.prirotor.server.route.client;

import com.prirotor.network.server.buffer.NewByteBuffer;
import com.prirotor.network.server.packet.Packet;
import com.prirotor.util.LogUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.LinkedList;
import java.util.List;

public abstract class RouteRequest extends Packet {

    /**
     * appKey
     * 用于路由服务器判断发往哪个服务器
     **/
    private String serverKey;

    private RouteClient routeClient;

    /**
     * Holds the callback id and source key of the incoming request; only the response methods read
     * it.
     */
    private Context context = new Context();

    /**
     * Raw body bytes captured by readFromBuffer; once set, writeToBuffer copies these instead of
     * re-encoding.
     */
    private ByteBuf buf;

    /**
     * 作为客户端发送请求,使用默认服务器key发送请求
     *
     */
    public RouteRequest() {

    }

    /**
     * 作为客户端发送请求,指定发送给哪个serverKey启动服务器
     */
    public RouteRequest(String serverKey) {
        this.serverKey = serverKey;
    }

    public RouteRequest(int mainServerId) {
        // For example, mainServerId 3 targets the key "main3".
        setServerKey("main" + mainServerId);
    }

    /**
     * 使用默认key发送请求
     */
    public abstract String defaultServerKey();

    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }

    public abstract void writeToBuffer0(NewByteBuffer buffer);

    public abstract void readFromBuffer0(NewByteBuffer buffer);

    public String getServerKey() {
        if (this.serverKey == null) {
            return defaultServerKey();
        }
        return serverKey;
    }

    public void setRouteClient(RouteClient routeClient) {
        this.routeClient = routeClient;
    }

    @Override
    public void writeToBuffer(NewByteBuffer buff) {
        if (buf != null) {
            // A slice has its own reader index, so copying it leaves buf unread and the same bytes
            // can be written again on a later call.
            ByteBuf copyBuff = buf.slice();
            buff.getBuff().writeBytes(copyBuff);
        } else {
            writeToBuffer0(buff);
        }
    }

    @Override
    public void readFromBuffer(NewByteBuffer buff) {
        // Remembers where the body starts, lets the subclass decode, then rewinds and copies the
        // consumed range into buf. For example, start 10 and the subclass reads 12 bytes: the
        // index is 22, length is 12, the index is rewound to 10, and readBytes ends at 22 again.
        int readerIndex = buff.getBuff().readerIndex();
        readFromBuffer0(buff);
        int length = buff.getBuff().readerIndex() - readerIndex;
        buf = Unpooled.buffer(length);
        buff.getBuff().readerIndex(readerIndex).readBytes(buf, length);
    }

    /**
     * 发回给请求消息的服务器列表
     */
    public void response(List<Packet> packets) {
        // Failures are logged, not thrown; a null routeClient raises a NullPointerException here,
        // which is caught and logged.
        try {
            TransferPacket p = new TransferPacket(false);
            p.setCallbackId(context.getCallbackId());
            p.setPackets(packets);
            routeClient.send(context.getSourceKey(), p);
        } catch (Exception e) {
            LogUtil.error("response error", e);
        }
    }

    public void response(Packet packet) {
        List<Packet> list = new LinkedList<Packet>();
        list.add(packet);
        response(list);
    }

    /**
     * Reply with no payload: the TransferPacket writes a count of 0, and the receiving side
     * decodes its packets as null.
     */
    public void response() {
        try {
            TransferPacket p = new TransferPacket(false);
            p.setCallbackId(context.getCallbackId());
            routeClient.send(context.getSourceKey(), p);
        } catch (Exception e) {
            LogUtil.error("response error", e);
        }
    }

    /**
     * Package-private and final; only the routing layer sets the reply context before execPacket
     * runs.
     */
    final void setCallbackId(int callbackId) {
        context.setCallbackId(callbackId);
    }

    final void setSourceKey(String sourceKey) {
        context.setSourceKey(sourceKey);
    }

    static class Context {
        private int callbackId;
        private String sourceKey;

        public int getCallbackId() {
            return callbackId;
        }

        public void setCallbackId(int callbackId) {
            this.callbackId = callbackId;
        }

        public String getSourceKey() {
            return sourceKey;
        }

        public void setSourceKey(String sourceKey) {
            this.sourceKey = sourceKey;
        }
    }

}
