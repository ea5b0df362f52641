/*
 * Unity's player activity with added storage, permission and web-view file-chooser handling.
 * SaveStrings and GetStrings check write and then read external-storage permission and request the
 * first one missing under their own code. Only when both are held do they write lazer/lazer.txt
 * through SDCardHelper or send its text to GameManager. onRequestPermissionsResult forwards every
 * result to GameManager as JSON and, after a grant, reruns the method that matches the code. The
 * static upload callbacks are answered once in onActivityResult, and the lifecycle methods start
 * and stop cookie syncing.
 */
package com.galdavel.unity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity{


	/**
	 * webview file chooser
	 */
	public static ValueCallback<Uri> _uploadMessages;
	/**
	 * Static, so a chooser opened from other code can be answered here; each is cleared after one
	 * reply.
	 */
	public static ValueCallback<Uri[]> _uploadCallback;
	public static final String LOG_TAG = "UniWebView";
	/**
	 * Request code a file chooser must use for onActivityResult to route its result to the upload
	 * callbacks.
	 */
	public static final int FILECHOOSER_RESULTCODE = 19238467;

	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		// Creates the CookieSyncManager instance that onPause and onResume fetch with getInstance.
		CookieSyncManager.createInstance(getUnityActivity_());
		System.out.println ("-----------------------------------------------------------------:安卓 OnCreate");
    }

	//写文件
	public void SaveStrings()
	{
		// This code makes the permission callback call SaveStrings again after the user grants it.
		int requestCode = PerssionRequestCodeConfig.WRITE_GAME_CONFIG_REQUEST_CODE;

		if (ContextCompat.checkSelfPermission(MainActivity.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// 权限不足，提示用户打开权限获取读取手机储存和更新配置文件的权限
			ActivityCompat.requestPermissions(MainActivity.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },requestCode);
		} else if (ContextCompat.checkSelfPermission(MainActivity.this,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// 权限不足，提示用户打开权限获取读取手机储存和更新配置文件的权限
			ActivityCompat.requestPermissions(MainActivity.this,
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },requestCode);
		} else {
			// 有权限读取执行此处的代码

			SDCardHelper.saveFileToSDCardCustomDir("11111111111111111111".getBytes(), "lazer", "lazer.txt");
		}
	}


	//读文件
	public void GetStrings()
	{
		int requestCode = PerssionRequestCodeConfig.READ_GAME_CONFIG_REQUEST_CODE;

		if (ContextCompat.checkSelfPermission(MainActivity.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// 权限不足，申请读取读写的权限
			ActivityCompat.requestPermissions(MainActivity.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },requestCode);
		} else if (ContextCompat.checkSelfPermission(MainActivity.this,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// 权限不足，申请读取读写的权限
			ActivityCompat.requestPermissions(MainActivity.this,
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },requestCode);
		} else {
			// 有权限读取执行此处的代码
			byte[] bytes  = SDCardHelper.loadFileCostomSDCard("lazer/lazer.txt");
			// Uses the platform default charset to decode the bytes; a file that can't be read, as
			// before the first save, gives "".
			String returnStr = bytes == null ? "" : new String(bytes);

			// An empty string here means no file could be read.
			UnityPlayer.UnitySendMessage("GameManager", "ReceiveMsg", returnStr);
		}

	}

	/**
	 * 申请权限 回调的实现。
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		InfoPermission permissionObj;
		// One message per permission; a granted write request sends
		// {"requestCode":30,"permission":"android.permission.WRITE_EXTERNAL_STORAGE","grantResult":0},
		// and a denial carries -1.
		for (int i = 0; i < permissions.length; i++) {
			permissionObj = new InfoPermission();
			permissionObj.grantResult = grantResults[i];
			permissionObj.permission = permissions[i];
			permissionObj.requestCode = requestCode;

            JSONObject object = new JSONObject();
            try {
                object.put("requestCode", requestCode);
                object.put("permission", permissions[i]);
                object.put("grantResult", grantResults[i]);


                //把权限申请结果通知给Unity
                UnityPlayer.UnitySendMessage("GameManager", "PerssionGranted", object.toString());
            }catch (JSONException ex) {
                ex.printStackTrace();
            }

		}

		// Retries the original action only after a grant, to ask for the next permission or do the
		// work. A denial is not asked again, since the system may answer it at once, without end.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// Codes other than the two game-config ones are reported above but not retried.
		switch (requestCode) {
			case PerssionRequestCodeConfig.WRITE_GAME_CONFIG_REQUEST_CODE:
				SaveStrings();
				break;
			case PerssionRequestCodeConfig.READ_GAME_CONFIG_REQUEST_CODE:
				GetStrings();
				break;
		}
	}



	public static Activity getUnityActivity_() {
		return UnityPlayer.currentActivity;
	}

	public static void setUploadMessage(ValueCallback<Uri> uploadMessage) {
		_uploadMessages = uploadMessage;
	}

	public static void setUploadCallback(ValueCallback<Uri[]> uploadCallback) {
		_uploadCallback = uploadCallback;
	}

	public static String _cameraPhotoPath;

	// When pause, we disable the CookieSyncManager.
	@Override
	public void onPause() {
		super.onPause();
		CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
		if (cookieSyncManager != null) {
			cookieSyncManager.stopSync();
		}
	}

	// When resume, we enable the CookieSyncManager for runtime Cookie synchronization.
	@Override
	public void onResume() {
		super.onResume();
		CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
		if (cookieSyncManager != null) {
			cookieSyncManager.startSync();
		}
	}

	// 屏幕旋转时输出当前方向
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(LOG_TAG, "Rotation: " + newConfig.orientation);
	}

	// 在app退出时调用
	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	//图片选择监听
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results with other request codes, or arriving when no chooser is waiting, go to Unity's
		// handling.
		if (requestCode != FILECHOOSER_RESULTCODE || (_uploadMessages == null && _uploadCallback == null)) {
			super.onActivityResult(requestCode, resultCode, intent);
			return;
		}
		Uri result = null;
		Uri[] results = null;
		// Any other result code leaves both values null, and the callbacks receive that.
		if (resultCode == RESULT_OK) {
			if (intent == null) {
				// A null intent is treated as a camera capture and answered with _cameraPhotoPath
				// if one was set.
				if (_cameraPhotoPath != null) {
					result = Uri.parse(_cameraPhotoPath);
					results = new Uri[] { result };
				}
			} else {
				String dataString = intent.getDataString();
				if (dataString != null) {
					result = Uri.parse(dataString);
					results = new Uri[] { result };
				}
			}
		}
		// The array callback gets results and the single one gets result; nulling each stops a
		// later result from answering it twice.
		if (_uploadCallback != null) {
			_uploadCallback.onReceiveValue(results);
			_uploadCallback = null;
		}
		if (_uploadMessages != null) {
			_uploadMessages.onReceiveValue(result);
			_uploadMessages = null;
		}
		// Cleared so an old camera path is not reused by the next chooser.
		_cameraPhotoPath = null;
	}
}
