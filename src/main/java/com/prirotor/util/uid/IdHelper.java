/*
 * Fixed bit widths and their exclusive id limits for worker, server and database ids, plus a
 * helper that reads the database id from the low bits of an id.
 */
package com.prirotor.util.uid;

public class IdHelper {
    public static final int WORKER_NUM_BITS = 5;
    public static final int SERVER_NUM_BITS = 16;
    public static final int DB_NUM_BITS = 8;
    public static final int MAX_SERVERID = 1 << SERVER_NUM_BITS;
    public static final int MAX_DBID = 1 << DB_NUM_BITS;
    public static final int MAX_WORKERID = 1 << WORKER_NUM_BITS;

    /**
     * Masks with MAX_DBID - 1 = 255, so id 1000 yields 1000 & 255 = 232.
     */
    public static long analyzeDbId(long id) {
        return id & (MAX_DBID - 1);
    }
}
