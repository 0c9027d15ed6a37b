/*
 * Keeps backend server addresses in a concurrent map keyed by server id, so they can be read and
 * iterated while other threads add to them. Two addresses count as the same entry when their ids
 * match, whatever their ip or port.
 */
package com.prirotor.server.connector;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendConfig implements Iterable<BackendAddress>
{
    // serverId, backendAddress
    private Map<Integer, BackendAddress> configMap = new ConcurrentHashMap<>();

    /**
     * 加入一个主服
     *
     * @param serverId 主服id
     * @param ip       主服ip
     * @param port     主服端口
     * @return 如果这个主服id已经存在则返回null, 否则返回节点
     */
    public BackendAddress add(int serverId, String ip, int port)
    {
        // If the id is already stored, the existing address is kept and null tells the caller it
        // was a duplicate.
        if (this.configMap.containsKey(serverId))
        {
            return null;
        }
        BackendAddress address = new BackendAddress(serverId, ip, port);
        this.configMap.put(serverId, address);
        return address;
    }

    public void add(BackendAddress address)
    {
        // Unlike the other add, this overwrites any address already stored under the same id.
        this.configMap.put(address.getServerId(), address);
    }

    /**
     * @return 节点总数
     */
    public int size()
    {
        return this.configMap.size();
    }

    public boolean contains(BackendAddress address)
    {
        return this.configMap.containsKey(address.getServerId());
    }

    @Override
    public Iterator<BackendAddress> iterator()
    {
        return this.configMap.values().iterator();
    }
}
