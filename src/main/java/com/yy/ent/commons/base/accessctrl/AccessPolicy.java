/*
 * Counts consecutive failures, shared safely across threads. success resets the count; fail adds
 * one and reports whether the count has reached limit, so with limit 3 the third and every later
 * failure return true.
 */
package com.yy.ent.commons.base.accessctrl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * DESC : 访问策略，连续失败次数达到上限时该服务器被暂时弃用
 */
public class AccessPolicy {

	private final int limit;
	private final AtomicInteger failures = new AtomicInteger();

	public AccessPolicy(int limit) {
		this.limit = limit;
	}

	public void success() {
		failures.set(0);
	}

	/**
	 * @return 连续失败次数是否已达上限
	 */
	public boolean fail() {
		return failures.incrementAndGet() >= limit;
	}
}
