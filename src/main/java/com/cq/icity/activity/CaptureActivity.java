/*
 * Takes a photo with the system camera into a fixed cache file, then scans it with ZXing and
 * returns the decoded text to the caller. onCreate starts the camera, onActivityResult decodes the
 * saved file only when the camera reports RESULT_OK, and decode turns the bitmap into luminance
 * data for MultiFormatReader.
 */
package com.cq.icity.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

/**
 * 扫描二维码：拍照后解码，结果以extra "result"返回
 */
public class CaptureActivity extends Activity {
	private File photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to the internal cache when no external cache dir is available; the name is
		// fixed, so each capture overwrites the last one.
		File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
		photo = new File(dir, "qrcode.jpg");
		// Skipped on re-creation, so a restored activity waits for the pending camera result
		// instead of opening the camera a second time.
		if (savedInstanceState == null) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera, an unreadable file or a photo with no code all end as
		// RESULT_CANCELED with no data.
		String result = resultCode == RESULT_OK ? decode(photo.getPath()) : null;
		if (result != null) {
			Intent intent = new Intent();
			intent.putExtra("result", result);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * 解码图片中的二维码，未找到返回null
	 */
	private String decode(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One ARGB int per pixel, e.g. a 3000 by 4000 photo needs 12,000,000 ints, about 48 MB.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(width, height, pixels)));
		try {
			// Any reader exception, such as no code being found, is turned into null.
			return new MultiFormatReader().decode(binaryBitmap).getText();
		} catch (Exception e) {
			return null;
		}
	}
}
