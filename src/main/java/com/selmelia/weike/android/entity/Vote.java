/*
 * Holds the option list by reference; the getter returns null until setOptionList is called and
 * does not copy the list.
 */
package com.selmelia.weike.android.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 班级圈分享里的投票：选项列表。
 */
public class Vote implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<String> optionList;

	public List<String> getOptionList() {
		return optionList;
	}

	public void setOptionList(List<String> optionList) {
		this.optionList = optionList;
	}
}
