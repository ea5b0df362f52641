package com.galdavel.unity;

/**
 * One permission result as reported by onRequestPermissionsResult.
 */
public class InfoPermission {
	public int requestCode;// 请求code
	public String permission;// 请求的权限
	/**
	 * 0 equals PackageManager.PERMISSION_GRANTED.
	 */
	public int grantResult;// 请求的结果，0 表示授权成功
}
