/*
 * Serialises each outbound object with Kryo, writing the class tag and then the object into the
 * buffer Netty allocates for the message.
 */
package com.prirotor.network.dbproxy;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * kryo 编码类
 */
public class KryoEncoder extends MessageToByteEncoder<Object> {

    /*Kryo*/
    private Kryo kryo = new Kryo();

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, Object obj, ByteBuf byteBuf) throws Exception {
        Output output = null;
        try {
        	output = new Output(new ByteBufOutputStream(byteBuf));
            kryo.writeClassAndObject(output, obj);
            // Moves Kryo's internally buffered bytes into byteBuf; bytes left in Kryo's buffer
            // would never reach byteBuf.
            output.flush();
            output.close();
        } catch (Exception e) {
            // The failure is logged, then rethrown to the encoder's caller.
            e.printStackTrace();
            throw e;
        }
    }
}
