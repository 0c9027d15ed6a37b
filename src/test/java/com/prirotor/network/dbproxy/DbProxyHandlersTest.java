package com.prirotor.network.dbproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

public class DbProxyHandlersTest {

    @Test
    public void kryoRoundTrip() {
        EmbeddedChannel encoder = new EmbeddedChannel(new KryoEncoder());
        ArrayList<String> value = new ArrayList<>(Arrays.asList("a", "数据"));
        HashMap<String, Integer> second = new HashMap<>();
        second.put("b", 2);
        encoder.writeOutbound(value, second);

        EmbeddedChannel decoder = new EmbeddedChannel(new KryoDecoder(ArrayList.class, HashMap.class));
        decoder.writeInbound((ByteBuf) encoder.readOutbound());
        decoder.writeInbound((ByteBuf) encoder.readOutbound());
        assertEquals(value, decoder.readInbound());
        assertEquals(second, decoder.readInbound());
    }

    @Test
    public void kryoDecoderBuildsOnlyItsOwnClasses() {
        EmbeddedChannel encoder = new EmbeddedChannel(new KryoEncoder());
        encoder.writeOutbound(new Date());
        EmbeddedChannel decoder = new EmbeddedChannel(new KryoDecoder(ArrayList.class));
        decoder.writeInbound((ByteBuf) encoder.readOutbound());
        assertNull(decoder.readInbound());
    }

    @Test
    public void framesWithMarkers() {
        EmbeddedChannel channel = new EmbeddedChannel(new PacketEncodeHandler());
        channel.writeOutbound(Unpooled.wrappedBuffer(new byte[]{1, 2}));
        ByteBuf out = channel.readOutbound();
        assertEquals(Unpooled.wrappedBuffer(new byte[]{(byte) 0xae, 1, 2, (byte) 0xaf}), out);
    }

    @Test
    public void bufferedHandlerHoldsWritesUntilWriterIdle() {
        EmbeddedChannel channel = new EmbeddedChannel(new BufferedHandler());
        ChannelFuture first = channel.writeAndFlush(Unpooled.wrappedBuffer(new byte[]{1}));
        channel.writeOutbound(Unpooled.wrappedBuffer(new byte[]{2}));
        assertNull(channel.readOutbound());
        assertFalse(first.isDone());

        channel.pipeline().fireUserEventTriggered(IdleStateEvent.WRITER_IDLE_STATE_EVENT);
        ByteBuf out = channel.readOutbound();
        assertEquals(Unpooled.wrappedBuffer(new byte[]{1, 2}), out);
        assertTrue(first.isSuccess());
    }

    @Test
    public void bufferedHandlerWritesHeldMessagesBeforeClose() {
        EmbeddedChannel channel = new EmbeddedChannel(new BufferedHandler());
        ChannelFuture write = channel.writeAndFlush(Unpooled.wrappedBuffer(new byte[]{3}));
        channel.close();
        assertEquals(Unpooled.wrappedBuffer(new byte[]{3}), channel.readOutbound());
        assertTrue(write.isSuccess());
    }

    @Test
    public void bufferedHandlerWritesWhenFull() {
        EmbeddedChannel channel = new EmbeddedChannel(new BufferedHandler());
        for (int i = 0; i < 127; i++) {
            channel.write(Unpooled.wrappedBuffer(new byte[]{(byte) i}));
        }
        assertNull(channel.readOutbound());
        channel.write(Unpooled.wrappedBuffer(new byte[]{127}));
        ByteBuf out = channel.readOutbound();
        assertEquals(128, out.readableBytes());
    }
}
