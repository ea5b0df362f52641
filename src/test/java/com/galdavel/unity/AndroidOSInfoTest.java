/*
 * Checks AndroidOSInfo against a MainActivity taken through its full lifecycle under Robolectric.
 * It covers the version and locale from the device configuration, the key hashes printed from the
 * package's signatures, and emulator detection as a light sensor and a dial handler are added.
 * JUnit makes a new instance per test, so each test gets its own activity.
 */
package com.galdavel.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class AndroidOSInfoTest {
	private final Activity game = Robolectric.buildActivity(MainActivity.class).setup().get();

	@Test
	@Config(qualifiers = "fr-rCA")
	public void givesOSVersionAndLanguage() {
		// 35 is the API level Robolectric runs this test at, and the fr-rCA qualifier gives the
		// locale fr_CA.
		assertEquals(35, AndroidOSInfo.GetOSVersion(game));
		assertEquals("fr_CA", AndroidOSInfo.GetLanguage(game));
	}

	@Test
	public void printsOneKeyHashPerSignature() throws Exception {
		byte[][] certificates = { "first signer".getBytes(), "second signer".getBytes() };
		// Two arbitrary byte arrays serve as signatures; they need not be real certificates, since
		// only their hash is printed.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
				new Signature[] { new Signature(certificates[0]), new Signature(certificates[1]) };
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			AndroidOSInfo.PrintApplicationKeyHash(game);
		} finally {
			// Restoring System.out in finally keeps a failed call from leaving later output
			// captured.
			System.setOut(out);
		}
		StringBuilder expected = new StringBuilder();
		for (byte[] certificate : certificates) {
			// Each expected entry is the standard Base64 of the SHA-1 digest of one signature's
			// bytes, in signature order, and ends in two newlines.
			String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(certificate));
			expected.append("--------------------------------------key hash:").append(hash).append("\n\n");
		}
		assertEquals(expected.toString(), printed.toString());
	}

	@Test
	public void isEmulatorWithoutALightSensorOrADialer() {
		// With neither a light sensor nor a dial handler, the default environment counts as an
		// emulator, and adding the sensor alone does not change that.
		assertTrue(AndroidOSInfo.IsEmulator(game));

		SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		assertTrue(AndroidOSInfo.IsEmulator(game));

		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "com.android.dialer";
		dialer.activityInfo.name = "com.android.dialer.Dial";
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123456")), dialer);
		// Only once tel: dial intents also resolve to an activity does it report a real device.
		assertFalse(AndroidOSInfo.IsEmulator(game));
	}
}
