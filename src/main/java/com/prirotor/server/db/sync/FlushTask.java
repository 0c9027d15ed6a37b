package com.prirotor.server.db.sync;

import java.util.List;

/**
 * FLUSH_LIST中一个key的同步任务
 */
public class FlushTask {
    private int count;
    private String key;
    private List<String> executeSql;

    public FlushTask(int count, String key) {
        this.count = count;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public int getCount() {
        return count;
    }

    public void addCount(int count) {
        this.count += count;
    }

    public List<String> getExecuteSql() {
        return executeSql;
    }

    public void setExecuteSql(List<String> executeSql) {
        this.executeSql = executeSql;
    }
}
