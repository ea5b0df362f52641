/*
 * Starts the app the way the launcher would. It then drives MainActivity through a config save, a
 * permission grant, a config read and a clipboard round trip, and lists every message sent to
 * UnityPlayer in order. It asserts nothing, so it passes unless a step throws.
 */
package com.galdavel.unity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the game's part under Robolectric. It launches MainActivity from the manifest,
 * calls a few entries as the game's scripts would and prints what UnityPlayer receives.
 * Run it with: mvn -B test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	@Test
	public void playsTheGamesPart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is loaded by name from the manifest's launch intent; asSubclass
		// throws at once if it is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("launched " + activity.getClass().getName() + " under " + activity.getApplication().getClass().getName());

		MainActivity game = (MainActivity) activity;
		game.SaveStrings();
		// Without storage permission, SaveStrings only asks for it, so this prints the first
		// permission requested.
		System.out.println("SaveStrings asks for " + Shadows.shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
		Shadows.shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// Granting first and then calling back with result 0, which is PERMISSION_GRANTED, lets
		// the save made on grant reach the disk.
		game.onRequestPermissionsResult(PerssionRequestCodeConfig.WRITE_GAME_CONFIG_REQUEST_CODE,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		game.GetStrings();
		System.out.println("OS version " + AndroidOSInfo.GetOSVersion(game) + ", language " + AndroidOSInfo.GetLanguage(game));
		UnityAndroidCommon.copyText(game, "golden");
		UnityAndroidCommon.pasteToResult(game, "OnPaste");

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("UnityPlayer received " + item.msg);
		}
	}
}
