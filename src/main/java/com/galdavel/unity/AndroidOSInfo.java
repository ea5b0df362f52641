/*
 * Static helpers that report device facts: the SDK level, the locale as language_country, the
 * app's signing-key hashes printed to stdout, and a guess at whether the device is an emulator.
 * IsEmulator combines three private checks with a short-circuit OR: a missing light sensor, no
 * activity that accepts a dial intent, or /proc/cpuinfo naming intel or amd. The sensor and CPU
 * checks print their outcome with System.out.
 */
package com.galdavel.unity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AndroidOSInfo {

	/**
	 * 获取当前操作系统的版本号
	 */
	public static int GetOSVersion(Context context) {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 获取当前操作系统的语言地区
	 */
	public static String GetLanguage(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		// For Chinese in China this gives "zh_CN"; a locale with no country gives a trailing
		// underscore, as "en_".
		return locale.getLanguage() + "_" + locale.getCountry();

	}

	@SuppressLint("PackageManagerGetSignatures") 
	public static void PrintApplicationKeyHash(Context context) {
		try {
			// A missing package is swallowed by the empty catch, so nothing is printed.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				// One SHA digest per signature, Base64-encoded with the DEFAULT flag, which ends
				// the printed hash with a line break.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String keyhash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				System.out.println("--------------------------------------key hash:" + keyhash);
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检测是否用模拟器（没有能处理拨号的应用）
	 */
	private static boolean isEmulator(Context context) {
		Intent i = new Intent();
		i.setData(Uri.parse("tel:" + "123456"));
		i.setAction(Intent.ACTION_DIAL);
		// True when no installed activity resolves the dial intent.
		return i.resolveActivity(context.getPackageManager()) == null;
	}

	/**
	 * 通过光线感应器检测是否有模拟器
	 */
	private static Boolean notHasLightSensorManager(Context context) {

		SensorManager sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);

		// getDefaultSensor returns null when the device has no light sensor, and that counts as an
		// emulator sign.
		Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

		if (null == lightSensor) {
			System.out
			.println("--------------------------------------TYPE_LIGHT:true");
			return true;
		} else {
			System.out
			.println("--------------------------------------TYPE_LIGHT:false");
			return false;
		}
	}

	/**
	 * 通过cpu型号判断是否为真实手机
	 */
	private static boolean checkIsNotRealPhone() {
		String cpuinfo = readCpuInfo();

		// readCpuInfo already lower-cased the text, so "Intel" or "AMD" in any case matches; an
		// empty result from a failed read counts as a real phone.
		if (cpuinfo.contains("intel") || cpuinfo.contains("amd")) {
			System.out
			.println("--------------------------------------checkIsNotRealPhone:true");
			return true;
		} else {
			System.out
			.println("--------------------------------------checkIsNotRealPhone:false");
			return false;
		}
	}

	/**
	 * 硬件名称
	 */
	private static String readCpuInfo() {
		String result = "";
		try {
			String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
			ProcessBuilder cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			StringBuffer sb = new StringBuffer();
			String readLine = "";
			BufferedReader responseReader = new BufferedReader(
					new InputStreamReader(process.getInputStream(), "utf-8"));

			while ((readLine = responseReader.readLine()) != null) {
				sb.append(readLine);

			}

			responseReader.close();
			result = sb.toString().toLowerCase();

		} catch (IOException e) {
			
		}
		return result;
	}

	public static boolean IsEmulator(Context context) {
		// The checks run in this order and stop at the first true, so cpuinfo is read only when
		// the sensor and dial checks both come out false.
		return notHasLightSensorManager(context) || isEmulator(context)
				|| checkIsNotRealPhone();
	}

}
