/*
 * Turns inbound bytes back into objects with Kryo and accepts only the classes registered through
 * the constructor. Its class resolver forgets class-name IDs on each reset, to match an encoder
 * that numbers them from 0 in every frame.
 */
package com.prirotor.network.dbproxy;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.util.DefaultClassResolver;
import com.esotericsoftware.kryo.util.MapReferenceResolver;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * kryo 解码类
 */
public class KryoDecoder extends ByteToMessageDecoder {

    /*Kryo*/
    private Kryo kryo = new Kryo(new DefaultClassResolver() {
        /*编码端每帧的类名编号从0开始, 解码端每帧也忘掉已读的类名编号*/
        @Override
        public void reset() {
            super.reset();
            if (nameIdToClass != null) {
                nameIdToClass.clear();
            }
        }
    }, new MapReferenceResolver());

    /**
     * @param types 允许解码的类, 其他类的数据不会被实例化
     */
    public KryoDecoder(Class<?>... types) {
        // With registration required, data that names a class not in types fails to decode instead
        // of being instantiated.
        kryo.setRegistrationRequired(true);
        for (Class<?> type : types) {
            kryo.register(type);
        }
    }

    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) throws Exception {
    	// This is an identity check: the shared empty buffer yields no message.
    	if( Unpooled.EMPTY_BUFFER== byteBuf) {
    		return;
    	}
        Input input = new Input(new ByteBufInputStream(byteBuf));
        
        // Reads one class-tagged object per call and adds it as one decoded message.
        Object obj = kryo.readClassAndObject(input);
        list.add(obj);
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
    }

}
