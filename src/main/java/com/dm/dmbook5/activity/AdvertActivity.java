/*
 * Shows a merchant's banner advert for a short time before handing over to MainActivity. onCreate
 * asks the network helper for the card; the card result decides whether to fetch the merchant, and
 * the merchant result shows its banner from the file cache, a download, or the last advert saved
 * in default preferences. Each step re-arms one delayed finish message, so the most recently set
 * deadline closes the screen, and finish starts MainActivity once, passing on any location extra.
 */
package com.dm.dmbook5.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbCacheHelper;
import com.dm.dmbook5.db.DbHelper;
import com.dm.dmbook5.model.Card;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.Utils;

public class AdvertActivity extends Activity {

	public static final int FINISH_MESSAGE = 101;
	public static final long DURATION_SHOW = 2000;
	public static final long DELAY_LOAD_IMAGE = 5000;
	public static final long DELAY_LOAD_MERCHAND = 5000;
	public static final String ADVERT_CACHE_IMG = AdvertActivity.class.toString() + "advert_cache_img";
	public static final String ADVERT_CACHE_TEXT = AdvertActivity.class.toString() + "advert_cache_text";
	public static final String ADVERT_IMAGE_POSTFIX = "_ADVERT_IMAGE.png";

	private static final String TAG = "AdvertActivity";

	private Context context;
	private Card card;
	private ImageView img;
	private TextView advertText;

	private Handler finishHandler;

	private SharedPreferences defaultSharedPreferences;
	private SharedPreferences.Editor preferenceEditor;

	private Merchant merchant;
	private String location;
	private boolean finished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finished = false;
		setContentView(R.layout.activity_advert);

		context = getApplicationContext();
		img = (ImageView) findViewById(R.id.advert_image);
		advertText = (TextView) findViewById(R.id.advert_text);

		NetworkServiceHelper.getInstance(this).requestCard(onServiceResult);
		getLocation();

		finishHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case FINISH_MESSAGE:
					finish();
					return true;
				default:
					return false;
				}
			}
		});
	}

	/**
	 * Has no Handler, so onReceiveResult runs on whatever thread delivers the result; view updates
	 * are posted with runOnUiThread.
	 */
	ResultReceiver onServiceResult = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
			// The card request finished. The merchant is requested only for an unlocked
			// card with a brand; otherwise the screen closes at once.
			case NetworkService.ACTION_REQUEST_CARD:
				fetchCard();

				if (card != null && card.brand != null && !card.onLocked) {
					NetworkServiceHelper.getInstance(AdvertActivity.this).requestMerchandByUrl(onServiceResult,
							card.brand);
					setFinishDelay(DELAY_LOAD_MERCHAND);
				} else {
					finish();
				}
				break;
			case NetworkService.ACTION_REQUEST_MERCHAND_BY_URL:

				// Arming the deadline first means a failed or slow image still closes the screen
				// after 5 seconds.
				setFinishDelay(DELAY_LOAD_IMAGE);

				merchant = (Merchant) resultData.getSerializable("extra_object");

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showAdvert();
					}
				});

				break;
			default:
				break;
			}
		}
	};

	private void showAdvert() {

		// Only the 480x140 banner is used; no merchant or no such banner falls through to the
		// saved-advert branch below.
		String imgUrl = merchant == null ? null : merchant.bannerList.get("480x140");
		if (imgUrl != null) {

			// try to get img

			final String text = merchant.greeting;
			// For merchant id 42 the cache name is 42_ADVERT_IMAGE.png, which is hashed to look up
			// the stored bitmap.
			final String imgName = getImageName(merchant.id);

			if (Utils.isFileInCache(imgName)) {
				final Bitmap bm = Utils.loadBitmap(Utils.toHash(imgName));

				if (bm != null) {

					// Only this branch records the shown image name and greeting, which the
					// fallback branch replays when a later run has no banner.
					setFinishDelay(DURATION_SHOW);
					img.setImageBitmap(bm);
					advertText.setText(text);

					defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
					preferenceEditor = defaultSharedPreferences.edit();
					preferenceEditor.putString(ADVERT_CACHE_IMG, imgName);
					preferenceEditor.putString(ADVERT_CACHE_TEXT, text);
					preferenceEditor.commit();

				} else {
					// The cached file could not be decoded, so its entry is dropped and the image
					// fetched again; the tag lets the callback ignore a result for another URL.
					img.setTag(imgUrl);

					(new DbCacheHelper()).removeFromCache(imgUrl);
					
					BitmapDownloader.getInstance().download(imgUrl, new BitmapDownloader.OnProcessedListener() {
						@Override
						public void onProcessed(String url, Bitmap bitmap) {
							setFinishDelay(DURATION_SHOW);
							if (url.equals(img.getTag())) {
								img.setImageBitmap(bitmap);
								advertText.setText(text);
							}
						}
					});
				}

			} else {
				BitmapDownloader.getInstance().download(imgUrl, imgName, new BitmapDownloader.OnProcessedListener() {
					@Override
					public void onProcessed(String url, Bitmap bitmap) {

						setFinishDelay(DURATION_SHOW);

						img.setImageBitmap(bitmap);
						advertText.setText(text);
					}
				});
			}

		} else {

			// Replays the last advert saved above; with no bitmap to show the screen closes at
			// once.
			defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

			String text = defaultSharedPreferences.getString(ADVERT_CACHE_TEXT, "");
			String imgName = defaultSharedPreferences.getString(ADVERT_CACHE_IMG, "");

			Bitmap bm = Utils.loadBitmap(Utils.toHash(imgName));

			if (bm != null) {
				setFinishDelay(DURATION_SHOW);
				img.setImageBitmap(bm);
				advertText.setText(text);
			} else {
				finish();
			}
		}

	}

	/**
	 * Clearing pending messages first makes each call replace the deadline: a merchant result sets
	 * 5000 ms, then a shown image resets it to 2000 ms from that moment.
	 */
	private void setFinishDelay(long duration) {
		finishHandler.removeCallbacksAndMessages(null);
		finishHandler.sendEmptyMessageDelayed(FINISH_MESSAGE, duration);
	}

	/**
	 * Any exception is logged and leaves card as it was, so with card still null the card result
	 * finishes the screen.
	 */
	private void fetchCard() {
		try {
			DbHelper db = new DbHelper(this);
			card = db.getCard();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e), e);
		}
	}

	private String getImageName(int merchantId) {
		return (String.valueOf(merchantId)) + ADVERT_IMAGE_POSTFIX;
	}

	private void getLocation() {
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			try {
				// A non-String value is stored as the text null, which finish treats the same as
				// no location.
				location = (String) extras.getSerializable("location");
			} catch (ClassCastException e) {
				location = "null";
			}
		}
	}

	@Override
	public void finish() {

		// The flag keeps the timer and the card branch from both starting MainActivity;
		// super.finish still runs every time.
		if (!finished) {

			finished = true;

			onServiceResult = null;

			Log.i(TAG, "finish");

			// Clearing pending messages stops the timer from calling finish again.
			finishHandler.removeCallbacksAndMessages(null);

			Intent intent = new Intent(this, MainActivity.class);
			if (location != null && !location.equals("null")) {
				intent.putExtra("location", location);
			}

			startActivity(intent);
		}
		super.finish();
	}

	/**
	 * Back is ignored; the screen leaves only through finish.
	 */
	@Override
	public void onBackPressed() {
	}
}
