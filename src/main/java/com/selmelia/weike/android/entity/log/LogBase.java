package com.selmelia.weike.android.entity.log;

/**
 * 可记录的日志条目的基类：子类（如 LogChat）在 log() 里把自己的一条记录写到日志文件。
 */
public abstract class LogBase {

	public LogBase() {
	}

	/**
	 * 把这条记录写出。
	 */
	public abstract void log();
}
