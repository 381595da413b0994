// Stand-in for simple-crop-image's CropImage activity, written for this project's caller only.
// No UI: on create it decodes extra "image-path", cuts the largest centred rectangle with ratio
// "aspectX":"aspectY" (whole image when either is missing or <= 0), scales it down to at most
// MAX_SIDE px on its long side when "scale" is set, writes it as JPEG to "save-image-path" and
// finishes with RESULT_OK (data extra "image-path" = output path), or RESULT_CANCELED on failure.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends Activity {

	private static final String TAG = "CropImage";
	static final int MAX_SIDE = 800;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		String src = in.getStringExtra("image-path");
		String dst = in.getStringExtra("save-image-path");
		boolean ok = false;
		if (src != null && dst != null) {
			try {
				ok = crop(src, dst, in.getBooleanExtra("scale", false),
						in.getIntExtra("aspectX", 0), in.getIntExtra("aspectY", 0));
			} catch (Exception e) {
				Log.e(TAG, "crop failed", e);
			}
		}
		if (ok) {
			Intent data = new Intent();
			data.putExtra("image-path", dst);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private static boolean crop(String src, String dst, boolean scale, int ax, int ay) throws IOException {
		Bitmap source = BitmapFactory.decodeFile(src);
		if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
			return false;
		}
		int w = source.getWidth();
		int h = source.getHeight();
		int cw = w;
		int ch = h;
		if (ax > 0 && ay > 0) {
			if ((long) w * ay > (long) h * ax) {
				cw = Math.max(1, (int) ((long) h * ax / ay));
			} else {
				ch = Math.max(1, (int) ((long) w * ay / ax));
			}
		}
		Bitmap result = Bitmap.createBitmap(source, (w - cw) / 2, (h - ch) / 2, cw, ch);
		int longSide = Math.max(cw, ch);
		if (scale && longSide > MAX_SIDE) {
			int sw = Math.max(1, (int) ((long) cw * MAX_SIDE / longSide));
			int sh = Math.max(1, (int) ((long) ch * MAX_SIDE / longSide));
			result = Bitmap.createScaledBitmap(result, sw, sh, true);
		}
		File out = new File(dst);
		File dir = out.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		OutputStream os = new FileOutputStream(out);
		try {
			return result.compress(Bitmap.CompressFormat.JPEG, 90, os);
		} finally {
			os.close();
		}
	}
}
