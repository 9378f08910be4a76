/*
 * Times a call with a commons-lang StopWatch. startWatch returns a running watch; printFuncTimes
 * stops it and warns only when elapsed milliseconds exceed limit, so each watch can be passed in
 * once.
 */
package com.yy.ent.commons.base;

import org.apache.commons.lang.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * DESC : 计时工具，超过限定时间的调用打印告警
 */
public class PrintStopWatch {

	private static Logger logger = LoggerFactory.getLogger(PrintStopWatch.class);

	public static StopWatch startWatch() {
		StopWatch watch = new StopWatch();
		watch.start();
		return watch;
	}

	public static void printFuncTimes(StopWatch watch, String msg, long limit) {
		watch.stop();
		if (watch.getTime() > limit) {
			logger.warn(msg + " time:" + watch.getTime() + "ms");
		}
	}
}
