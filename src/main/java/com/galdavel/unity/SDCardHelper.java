/*
 * Writes a byte array to a file in a folder under external storage, creating the folder first, and
 * reads a file under external storage back into memory. Both methods print I/O errors instead of
 * throwing them, and a failed load returns null.
 */
package com.galdavel.unity;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves and loads files under the external storage directory.
 */
public class SDCardHelper {

	/**
	 * 保存文件到SD卡的自定义目录，目录不存在时先创建
	 */
	public static void saveFileToSDCardCustomDir(byte[] data, String dir, String fileName) {
		File file = new File(Environment.getExternalStorageDirectory(), dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		try (FileOutputStream out = new FileOutputStream(new File(file, fileName))) {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取SD卡上的文件，读不到时返回null
	 */
	public static byte[] loadFileCostomSDCard(String path) {
		try (FileInputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory(), path))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1, so a file of any length loads
			// whole.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
