/*
 * Holds a logged-in user's eight string fields, each read and written through its own getter and
 * setter. Getter names follow the rule ReflectUtil.getFieldGetMethod uses, "get" plus the field
 * name with a capital first letter, so renaming a field without its getter breaks that lookup.
 */
package com.cq.icity.entity;

/**
 * 登录用户信息（字段名即本地存储的键，不要增加其他字段）
 */
public class UserInfo {
	private String username;
	private String password;
	private String nickname;
	private String city;
	private String user_head;
	private String user_id;
	private String imsi;
	private String regTime;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * Named getUser_head, keeping the underscore, because the lookup capitalizes only the first
	 * letter of user_head.
	 */
	public String getUser_head() {
		return user_head;
	}

	public void setUser_head(String user_head) {
		this.user_head = user_head;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getRegTime() {
		return regTime;
	}

	public void setRegTime(String regTime) {
		this.regTime = regTime;
	}
}
