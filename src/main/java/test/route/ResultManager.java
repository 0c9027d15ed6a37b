package test.route;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按耗时(毫秒)分段统计请求结果, 4001表示超时
 */
public class ResultManager {

	private static ConcurrentMap<Long, AtomicInteger> results = new ConcurrentHashMap<>();

	public static void add(long time) {
		AtomicInteger count = results.get(time);
		if (count == null) {
			AtomicInteger old = results.putIfAbsent(time, count = new AtomicInteger());
			if (old != null) {
				count = old;
			}
		}
		count.incrementAndGet();
	}

	/**
	 * 打印并清空本次统计
	 */
	public static void stat() {
		Map<Long, Integer> snapshot = new TreeMap<>();
		for (Map.Entry<Long, AtomicInteger> entry : results.entrySet()) {
			snapshot.put(entry.getKey(), entry.getValue().getAndSet(0));
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Long, Integer> entry : snapshot.entrySet()) {
			sb.append(entry.getKey() == 4001 ? "超时" : entry.getKey() == 101 ? ">100ms" : "<=" + entry.getKey() + "ms").append(":").append(entry.getValue()).append(" ");
		}
		System.out.println(sb);
	}
}
