/*
 * Server logic unit: set up by init, given packets by dispatch, released by clear.
 */
package com.prirotor.server;

import com.prirotor.network.server.packet.Packet;

public interface Business {
    //业务逻辑初始化
    public void init() throws Exception;

    //清理全局资源
    public void clear();

    //处理该逻辑的所有包
    public void dispatch(Packet p);
}
