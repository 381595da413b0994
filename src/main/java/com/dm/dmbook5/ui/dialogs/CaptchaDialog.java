/*
 * Shows a captcha image with a text field and OK and Cancel buttons, and reports the typed answer
 * or the cancellation to listeners set by the caller. setCaptcha must be called before the view is
 * created. On first creation onCreateView downloads the image in the background, and
 * DownloadImageTask stores the decoded bitmap in captchaBm so that a later view recreation reuses
 * it instead of downloading again. Both buttons dismiss the dialog before calling their listener.
 */
package com.dm.dmbook5.ui.dialogs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.model.Captcha;

import java.io.InputStream;
import java.net.URL;

public class CaptchaDialog extends BaseDialog implements View.OnClickListener {
	public static final String TAG = CaptchaDialog.class.toString();
	private ImageView captchaImage;
	private EditText responseInput;
	private OnNegativeButtonClickListener onNegativeButtonClickListener;
	private OnPositiveButtonClickListener onPositiveButtonClickListener;
	private Captcha captcha;
	/**
	 * Cached decoded image. It stays null until the download finishes, and also when decoding
	 * failed.
	 */
	private Bitmap captchaBm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_captcha, container);
		Button ok = (Button) view.findViewById(R.id.dialog_captcha_ok);
		Button cancel = (Button) view.findViewById(R.id.dialog_captcha_cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		responseInput = (EditText) view
				.findViewById(R.id.dialog_captcha_response_input);
		captchaImage = (ImageView) view.findViewById(R.id.dialog_captcha_image);
		// A download starts only while no bitmap is cached and a captcha is set. Otherwise the
		// cached bitmap, which may be null, is shown directly.
		if (captchaBm == null && captcha != null) {
			new DownloadImageTask().execute(captcha.url);
		} else {
			captchaImage.setImageBitmap(captchaBm);
		}
		return view;
	}

	public void setCaptcha(Captcha captcha) {
		this.captcha = captcha;
	}

	public void setOnPositiveButtonClickListener(
			OnPositiveButtonClickListener onPositiveButtonClickListener) {
		this.onPositiveButtonClickListener = onPositiveButtonClickListener;
	}

	public void setOnNegativeButtonClickListener(
			OnNegativeButtonClickListener onNegativeButtonClickListener) {
		this.onNegativeButtonClickListener = onNegativeButtonClickListener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_captcha_ok:
			// The dialog is dismissed first, and the response text is read from the field
			// afterwards. The text is passed on unchanged, so an empty field gives the listener an
			// empty string.
			dismiss();
			if (onPositiveButtonClickListener != null) {
				onPositiveButtonClickListener.onPositiveButtonClicked(responseInput
						.getText().toString());
			}
			break;
		case R.id.dialog_captcha_cancel:
			dismiss();
			if (onNegativeButtonClickListener != null) {
				onNegativeButtonClickListener.onNegativeButtonClicked();
			}
			break;
		}
	}

	public static interface OnPositiveButtonClickListener {
		public void onPositiveButtonClicked(String response);
	}

	public static interface OnNegativeButtonClickListener {
		public void onNegativeButtonClicked();
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		public DownloadImageTask() {

		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			// Any failure opening or decoding the stream is logged and yields a null bitmap, which
			// onPostExecute still sets on the image view.
			try (InputStream in = new URL(urldisplay).openStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			captchaBm = result;
			captchaImage.setImageBitmap(captchaBm);
		}
	}
}
