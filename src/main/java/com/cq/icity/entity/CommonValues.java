/*
 * Groups shared constants: result codes for a data-table operation, key names for the shared login
 * store, a WebView error value, and string literals for booleans, blank and the no-more-data
 * paging marker.
 */
package com.cq.icity.entity;

public class CommonValues {
	/** 常量_数据表操作数 */
	// 数据增加
	public static final int ADD_OPERATIOIN = 1;
	// 数据更新
	public static final int UPDATE_OPERATION = 2;
	// 数据异常
	public static final int ERROR_OPERATION = -1;
	
	/** 常量_修改登录的存储数据表信息 */
	// 登录所使用的共享数据库的数据表
	public static final String SHARE_DB_NAME = "loginUserDB";
	// 存储用户共享数据库的表的字段：昵称
	public static final String SHARE_USER_NICKNAME = "loginUserNickname";
	// 存储用户共享数据库的表的字段：头像
	public static final String SHARE_USER_HEAD_IMAGE = "loginUserHeadImage";
	// 存储用户共享数据库的表的字段：手机号
	public static final String SHARE_DB_TELEPHONE = "loginTelephone";
	// 登录所使用的共享数据库的表的字段：token
	public static final String SHARE_DB_TOKEN = "loginUseToken";
	
	/**常量  WebView请求错误信息*/
	public static final String ERROR_LOGIN_TELEPHONE = "-1";
	
	
	/**
	 * These are the text forms of booleans and the empty string, for comparing against values that
	 * arrive as strings.
	 */
	public static final String FALSE_STRING = "false";
	public static final String TRUE_STRING = "true";
	public static final String BLANK_STRING = "";
	//上下拉加载数据的判断字段
	public static final String NO_MORE_DATA = "no_more_data";
}
