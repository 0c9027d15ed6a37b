/*
 * Route request asking the server that owns a "main<id>" key to deliver one packet to a role. The
 * body is the role id, the inner packet's type and the inner packet's own bytes; decoding finds
 * the inner class through PacketManager by type and instantiates it. Running it hands the packet
 * to PacketManager.send and then sends an empty reply to the requester.
 */
package com.prirotor.server.route.client;

import com.prirotor.network.server.buffer.NewByteBuffer;
import com.prirotor.network.server.packet.Packet;
import com.prirotor.network.server.packet.PacketManager;
import com.prirotor.util.LogUtil;

import java.io.IOException;

public class RouteToClientPacket extends RouteRequest {
    private long roleId;
    private Packet packet;

    public RouteToClientPacket() {
    }

    public RouteToClientPacket(int mainServerId, long roleId, Packet packet) {
        super(mainServerId);
        this.roleId = roleId;
        this.packet = packet;
    }

    @Override
    public String defaultServerKey() {
        // Instances are targeted only through the main server id; one built with the no-arg
        // constructor has no key, so getServerKey throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeToBuffer0(NewByteBuffer buffer) {
        buffer.writeLong(roleId);
        buffer.writeShort(packet.getType());
        packet.writeToBuffer(buffer);
    }

    @Override
    public void readFromBuffer0(NewByteBuffer buffer) {
        roleId = buffer.readLong();
        short packetType = buffer.readShort();
        Class<?> clazz = PacketManager.get(packetType);
        // For an unknown type, packet stays null, so execPacket neither delivers nor replies.
        if (clazz == null) {
            LogUtil.error("packetType is not found,0x" + Integer.toHexString(packetType));
            return;
        }
        try {
            packet = (Packet) clazz.newInstance();
            packet.readFromBuffer(buffer);
        } catch (Exception e) {
            LogUtil.error("packet decode,0x" + Integer.toHexString(packetType), e);
            packet = null;
        }
    }


    @Override
    public short getType() {
        return 0x7F01;
    }

    @Override
    public byte[] toByteArray() throws IOException {
        return new byte[0];
    }

    @Override
    public void execPacket() {
        // When decoding failed, no reply is sent, so the requester's callback is never invoked.
        if(packet != null){
            PacketManager.send(roleId, packet);
            response();
        }
    }
}
