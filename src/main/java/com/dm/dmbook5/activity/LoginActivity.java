/*
 * Collects a login and password, asks the network service to sign in, and opens AdvertActivity
 * when it succeeds. Results come back through onServiceResult. A failed login stores the ApiError
 * and posts LOGIN_ERROR to uiHandler, plus SHOW_CAPTCHA when the error carries a captcha; the
 * handler then re-enables the button and shows a dialog or the captcha image. Because the error
 * stays stored, the next requestLogin sends the captcha id with the typed answer. The recover link
 * asks the service for a URL and opens it.
 */
package com.dm.dmbook5.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.model.ApiError;
import com.dm.dmbook5.model.Captcha;
import com.dm.dmbook5.model.Session;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.Utils;

import java.io.Serializable;
import java.util.Map;

public class LoginActivity extends ThreadSaveActivity implements View.OnClickListener
{
	protected static final String TAG = LoginActivity.class.toString();

	protected static final int LOGIN_ERROR = 1;
	private static final int SHOW_CAPTCHA = 2;

	// layout members
	private View captchaHolder;
	private ImageView captcha;
	private EditText captchaInput;
	private EditText dinInput;
	private EditText passInput;
	private Button login;
	private TextView recover;

	private final BitmapDownloader downloader = BitmapDownloader.getInstance();

	private ApiError error;

	// service result listener
	ResultReceiver onServiceResult = new ResultReceiver(null)
	{
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData)
		{
			// With a null Handler the receiver runs on whatever thread sends the result, so error
			// display is routed through uiHandler instead of touching views here.
			switch (resultCode)
			{
				case NetworkService.ACTION_REQUEST_LOGIN:
					if (Utils.isResponseOk(resultData))
					{
						openMainActivity();
					}
					else
					{
						handleError(resultData.getSerializable("extra_object"));
					}
					break;

				case NetworkService.ACTION_REQUEST_RECOVER:
					// A recover result other than RESULT_OK is dropped without any message to the
					// user.
					int recoverResult = resultData.getInt("extra_result");
					if (recoverResult == NetworkService.RESULT_OK)
					{
						// open the url returned by the service
						String url = resultData.getString("extra_object");
						Utils.openUrl(LoginActivity.this, url);
					}
					break;

				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		captchaHolder = findViewById(R.id.captcha_holder);
		captchaHolder.setVisibility(View.GONE);
		captcha = (ImageView) findViewById(R.id.login_captcha);
		captchaInput = (EditText) findViewById(R.id.login_captcha_input);
		dinInput = (EditText) findViewById(R.id.login_din);
		passInput = (EditText) findViewById(R.id.login_pass);

		login = (Button) findViewById(R.id.login_enter);
		login.setOnClickListener(this);

		recover = (TextView) findViewById(R.id.login_recover_account);
		recover.setText(Html.fromHtml(getString(R.string.forget_underline)));
		recover.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.login_enter:
				requestLogin();
				break;

			case R.id.login_recover_account:
				NetworkServiceHelper.getInstance(this).requestRecover(onServiceResult);
				break;

			default:
				break;
		}
	}

	private void requestLogin()
	{
		// The button stays disabled until uiHandler handles LOGIN_ERROR or SHOW_CAPTCHA; a
		// successful login finishes the activity instead.
		login.setEnabled(false);

		Session session = new Session();
		session.login = dinInput.getText().toString();
		session.password = passInput.getText().toString();

		// error survives between attempts, so once a failure carried a captcha, every later
		// attempt sends that id and the current captcha text until a newer error replaces it.
		if (error != null && error.captcha != null)
		{
			session.captcha = new Captcha();
			session.captcha.id = error.captcha.id;
			session.captcha.response = captchaInput.getText().toString();
		}

		NetworkServiceHelper.getInstance(this).requestLogin(onServiceResult, session);
	}

	private void openMainActivity()
	{
		startActivity(new Intent(this, AdvertActivity.class));
		// finish removes the login screen, so Back from AdvertActivity does not return here.
		finish();
	}

	@Override
	protected void initHandler()
	{
		uiHandler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				// Returning true marks the message as handled; unknown codes return false so the
				// Handler's own handleMessage receives them.
				boolean result = true;

				if (!isPaused)
				{
					switch (msg.what)
					{
						case LOGIN_ERROR:
							login.setEnabled(true);
							showError();
							break;

						case SHOW_CAPTCHA:
							login.setEnabled(true);
							showCaptcha();
							break;

						default:
							result = false;
							break;
					}
				}
				else
				{
					// kept and handled on resume, so the login button comes back
					result = keepUntilResume(msg);
				}
				return result;
			}
		});
	}

	private void showCaptcha()
	{
		captchaHolder.setVisibility(View.VISIBLE);
		// The tag records which captcha URL the view expects, so a download that completes for an
		// older URL fails the check below and is ignored.
		captcha.setTag(error.captcha.url);
		downloader.download(error.captcha.url, new BitmapDownloader.OnProcessedListener()
		{
			@Override
			public void onProcessed(String url, Bitmap bitmap)
			{
				// set bitmap only if tag matches
				if (url.equals(captcha.getTag()))
				{
					captcha.setImageBitmap(bitmap);
				}
			}
		});
	}

	private void handleError(Serializable err)
	{
		error = (ApiError) err;
		Message msg = new Message();
		msg.what = LOGIN_ERROR;
		msg.obj = error;
		// LOGIN_ERROR is queued before SHOW_CAPTCHA, so the dialog appears first and the captcha
		// image is requested after it.
		uiHandler.sendEmptyMessage(LOGIN_ERROR);

		if (error.captcha != null)
		{
			uiHandler.sendEmptyMessage(SHOW_CAPTCHA);
		}
	}

	private void showError()
	{
		try
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle(R.string.common_error_title);
			String message = "";
			// With a captcha the single errors text is shown; otherwise each field error value
			// ends with a newline, e.g. entries "Wrong password" and "Too many tries" give "Wrong
			// password\nToo many tries\n" in the map's iteration order.
			if (error.captcha != null)
			{
				message = error.errors;
			}
			else
			{

				for (Map.Entry<String, String> err : error.fieldErrors.entrySet())
				{
					message += err.getValue() + "\n";
				}
			}
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{

				}
			});

			alertDialogBuilder.show();
		}
		catch (Exception ex)
		{
			// A failure while building or showing the dialog is only logged; the handler has
			// already re-enabled the login button by then.
			Log.e(TAG, Log.getStackTraceString(ex));
		}
	}

}
