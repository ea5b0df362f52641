/*
 * Tests UnityAndroidCommon against a MainActivity taken through its full lifecycle. It covers the
 * signer's RSA modulus from the package signature, toasts, manifest meta-data lookup, and a
 * clipboard copy and paste whose result comes back as a GameManager message.
 */
package com.galdavel.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityAndroidCommonTest {
	private final Activity game = Robolectric.buildActivity(MainActivity.class).setup().get();

	private void sign(byte[] signature) {
		// Replaces the package's signatures with a single one built from the given bytes.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
				new Signature[] { new Signature(signature) };
	}

	private String lastMessage() {
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
		// Reads the newest Unity-tagged log line, which is the last message sent to the game; it
		// throws if none was sent.
		return messages.get(messages.size() - 1).msg;
	}

	@Test
	public void givesTheSignersModulusOrReportsABadCertificate() throws Exception {
		byte[] certificate;
		try (InputStream in = getClass().getResourceAsStream("/signer.der")) {
			certificate = in.readAllBytes();
		}
		RSAPublicKey key = (RSAPublicKey) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey();
		sign(certificate);
		// The expected value is the modulus as lowercase hex from BigInteger.toString(16), taken
		// from the certificate in the signer.der test resource.
		assertEquals(key.getModulus().toString(16), UnityAndroidCommon.getSignInfo(game));

		sign("not a certificate".getBytes());
		// Bytes that do not parse as a certificate give an empty string and send an exception
		// message to GameManager.
		assertEquals("", UnityAndroidCommon.getSignInfo(game));
		assertTrue(lastMessage().startsWith("GameManager.Message: exception|"));
	}

	@Test
	public void showsAToast() {
		UnityAndroidCommon.showToastText(game, "Welcome to the island");
		assertEquals("Welcome to the island", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readsManifestMetaData() throws Exception {
		Bundle metaData = new Bundle();
		metaData.putString("channel", "island");
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = metaData;
		// Debug mode is off during both lookups and set back on afterwards. A key absent from the
		// meta-data gives null.
		UnityAndroidCommon.setDebugMode(false);
		assertEquals("island", UnityAndroidCommon.getMetaDataValue(game, "channel"));
		assertNull(UnityAndroidCommon.getMetaDataValue(game, "missing"));
		UnityAndroidCommon.setDebugMode(true);
	}

	@Test
	public void copiesAndPastesThroughTheClipboard() throws Exception {
		Thread paste = new Thread(() -> UnityAndroidCommon.pasteToResult(game, "OnPaste"));
		paste.start();
		// The paste runs on its own thread and is joined before the check, and with nothing copied
		// yet it reports an empty string.
		paste.join();
		assertEquals("GameManager.OnPaste: ", lastMessage());

		UnityAndroidCommon.copyText(game, "golden");
		ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("golden", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		UnityAndroidCommon.pasteToResult(game, "OnPaste");
		// After copyText, the primary clip holds the text, and a paste sends it to the named
		// GameManager method.
		assertEquals("GameManager.OnPaste: golden", lastMessage());
	}
}
