/*
 * Shared static state of the route server. A map from key to owning session is filled by
 * RouterHandler.register, and a one-thread scheduler runs two tasks. Every second, the key sync
 * task sends each registered connection the full list of currently mapped keys; every minute, the
 * stat task logs summed input and output counters. Because one session can own several keys, both
 * tasks skip sessions already visited using a HashSet.
 */
package com.prirotor.server.route.server;

import com.prirotor.server.route.RouteUtil;
import com.prirotor.util.LogUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RouterSessionManager {
    /**
     * Each key maps to one session; a session owning several keys appears once per key among the
     * values.
     */
    private static ConcurrentMap<String, RouterSession> sessionMap = new ConcurrentHashMap<String, RouterSession>();
    /**
     * One thread, so the sync and stat tasks never run at the same time.
     */
    private static ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
    private static Logger logger = LogManager.getLogger("route");

    public static ConcurrentMap<String, RouterSession> getSessionMap() {
        return sessionMap;
    }

    /**
     * 启动同步集群服务器key的任务
     */
    public static void startSyncKeySetTask() {
        class SyncKeysTask implements Runnable {
            @Override
            public void run() {
                try {
                    // Skips building a buffer when no key is registered.
                    if (sessionMap.size() > 0) {
                        Set<RouterSession> set = new HashSet<RouterSession>();
                        ByteBuf buf = newKeySetBuf();
                        for (RouterSession session : sessionMap.values()) {
                            if (session.isRegistered() && !set.contains(session)) {
                                // Each target gets its own slice of the shared bytes and one extra
                                // reference, which its write releases; the release after the loop
                                // drops the creator's reference so the buffer is freed after the
                                // last write.
                                ByteBuf slice = buf.slice();
                                slice.retain();
                                session.getChannel().writeAndFlush(slice);
                                set.add(session);
                            }
                        }
                        buf.release();
                    }
                } catch (Throwable cause) {
                    LogUtil.error("同步配置异常", cause);
                }
            }
        }
        // Starts immediately and repeats every second.
        service.scheduleAtFixedRate(new SyncKeysTask(), 0, 1, TimeUnit.SECONDS);
    }

    /**
     * 向集群服务器发送当前路由服务器缓存的服务器key消息格式:消息长度(Int)+消息类型(Byte)
     * +可路由的key个数(Int)+重复的key内容
     */
    public static ByteBuf newKeySetBuf() {
        Set<String> keySet = sessionMap.keySet();
        ByteBuf buf = Unpooled.buffer();
        // 长度占位,写完后回填
        buf.writeInt(-1);
        buf.writeByte(RouteUtil.PKT_KEY_SET);
        buf.writeInt(keySet.size());
        for (String s : keySet) {
            RouteUtil.writeString(buf, s);
        }
        // Marks the end, writes the length (excluding the 4-byte prefix) at index 0, then restores
        // the end. For example, keys taking 20 bytes give 4+1+4+20 = 29 readable bytes and a
        // length of 25.
        buf.markWriterIndex();
        int length = buf.readableBytes() - 4;
        buf.writerIndex(0).writeInt(length);
        buf.resetWriterIndex();
        return buf;
    }

    public static void startStatTask() {
        class StatTask implements Runnable {
            @Override
            public void run() {
                try {
                    // Per-interval and total counters, summed once per distinct registered
                    // session.
                    int tis = 0;
                    int tin = 0;
                    int is = 0;
                    int in = 0;
                    int tos = 0;
                    int ton = 0;
                    int os = 0;
                    int on = 0;
                    Set<RouterSession> set = new HashSet<RouterSession>();
                    for (RouterSession session : sessionMap.values()) {
                        if (session.isRegistered() && !set.contains(session)) {
                            RouterSession.Stat count = session.getInputStat();
                            in += count.getPerNum();
                            is += count.getPerSize();
                            tin += count.getTotalNum();
                            tis += count.getTotalSize();

                            count = session.getOutputStat();
                            on += count.getPerNum();
                            os += count.getPerSize();
                            ton += count.getTotalNum();
                            tos += count.getTotalSize();
                            set.add(session);
                        }
                    }
                    logger.info("RouteServer in num " + in + " size " + is + " totalNum " + tin + " totalSize " + tis);
                    logger.info("RouteServer out num " + on + " size " + os + " totalNum " + ton + " totalSize " + tos);
                } catch (Exception e) {
                    LogUtil.error("StatTask error", e);
                }

            }
        }
        // The first run happens after 60 seconds, then one every minute.
        service.scheduleAtFixedRate(new StatTask(), 60, 60, TimeUnit.SECONDS);

    }

}
