/*
 * Starts a fixed number of DbTaskExecutor threads at construction and maps each client id to one
 * of them, so all tasks for the same id run on one thread in submission order.
 */
package com.prirotor.server.db.executor;

/**
 * DbTaskExecutor组
 */
public class DbTaskExecutorGroup {

    private DbTaskExecutor[] executors;

    public DbTaskExecutorGroup(int size, String groupName){
        executors = new DbTaskExecutor[size];
        for (int n = 0 ; n < size; n++){
            DbTaskExecutor executor = new DbTaskExecutor(groupName+"_"+n);
            executor.start();
            executors[n] = executor;
        }
    }

    public DbTaskExecutor getByIndex(int index){
        return executors[index];
    }

    /**
     * 根据角色id获得Executor
     * @param clientId 角色id
     * @return
     */
    public DbTaskExecutor getByClientId(long clientId){
        return getByIndex(getExecutorIndex(clientId));
    }

    public int getExecutorIndex(long clientId) {
        // For example, with 4 executors, ids 10 and -10 both give 10 % 4 = 2.
        return (int) (Math.abs(clientId) % executors.length);
    }
}
