/*
 * Envelope passed through the route server in two forms chosen by isRequest. The request form
 * carries a callback id, the sender's source key and one RouteRequest. The response form carries
 * the callback id and a list of reply packets. On execution, the request form hands the reply
 * context and client to the RouteRequest and runs it, and the response form passes the packets to
 * the RouteCallback registered under the id. Encode and decode errors are logged and rethrown as
 * IllegalStateException.
 */
package com.prirotor.server.route.client;

import com.prirotor.network.server.buffer.NewByteBuffer;
import com.prirotor.network.server.packet.Packet;
import com.prirotor.server.route.RouteUtil;
import com.prirotor.util.LogUtil;

import java.util.LinkedList;
import java.util.List;

/**
 *
 * 转发包
 */
public class TransferPacket extends Packet {

    /**
     * Selects both the wire layout and the branch taken in execPacket.
     */
    private boolean isRequest;
    private int callbackId;
    private String sourceKey;
    private RouteRequest routeRequest;
    private List<Packet> packets;
    /**
     * Not serialized; it must be set on a decoded request before execPacket so the RouteRequest
     * can reply.
     */
    private RouteClient routeClient;

    /**
     * Leaves isRequest false until readFromBuffer sets it.
     */
    public TransferPacket() {

    }

    public TransferPacket(boolean isRequest) {
        this.isRequest = isRequest;
    }

    @Override
    public void execPacket() {
        if (isRequest) {
            routeRequest.setCallbackId(callbackId);
            routeRequest.setSourceKey(sourceKey);
            routeRequest.setRouteClient(routeClient);
            routeRequest.execPacket();
        } else {
            // A callback id with no registered callback is ignored silently.
            RouteCallback callback = CallbackManager.getCallback(callbackId);
            if (callback != null) {
                callback.messageReceived(packets);
            }
        }
    }

    @Override
    public short getType() {
        return 0x7F00;
    }

    @Override
    public void writeToBuffer(NewByteBuffer buff) {
        try {
            // Layout: boolean, int callbackId, then either the source-key string and one packet,
            // or an int count followed by that many packets.
            buff.writeBoolean(isRequest);
            buff.writeInt(callbackId);
            if (isRequest) {
                buff.writeString(sourceKey);
                RouteUtil.writePacket(buff.getBuff(), routeRequest);
            } else {
                // A null list is written as a count of 0.
                if (packets == null) {
                    buff.writeInt(0);
                } else {
                    buff.writeInt(packets.size());
                    for (Packet packet : packets) {
                        RouteUtil.writePacket(buff.getBuff(), packet);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error("TransferPacket.writeToBuffer error", e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void readFromBuffer(NewByteBuffer buff) {
        try {
            this.isRequest = buff.readBoolean();
            this.callbackId = buff.readInt();
            if (isRequest) {
                this.sourceKey = buff.readString();
                this.routeRequest = (RouteRequest) RouteUtil.readPacket(buff.getBuff());
            } else {
                int size = buff.readInt();
                // The list is created only for a nonzero count, so an empty reply decodes as null
                // rather than an empty list. Entries that readPacket returns as null are dropped,
                // so the list can be shorter than the count.
                if (size != 0) {
                    packets = new LinkedList<Packet>();
                }
                for (int t = 0; t < size; t++) {
                    Packet p = RouteUtil.readPacket(buff.getBuff());
                    if (p != null) {
                        packets.add(p);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error("TransferPacket.readFromBuffer error", e);
            throw new IllegalStateException(e);
        }
    }

    public void setPackets(List<Packet> packets) {
        this.packets = packets;
    }

    public void setRequest(RouteRequest routeRequest) {
        this.routeRequest = routeRequest;
    }

    public void setCallbackId(int callbackId) {
        this.callbackId = callbackId;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public void setRouteClient(RouteClient routeClient) {
        this.routeClient = routeClient;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public boolean isRequest() {
        return isRequest;
    }

    int getCallbackId() {
        return callbackId;
    }

}
