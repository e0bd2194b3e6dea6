/*
 * Counts password attempts per user and records when a lock ends, keeping both values as strings
 * in the shared distributed cache "mc_user" under keys built from the user id. Every write uses a
 * 30-minute TTL, so both values disappear on their own. The expected order is tryLock before each
 * check, then getLeaseTryCount after a wrong password, markLockTime once none are left, and
 * releaseLock on success.
 */
package kd.bos.mc.main.pwd;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.util.StringUtils;

/**
 * 密码连续错误5次需要锁定30分钟
 *
 */

class UserLock {
	/**
	 * This is one cache for all instances; an instance holds only its userId, so separate UserLock
	 * objects for the same id share their state.
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("mc_user");
	private static final int MAX_TRY_COUNT = 5;
	private static final String PREFIX_COUNTER = "userLockCounter_";
	private static final String PREFIX_LOCK_TIME = "userLockTime_";
	/**
	 * The value is 1800 seconds, used both as the cache TTL and to compute the lock end time.
	 */
	private static final int DEFAULT_TIMEOUT = 30 * 60;
	private long userId;
	
	protected UserLock(long userId) {
		this.userId = userId;
	}
	
	private String getCounterKey() {
		return PREFIX_COUNTER + userId;
	}
	
	private String getLockTimeKey() {
		return PREFIX_LOCK_TIME + userId;
	}
	
	/**
	 * Counts 0 to 4 become 1 to 5 and return true. A count of 5 is written as 6 and returns false.
	 * Above 5, it returns false without writing. Each put restarts the 30-minute TTL from the
	 * latest attempt.
	 */
	protected boolean tryLock() {
		int counter = getTryCount();
		if (counter > MAX_TRY_COUNT) {
			return false;
		}
		
		counter ++;
		cache.put(getCounterKey(), String.valueOf(counter), DEFAULT_TIMEOUT);
		return counter <= MAX_TRY_COUNT;
	}
	
	protected int getTryCount() {
		// A missing or empty entry counts as 0; a non-numeric value makes parseInt throw
		// NumberFormatException.
		String s = (String) cache.get(getCounterKey());
		if (StringUtils.isEmpty(s)) {
			return 0;
		} else {
			return Integer.parseInt(s);
		}
	}
	
	/**
	 * 剩余尝试次数
	 */
	protected int getLeaseTryCount() {
		// The result can be negative: after tryLock has written 6, it returns 5 − 6 = −1.
		return MAX_TRY_COUNT - getTryCount();
	}
	
	protected void markLockTime() {
		// Stores an absolute end time in milliseconds, now + 1,800,000.
		long curr = System.currentTimeMillis() + DEFAULT_TIMEOUT * 1000L;
		cache.put(getLockTimeKey(), String.valueOf(curr), DEFAULT_TIMEOUT);
	}
	
	/**
	 * 剩余锁定时间
	 */
	protected long getLeaseLockTime() {
		String s = (String) cache.get(getLockTimeKey());
		if (StringUtils.isNotEmpty(s)) {
			// Returns the remaining milliseconds; once the entry has expired or was never marked,
			// the result is 0.
			return Long.parseLong(s) - System.currentTimeMillis();
		} else {
			return 0L;
		}
	}
	
	protected void releaseLock() {
		cache.remove(getCounterKey());
		cache.remove(getLockTimeKey());
	}
	
	protected static int getDefaultTimeout() {
		return DEFAULT_TIMEOUT;
	}
	
	protected static int getDefaultTimeoutMin() {
		return DEFAULT_TIMEOUT / 60;
	}
}
