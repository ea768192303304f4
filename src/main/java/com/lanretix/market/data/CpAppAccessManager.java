/*
 * Limits accesses per package name with a sliding time window: each package has a queue of access
 * times, times older than the window are dropped on every call, and the call is refused once the
 * queue holds more than limitCount times.
 */
package com.lanretix.market.data;

import com.lanretix.market.util.KLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CpAppAccessManager {

    private static final String TAG = "CpAppAccessManager";

    /** 保持期間 */
    private long interval;

    /** アクセス制限回数 */
    private long limitCount;

    private Map<String ,ConcurrentLinkedQueue<Long>> accessMap;

    public CpAppAccessManager(long _interval, int _limitCount) {
        interval = _interval * 1000;
        limitCount = _limitCount;
        accessMap = new HashMap<String, ConcurrentLinkedQueue<Long>>();
    }

    public synchronized boolean addAccessData(String pkg, long nowTime){

        boolean result = true;

        ConcurrentLinkedQueue<Long> queue = accessMap.get(pkg);
        if (queue == null) {
            queue = new ConcurrentLinkedQueue<Long>();
        }

        Long currentTime = nowTime;

        while (queue.peek() != null && currentTime - queue.peek() > interval) {
            queue.poll();
        }

        // The time is queued even when the call is refused, so refused accesses also count; with
        // limit 3 and interval 60 (60000 after scaling, matching millisecond times), accesses at
        // 0, 1000 and 2000 pass, 3000 fails with size 4, and 61500 passes after 0 and 1000 are
        // dropped.
        queue.add(currentTime);

        KLog.d(TAG, "queueSize : " + queue.size());
        if (queue.size() > limitCount) {
            result = false;
        }
        else {
            result = true;
        }

        accessMap.put(pkg, queue);
        return result;
    }

    public void setInterval(long _interval) {
        interval = _interval * 1000;
    }

    public void setLimitCount(int _limitCount) {
        limitCount = _limitCount;
    }
}
