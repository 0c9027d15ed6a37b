package com.prirotor.server.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirotor.network.server.buffer.NewByteBuffer;
import com.prirotor.network.server.packet.PacketManager;
import com.prirotor.server.route.client.RouteRequest;
import com.prirotor.server.route.client.TransferPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.BeforeClass;
import org.junit.Test;

public class RouteUtilTest {

    public static class EchoRequest extends RouteRequest {
        String text;

        public EchoRequest() {
        }

        EchoRequest(String text) {
            super("echo");
            this.text = text;
        }

        @Override
        public String defaultServerKey() {
            return "echo";
        }

        @Override
        public void writeToBuffer0(NewByteBuffer buffer) {
            buffer.writeString(text);
        }

        @Override
        public void readFromBuffer0(NewByteBuffer buffer) {
            text = buffer.readString();
        }

        @Override
        public short getType() {
            return 0x1234;
        }

        @Override
        public void execPacket() {
        }
    }

    @BeforeClass
    public static void register() {
        PacketManager.loadCorePacket();
        if (PacketManager.get((short) 0x1234) == null) {
            PacketManager.register(EchoRequest.class);
        }
    }

    @Test
    public void transferPacketCarriesRouteRequest() throws Exception {
        TransferPacket packet = new TransferPacket(true);
        packet.setCallbackId(42);
        packet.setSourceKey("main1");
        packet.setRequest(new EchoRequest("你好"));
        ByteBuf buf = Unpooled.buffer();
        RouteUtil.writePacket(buf, packet);

        TransferPacket read = (TransferPacket) RouteUtil.readPacket(buf);
        assertTrue(read.isRequest());
        assertEquals("main1", read.getSourceKey());
        assertEquals(0, buf.readableBytes());
        // the carried request is rewritten byte for byte
        ByteBuf again = Unpooled.buffer();
        RouteUtil.writePacket(again, read);
        buf.readerIndex(0);
        assertEquals(buf, again);
    }

    @Test(expected = Exception.class)
    public void unknownPacketTypeIsRefused() throws Exception {
        ByteBuf buf = Unpooled.buffer();
        buf.writeShort(0x7777);
        RouteUtil.readPacket(buf);
    }

    @Test(expected = IllegalStateException.class)
    public void packetTypeRegisteredTwiceIsRefused() {
        PacketManager.register(EchoRequest.class);
    }
}
