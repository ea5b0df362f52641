/*
 * Tests MainActivity as the game's host. It covers where the app starts, its lifecycle and
 * rotation handling, the config file at lazer/lazer.txt under external storage behind the storage
 * permission, the GameManager messages each permission answer produces, and how file chooser
 * results reach the upload callbacks.
 */
package com.galdavel.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity game;
	private File config;

	@Before
	public void setUp() {
		// The controller is kept so that tests can drive pause, resume and configuration changes
		// on the same activity.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		game = controller.get();
		config = new File(Environment.getExternalStorageDirectory(), "lazer/lazer.txt");
	}

	private void grantStorage() {
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	private List<String> messages() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void startsFromTheManifestAndPausesAndResumes() {
		Intent launch = game.getPackageManager().getLaunchIntentForPackage(game.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(game.getApplication() instanceof MainApplciation);
		assertSame(game, MainActivity.getUnityActivity_());

		controller.pause().resume();
		Configuration landscape = new Configuration(game.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Robolectric keeps the instance through a configuration change only when the activity
		// handles the change itself, so assertSame checks that no recreation happens. The logged 2
		// is the value of ORIENTATION_LANDSCAPE.
		controller.configurationChange(landscape);

		assertSame(game, controller.get());
		assertEquals("Rotation: 2", ShadowLog.getLogsForTag("UniWebView").get(0).msg);
	}

	@Test
	public void savesTheConfigOnlyWithStoragePermission() throws Exception {
		game.SaveStrings();
		ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		assertEquals(PerssionRequestCodeConfig.WRITE_GAME_CONFIG_REQUEST_CODE, request.requestCode);
		// Without the permission, SaveStrings only requests WRITE_EXTERNAL_STORAGE under the write
		// config code and writes nothing.
		assertFalse(config.exists());

		grantStorage();
		game.SaveStrings();
		assertEquals("11111111111111111111", new String(Files.readAllBytes(config.toPath())));
	}

	@Test
	public void readsTheConfigBackToTheGame() {
		grantStorage();
		game.GetStrings();
		// Before any save, the read sends an empty string, so a missing file still produces a
		// message.
		assertEquals("GameManager.ReceiveMsg: ", messages().get(0));
		game.SaveStrings();
		game.GetStrings();
		assertEquals("GameManager.ReceiveMsg: 11111111111111111111", messages().get(1));
	}

	@Test
	public void reportsEachPermissionAnswerAndRetries() throws Exception {
		game.onRequestPermissionsResult(PerssionRequestCodeConfig.WRITE_GAME_CONFIG_REQUEST_CODE,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { -1 });
		// A denied write leads to no new permission request.
		assertNull(shadowOf(game).getLastRequestedPermission());

		grantStorage();
		game.onRequestPermissionsResult(PerssionRequestCodeConfig.WRITE_GAME_CONFIG_REQUEST_CODE,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE },
				new int[] { 0, -1 });
		// A grant in the first result entry is enough for the save, even though the second entry
		// was denied.
		assertTrue(config.exists());
		game.onRequestPermissionsResult(PerssionRequestCodeConfig.READ_GAME_CONFIG_REQUEST_CODE,
				new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { 0 });

		List<String> messages = messages();
		// The five messages are one per result entry across the three calls, 1 + 2 + 1, plus the
		// config read that follows the read grant.
		assertEquals(5, messages.size());
		// Each answer arrives as JSON after the PerssionGranted prefix, holding requestCode,
		// permission and grantResult.
		JSONObject second = new JSONObject(messages.get(2).substring("GameManager.PerssionGranted: ".length()));
		assertEquals(30, second.getInt("requestCode"));
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, second.getString("permission"));
		assertEquals(-1, second.getInt("grantResult"));
		assertEquals("GameManager.ReceiveMsg: 11111111111111111111", messages.get(4));
	}

	@Test
	public void fileChooserHandsThePickToTheWaitingCallbacksOnce() {
		List<Object> received = new ArrayList<>();
		// Both static callbacks record into one list, so received shows their order: the Uri array
		// callback first, then the single Uri one.
		MainActivity.setUploadCallback(received::add);
		MainActivity.setUploadMessage(received::add);
		Uri picked = Uri.parse("content://media/external/images/media/3");

		game.onActivityResult(MainActivity.FILECHOOSER_RESULTCODE, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[] { picked }, (Uri[]) received.get(0));
		assertEquals(picked, received.get(1));
		// Both callbacks are cleared after delivery, so a pick is handed over only once.
		assertNull(MainActivity._uploadCallback);
		assertNull(MainActivity._uploadMessages);

		received.clear();
		MainActivity.setUploadMessage(received::add);
		MainActivity._cameraPhotoPath = "file:///sdcard/photo.jpg";
		// With no data in the result, the stored camera photo path is parsed and passed on
		// instead, and then cleared.
		game.onActivityResult(MainActivity.FILECHOOSER_RESULTCODE, Activity.RESULT_OK, null);
		assertEquals(Uri.parse("file:///sdcard/photo.jpg"), received.get(0));
		assertNull(MainActivity._cameraPhotoPath);

		received.clear();
		MainActivity.setUploadCallback(received::add);
		MainActivity.setUploadMessage(received::add);
		game.onActivityResult(MainActivity.FILECHOOSER_RESULTCODE, Activity.RESULT_CANCELED, null);
		// A cancelled pick still answers both callbacks, with null.
		assertNull(received.get(0));
		assertNull(received.get(1));
	}

	@Test
	public void hasPermissionFollowsTheGrant() {
		assertFalse(PermissionCheck.hasPermission(game, Manifest.permission.CAMERA));
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		assertTrue(PermissionCheck.hasPermission(game, Manifest.permission.CAMERA));
	}
}
