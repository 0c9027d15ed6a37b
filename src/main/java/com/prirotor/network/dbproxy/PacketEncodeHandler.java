/*
 * Netty encoder that frames each outgoing buffer between a 0xae start byte and a 0xaf end byte.
 */
package com.prirotor.network.dbproxy;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class PacketEncodeHandler extends MessageToByteEncoder<ByteBuf> {

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) throws Exception {
        // A 3-byte message goes out as 5 bytes: start marker, payload, end marker.
        out.writeByte(0xae);
        out.writeBytes(msg);
        out.writeByte(0xaf);
    }

}
