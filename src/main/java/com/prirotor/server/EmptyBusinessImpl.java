/*
 * No-op CommonBusiness whose every callback, including mainServerListChange, only logs the same
 * fixed message and keeps no state, so it can be supplied wherever a business is required.
 */
package com.prirotor.server;

import com.prirotor.network.server.packet.Packet;
import com.prirotor.server.common.CommonBusiness;
import com.prirotor.util.log.CoreLogger;

public class EmptyBusinessImpl implements CommonBusiness {
    @Override
    public void init() throws Exception {
        CoreLogger.info("空业务逻辑");
    }

    @Override
    public void clear() {
        CoreLogger.info("空业务逻辑");
    }

    @Override
    public void dispatch(Packet p) {
        CoreLogger.info("空业务逻辑");
    }

    @Override
    public void mainServerListChange() {
        CoreLogger.info("空业务逻辑");
    }
}
