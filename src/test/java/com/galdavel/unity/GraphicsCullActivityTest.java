/*
 * Drives GraphicsCullActivity end to end. TakePhoto on MainActivity starts it, it starts a camera
 * or gallery intent, and each test feeds back a result whose picture size comes from Robolectric
 * bitmap hints. The tests check the square saved under textures, the one message to
 * PhotoObj.OnPhoto, that the activity finishes on every path, and the cropping helper on its own.
 */
package com.galdavel.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GraphicsCullActivityTest {
	/** FileProvider keeps the first external storage root it sees, so every test uses this one. */
	private static final File EXTERNAL = new File(System.getProperty("java.io.tmpdir"), "golden-island-external");
	private MainActivity game;
	private File textures;
	private File temp;

	@Before
	public void setUp() throws Exception {
		game = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Granting storage and camera up front lets the activity go straight to its camera or
		// gallery intent; the refused case later denies two of them.
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		textures = new File(game.getFilesDir(), "textures");
		// This must run before getExternalStorageDirectory is read below, so that temp.jpg lands
		// in EXTERNAL.
		ShadowEnvironment.setExternalStorageDirectory(EXTERNAL.toPath());
		EXTERNAL.mkdirs();
		temp = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		// temp.jpg is where the camera result is read from. One test deletes it to make the
		// capture fail, and another writes EXIF tags into it.
		writeJpeg(temp);
	}

	private static void writeJpeg(File file) throws Exception {
		// An 8 by 8 JPEG gives a readable file that ExifInterface can tag. The size the activity
		// decodes is set per Uri through ShadowBitmapFactory hints instead.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	/** Calls TakePhoto as the game does and starts the GraphicsCullActivity that it asks for. */
	private GraphicsCullActivity takePhoto(String action, String cullWidth) {
		GraphicsCullActivity.TakePhoto(game, action, textures.getPath(), "PhotoObj", "OnPhoto", cullWidth);
		// TakePhoto only starts an activity, so the started intent is checked to target
		// GraphicsCullActivity and then used to build it, as the system would.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(GraphicsCullActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(GraphicsCullActivity.class, intent).setup().get();
	}

	private void assertSaved(int width, int height) {
		Bitmap saved = BitmapFactory.decodeFile(new File(textures, GraphicsCullActivity.FILE_NAME).getPath());
		assertEquals(width, saved.getWidth());
		assertEquals(height, saved.getHeight());
	}

	private List<ShadowLog.LogItem> messages() {
		// Messages sent through UnityPlayer show up as Unity-tagged log lines of the form
		// object.method: message.
		return ShadowLog.getLogsForTag("Unity");
	}

	@Test
	public void takesCropsAndSavesAPhoto() throws Exception {
		GraphicsCullActivity cull = takePhoto("takePhoto", "128");
		ShadowActivity.IntentForResult camera = shadowOf(cull).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.dradenor.goldenisland.fileProvider", output.getAuthority());
		// A 640 by 480 capture with a cull width of 128 is expected to come out as a 128 by 128
		// square.
		ShadowBitmapFactory.provideWidthAndHeightHints(output, 640, 480);

		shadowOf(cull).receiveResult(camera.intent, Activity.RESULT_OK, null);

		assertSaved(128, 128);
		// The single message goes to the object and method given to TakePhoto and carries the
		// saved file's name.
		assertEquals("PhotoObj.OnPhoto: image.jpg", messages().get(0).msg);
		assertTrue(cull.isFinishing());

		// Android may end the process while the camera is open, then make the activity anew for its result.
		Field packageName = GraphicsCullActivity.class.getDeclaredField("package_name");
		packageName.setAccessible(true);
		// Setting the static package_name to null wipes what a fresh process would lack. Rebuilt
		// from the same intent, the activity must still finish and send a second message.
		packageName.set(null, null);
		GraphicsCullActivity again = Robolectric.buildActivity(GraphicsCullActivity.class, cull.getIntent()).setup().get();
		shadowOf(again).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(2, messages().size());
		assertTrue(again.isFinishing());
	}

	/** Stands in for the device's media store: serves one picture's file path in its DATA column. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * The test sets this before each query. The provider returns it in the DATA column
		 * whatever the query asks, so null gives a row with no path.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return null; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void picksCropsAndSavesAGalleryPhoto() throws Exception {
		GraphicsCullActivity cull = takePhoto("pickPhoto", "128");
		ShadowActivity.IntentForResult gallery = shadowOf(cull).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());

		File picture = new File(game.getFilesDir(), "picked.jpg");
		writeJpeg(picture);
		MediaProvider.path = picture.getPath();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		ShadowBitmapFactory.provideWidthAndHeightHints(picked, 640, 480);

		shadowOf(cull).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

		assertSaved(128, 128);
		assertEquals("PhotoObj.OnPhoto: image.jpg", messages().get(0).msg);
		assertTrue(cull.isFinishing());

		MediaProvider.path = null;
		GraphicsCullActivity noPath = takePhoto("pickPhoto", "128");
		// With no file path behind the picked Uri, the activity must finish without sending a
		// message, so the count stays at one.
		shadowOf(noPath).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(noPath.isFinishing());
		assertEquals(1, messages().size());
	}

	@Test
	public void cancelledFailedOrRefusedPhotoFinishesWithNoMessage() {
		GraphicsCullActivity cull = takePhoto("takePhoto", "128");
		ShadowActivity.IntentForResult camera = shadowOf(cull).getNextStartedActivityForResult();
		// Three failures must each finish the activity: a cancelled camera, a missing temp.jpg
		// after RESULT_OK, and both requested permissions refused.
		shadowOf(cull).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertTrue(cull.isFinishing());

		temp.delete();
		GraphicsCullActivity failed = takePhoto("takePhoto", "128");
		shadowOf(failed).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertTrue(failed.isFinishing());

		shadowOf(game.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		GraphicsCullActivity refused = takePhoto("takePhoto", "128");
		ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
		// -1 is PERMISSION_DENIED for each of the two permissions requested.
		refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { -1, -1 });
		assertTrue(refused.isFinishing());

		assertTrue(messages().isEmpty());
		assertFalse(new File(textures, GraphicsCullActivity.FILE_NAME).exists());
	}

	@Test
	public void centerSquareScaleBitmapKeepsSmallPicturesAndRefusesNoEdge() {
		Bitmap narrow = Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888);
		// A 200 by 50 picture has a short side of 50, under the edge of 100, so the same Bitmap
		// comes back unscaled; an edge of 0 gives null.
		assertSame(narrow, GraphicsCullActivity.centerSquareScaleBitmap(narrow, 100));
		assertNull(GraphicsCullActivity.centerSquareScaleBitmap(narrow, 0));
	}

	@Test
	public void exifOrientationTurnsTheSavedPhoto() throws Exception {
		ExifInterface exif = new ExifInterface(temp.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		GraphicsCullActivity cull = takePhoto("takePhoto", "100");
		ShadowActivity.IntentForResult camera = shadowOf(cull).getNextStartedActivityForResult();
		ShadowBitmapFactory.provideWidthAndHeightHints((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 200, 50);

		shadowOf(cull).receiveResult(camera.intent, Activity.RESULT_OK, null);

		// Turned by 90 degrees, the 200 by 50 hint becomes 50 by 200, and with its short side
		// under 100 it is saved uncropped.
		assertSaved(50, 200);
	}
}
