package com.selmelia.weike.android.entity;

/**
 * 异步任务的一个参数：ticket、URL、本地文件路径等字符串，或者表单参数的 Map
 * （Map&lt;String,String&gt; 和 Map&lt;String,Object&gt; 都会传进来，所以用 Object 保存）。
 */
public class Params {
	private final Object value;

	public Params(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
