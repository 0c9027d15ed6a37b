/*
 * Gathers the responses for a list of Redis keys into one result. Each addData stores the next
 * response under the key at the same position in keyList, so responses must arrive in key order.
 * isFinish turns true once the number of responses reaches requestCount. removeAll then
 * unregisters every child callback id and the main handle from a RedisClient.
 */
package com.prirotor.util.jediscalls.msg;

import com.prirotor.util.callback.Callback;
import com.prirotor.util.jediscalls.RedisCallback;
import com.prirotor.util.jediscalls.RedisClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 组合计数器
 */
public class RedisCombinedCounter {
    /**
     * Largest child callback id seen so far; stays 0 until addCallbackId is first called.
     */
    private int handleId;
    private List<String> keyList; // 请求的key
    private List<Object> dataList = new ArrayList<>(); // 数据只添加
    /**
     * Position in keyList of the key the next addData fills.
     */
    private int requestIndex = 0; // 请求的序号
    private Map<String, Object> dataMap = new HashMap<>(); // 按key存放的数据
    /**
     * Starts as keyList size; setKeyList does not change it.
     */
    private int requestCount;
    private Set<Integer> childCallbacks = new HashSet<>(); // 关联的子回调id
    private Callback callback; // 回调函数
    private long requestTime; // 请求时间

    public RedisCombinedCounter(List<String> keyList, Callback callBack) {
        this.keyList = keyList;
        this.requestCount = keyList.size();
        this.callback = callBack;
    }

    /**
     * Keeps the largest id as handleId, e.g. ids 4, 7, 6 leave handleId at 7.
     */
    public void addCallbackId(int callbackId) {
        childCallbacks.add(callbackId);
        if (callbackId >= handleId)
            handleId = callbackId;
    }

    /**
     * Each child id is removed first, then the main entry under handleId.
     */
    public void removeAll(RedisClient client) {
        for (int removeId : getChildCallbacks()) {
            client.removeCombineCounter(removeId);
        }
        client.removeMainCombinedCounter(handleId);
    }

    /**
     * Calling this more times than keyList has keys throws IndexOutOfBoundsException. With a
     * duplicate key, dataMap keeps only the last value while dataList keeps both.
     */
    public void addData(Object object) {
        dataList.add(object);
        dataMap.put(keyList.get(requestIndex), object);
        requestIndex++;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    /**
     * For three keys this becomes true right after the third addData.
     */
    public boolean isFinish() {
        return dataList.size() == requestCount;
    }

    public int getHandledCount() {
        return dataList.size();
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public Set<Integer> getChildCallbacks() {
        return childCallbacks;
    }

    public void setChildCallbacks(HashSet<Integer> childCallbacks) {
        this.childCallbacks = childCallbacks;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(RedisCallback callBack) {
        this.callback = callBack;
    }

    public void setRequestCount(int requestCount) {
        this.requestCount = requestCount;
    }

    public List<Object> getDataList() {
        return dataList;
    }

    public void setDataList(List<Object> dataList) {
        this.dataList = dataList;
    }

    public int getHandleId() {
        return handleId;
    }

    public void setHandleId(int handleId) {
        this.handleId = handleId;
    }

    public List<String> getKeyList() {
        return keyList;
    }

    public void setKeyList(List<String> keyList) {
        this.keyList = keyList;
    }
}
