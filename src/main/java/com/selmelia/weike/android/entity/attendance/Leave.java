/*
 * Plain record of one attendance exception: a type code string, a display name and a list of
 * remark lines; the remark list is returned by reference and may be null.
 */
package com.selmelia.weike.android.entity.attendance;

import java.util.List;

/**
 * 考勤异常/请假记录：类型代码（如 W00 休息）、名称和备注行。
 */
public class Leave {
	private String type;
	private String name;
	private List<String> remark;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getRemark() {
		return remark;
	}

	public void setRemark(List<String> remark) {
		this.remark = remark;
	}
}
