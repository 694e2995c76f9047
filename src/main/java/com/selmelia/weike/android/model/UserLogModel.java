package com.selmelia.weike.android.model;

/**
 * 用户操作日志 model。本工程只把它当作参数类型（BaseFragment.logDownload/startOutApp 转交给 Activity），
 * 不读它的任何成员。
 */
public class UserLogModel {
}
