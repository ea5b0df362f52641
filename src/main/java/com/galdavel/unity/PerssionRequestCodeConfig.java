/*
 * Request codes that MainActivity uses for permission requests and matches in its callback.
 */
package com.galdavel.unity;

public class PerssionRequestCodeConfig {
	/**
	 * 写游戏配置文件权限请求code
	 */
	public static final int WRITE_GAME_CONFIG_REQUEST_CODE = 30;

	/**
	 * 读游戏配置文件权限请求code
	 */
	public static final int READ_GAME_CONFIG_REQUEST_CODE = 31;
}
