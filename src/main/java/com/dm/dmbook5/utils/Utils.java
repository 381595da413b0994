/*
 * Static helpers with no instance state. The only state they touch is the cache folder on external
 * storage and one preference. Images are cached as PNG files named by the MD5 hex of their name or
 * URL: saveBitmap writes them, loadBitmap decodes them, getFullPath and isFileInCache look them up
 * and clearCache empties the folder, all through getCacheDir, which creates the folder on demand.
 * The loadBitmapForced variants hand urls to BitmapDownloader and pass every result through
 * showLoaded, which checks the view's tag so that a late result does not overwrite a newer
 * request. The remaining helpers parse server dates and HTTP bodies, compare app versions and
 * start other apps through one startActivity wrapper that reports whether a handler existed.
 */
package com.dm.dmbook5.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.R;
import com.dm.dmbook5.model.Country;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.service.NetworkService;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Static helpers: empty checks, the image file cache, image loading into views, HTTP bodies, dates
 * and the intents other apps handle (browser, dialer, mail, store).
 */
public final class Utils {

	private static final String TAG = Utils.class.toString();

	/**
	 * Image cache folder on the external storage. It is readable by other apps, because cached
	 * files are shared as file Uris.
	 */
	private static final String CACHE_FOLDER = ".dmbook5" + File.separator + "cache";
	/**
	 * Every cache file name is the hash plus this suffix, and saveBitmap always encodes PNG, so
	 * the suffix matches the content.
	 */
	private static final String CACHE_FILE_EXTENSION = ".png";

	/**
	 * Date format used by server, as Profile.dateFormat
	 */
	private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
	/**
	 * These are tried in this order once SERVER_DATE_FORMAT fails. DateFormat.parse(String)
	 * accepts a matching prefix, so "yyyy-MM-dd" must stay last; placed earlier, it would accept
	 * full timestamps and drop their time.
	 */
	private static final String[] OTHER_SERVER_DATE_FORMATS = {
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };
	private static final String SHOW_DATE_FORMAT = "dd.MM.yyyy";

	/**
	 * Preference key for the server version the user last answered in the update dialog.
	 * isNewVersion reads it and saveLastCheckedVersion writes it.
	 */
	private static final String PREFERENCES_LAST_CHECKED_VERSION = "PREFERENCES_LAST_CHECKED_VERSION";

	/**
	 * The package name is appended to this. openMarket tries this scheme first and falls back to
	 * MARKET_WEB_URL when no app handles it.
	 */
	private static final String MARKET_URL = "market://details?id=";
	private static final String MARKET_WEB_URL = "https://play.google.com/store/apps/details?id=";

	/**
	 * Never instantiated; every member is static.
	 */
	private Utils() {
	}

	// ------------------------------------------------------------------------------------------
	// Empty checks
	// ------------------------------------------------------------------------------------------

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * True for null or an empty collection.
	 */
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	/**
	 * True for null or an empty map.
	 */
	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	// ------------------------------------------------------------------------------------------
	// Image file cache
	// ------------------------------------------------------------------------------------------

	/**
	 * Hex MD5 of the name or URL, used as the cache file name. null is hashed as "".
	 */
	public static String toHash(String s) {
		if (s == null) {
			s = "";
		}
		try {
			// MD5 yields 16 bytes, and Character.forDigit gives lowercase digits, so the result is
			// always 32 lowercase hex characters.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// The high nibble comes first. The mask drops the sign extension that >> brings to
				// a negative byte: the byte 0xA3 (-93) gives 'a' and then '3'.
				sb.append(Character.forDigit((b >> 4) & 0xF, 16));
				sb.append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Used when MD5 or UTF-8 is unavailable: the decimal String.hashCode, with a minus
			// sign turned into 'm', so -123 becomes "m123".
			return String.valueOf(s.hashCode()).replace('-', 'm');
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(s.hashCode()).replace('-', 'm');
		}
	}

	/**
	 * Writes the bitmap into the cache under toHash(name) and returns that hashed name, or null
	 * when nothing could be written.
	 */
	public static String saveBitmap(Bitmap bm, String name) {
		// A recycled bitmap cannot be compressed, so it is refused before any file is opened.
		if (bm == null || bm.isRecycled()) {
			return null;
		}
		File dir = getCacheDir();
		if (dir == null) {
			return null;
		}
		String hashName = toHash(name);
		File file = new File(dir, hashName + CACHE_FILE_EXTENSION);
		// Written to a temporary file first, so a reader never decodes a half-written image.
		File tmp = new File(dir, hashName + "." + Thread.currentThread().getId() + ".tmp");
		OutputStream out = null;
		try {
			out = new FileOutputStream(tmp);
			// compress returns false when the bitmap cannot be encoded. The partial temporary file
			// is then removed and null is returned.
			if (!bm.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				out.close();
				out = null;
				tmp.delete();
				return null;
			}
			out.flush();
			out.close();
			// Setting out to null marks the stream as closed, so the finally block does not close
			// it a second time.
			out = null;
			// On some platforms renameTo does not replace an existing file, so the old copy is
			// deleted first. A reader in that gap finds no file and gets null from loadBitmap.
			if (file.exists()) {
				file.delete();
			}
			if (!tmp.renameTo(file)) {
				tmp.delete();
				return null;
			}
			// The caller gets the hashed name, which is what loadBitmap expects, not the original
			// name.
			return hashName;
		} catch (IOException e) {
			Log.e(TAG, "Can not save bitmap: " + e);
			tmp.delete();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}

	/**
	 * Decodes the cached file named hashedName (a toHash or saveBitmap result). Null when the
	 * name is null, the file is missing or it cannot be decoded.
	 */
	public static Bitmap loadBitmap(String hashedName) {
		if (isEmpty(hashedName)) {
			return null;
		}
		File file = getCacheFile(hashedName);
		if (file == null || !file.exists()) {
			return null;
		}
		InputStream in = null;
		try {
			// Read as bytes first: the file is small, and this avoids decoding from a descriptor.
			in = new FileInputStream(file);
			// The buffer is presized to the file length, so it normally does not grow during the
			// read loop.
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			byte[] data = out.toByteArray();
			// decodeByteArray returns null for bytes that are not an image, and the caller sees
			// that as a missing bitmap.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			Log.e(TAG, "Can not load " + file.getAbsolutePath() + ": " + e);
			return null;
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Not enough memory to load " + file.getAbsolutePath());
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}

	/**
	 * Whether the raw name or URL has been saved to the cache.
	 */
	public static boolean isFileInCache(String name) {
		// Unlike getFullPath, this checks only toHash(name), not the hash of the toCacheKey form.
		File file = getCacheFile(toHash(name));
		return file != null && file.exists();
	}

	/**
	 * File Uri of the cached image of url, or null when it is not cached.
	 */
	public static Uri getFullPath(String url) {
		if (isEmpty(url)) {
			return null;
		}
		// The hash of url as given is tried first, then the hash of its toCacheKey form. The two
		// differ only when URL.toExternalForm rewrites the text; for example, a scheme written
		// "HTTP:" comes back as "http:".
		File file = getCacheFile(toHash(url));
		if (file == null || !file.exists()) {
			file = getCacheFile(toHash(toCacheKey(url)));
		}
		return file != null && file.exists() ? Uri.fromFile(file) : null;
	}

	/**
	 * Deletes all cached image files. Safe on any thread.
	 */
	public static void clearCache() {
		File dir = getCacheDir();
		if (dir == null) {
			return;
		}
		// listFiles returns null when the folder cannot be read, and then there is nothing to loop
		// over.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Only plain files are deleted; subfolders stay. A failed delete is logged and the
			// loop goes on.
			if (file.isFile() && !file.delete()) {
				Log.w(TAG, "Can not delete " + file.getAbsolutePath());
			}
		}
	}

	/**
	 * The cache folder, created when missing; null when the storage cannot hold it.
	 */
	private static File getCacheDir() {
		File root = Environment.getExternalStorageDirectory();
		if (root == null) {
			return null;
		}
		File dir = new File(root, CACHE_FOLDER);
		// mkdirs also returns false when another thread created the folder in the meantime, so
		// isDirectory is checked again before giving up.
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			Log.w(TAG, "Can not create cache folder " + dir.getAbsolutePath());
			return null;
		}
		return dir;
	}

	private static File getCacheFile(String hashedName) {
		File dir = getCacheDir();
		// Returns null when there is no folder. Every caller checks for null before calling
		// exists().
		return dir != null ? new File(dir, hashedName + CACHE_FILE_EXTENSION) : null;
	}

	/**
	 * The name BitmapDownloader saves a downloaded url under: its external form.
	 */
	private static String toCacheKey(String url) {
		try {
			// A string that URL cannot parse, such as one with no scheme, is used unchanged as the
			// key.
			return new URL(url).toExternalForm();
		} catch (MalformedURLException e) {
			return url;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Loading images into views
	// ------------------------------------------------------------------------------------------

	/**
	 * Downloads url (the cached copy is used only when the network fails) and shows it in view.
	 * See the variant with a listener.
	 */
	public static void loadBitmapForced(String url, ImageView view, ProgressBar indicator) {
		loadBitmapForced(url, view, indicator, null);
	}

	/**
	 * Downloads url, the cached copy being used only when the network fails, and shows it in
	 * view. The indicator (may be null) is hidden when done; the view is made visible only when a
	 * bitmap arrived. The view's tag is set to url, so a result for a url the view no longer
	 * wants is not shown. The listener (may be null) always gets the result, a null bitmap on
	 * failure or for an empty url.
	 */
	public static void loadBitmapForced(final String url, final ImageView view,
			final ProgressBar indicator, final BitmapDownloader.OnProcessedListener listener) {
		// An empty url never reaches the downloader. The spinner is hidden and the listener is
		// told at once, with the url exactly as passed, which may be null.
		if (isEmpty(url)) {
			if (indicator != null) {
				indicator.setVisibility(View.GONE);
			}
			if (listener != null) {
				listener.onProcessed(url, null);
			}
			return;
		}

		if (view != null) {
			// The tag is set before the download starts, so showLoaded can tell whether the view
			// still wants this url when the result comes.
			view.setTag(url);
		}
		BitmapDownloader.getInstance().download(url, new BitmapDownloader.OnProcessedListener() {
			@Override
			public void onProcessed(String resultUrl, Bitmap bitmap) {
				// The requested url is passed on, not resultUrl, so both the tag check and the
				// listener see the caller's own string.
				showLoaded(url, bitmap, view, indicator);
				if (listener != null) {
					listener.onProcessed(url, bitmap);
				}
			}
		});
	}

	/**
	 * The list row variant. A url already in processedUrls was downloaded before by this list,
	 * so it is shown from the cache at once; otherwise it is downloaded as loadBitmapForced does,
	 * and added to processedUrls when a bitmap arrives. Rows are recycled, so a result is shown
	 * only while the view's tag still is this url. processedUrls and indicator may be null.
	 * Must be called on the main thread.
	 */
	public static void loadBitmapForced(final ArrayList<String> processedUrls, final String url,
			final ImageView view, final ProgressBar indicator) {
		if (isEmpty(url)) {
			// Clearing the tag of a recycled row makes any download still running for its old url
			// stop at the tag check in showLoaded.
			if (view != null) {
				view.setTag(null);
			}
			if (indicator != null) {
				indicator.setVisibility(View.GONE);
			}
			return;
		}

		if (view != null) {
			view.setTag(url);
		}

		// Urls already known skip the network: the file is decoded from the cache on the calling
		// thread. When it is missing or cannot be decoded, the code falls through to a download.
		if (processedUrls != null && processedUrls.contains(url)) {
			Bitmap bm = loadBitmap(toHash(toCacheKey(url)));
			if (bm != null) {
				showLoaded(url, bm, view, indicator);
				return;
			}
		}

		BitmapDownloader.getInstance().download(url, new BitmapDownloader.OnProcessedListener() {
			@Override
			public void onProcessed(String resultUrl, Bitmap bitmap) {
				// Only successful downloads are remembered, and contains keeps a url from being
				// added twice. A failed url is downloaded again the next time the row is bound.
				if (bitmap != null && processedUrls != null && !processedUrls.contains(url)) {
					processedUrls.add(url);
				}
				showLoaded(url, bitmap, view, indicator);
			}
		});
	}

	/**
	 * Downloads url into the cache only; nothing is shown. The listener may be null.
	 */
	public static void loadBitmapBackground(String url, BitmapDownloader.OnProcessedListener listener) {
		if (isEmpty(url)) {
			return;
		}
		// The listener is passed on as it is, which may be null.
		BitmapDownloader.getInstance().download(url, listener);
	}

	private static void showLoaded(String url, Bitmap bitmap, ImageView view, ProgressBar indicator) {
		// url.equals(getTag()) is also false for a null tag, so a row whose tag was cleared for an
		// empty url ignores late results.
		if (view != null && !url.equals(view.getTag())) {
			// The view has been given another url meanwhile: that request owns the view.
			return;
		}
		// The spinner is hidden even for a null bitmap, so a failed download does not leave it
		// spinning. In that case the view keeps its earlier visibility.
		if (indicator != null) {
			indicator.setVisibility(View.GONE);
		}
		if (view != null && bitmap != null) {
			view.setImageBitmap(bitmap);
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The merchant logo for the screen density: the low quality banner on low and medium density
	 * screens, the high quality one otherwise; the other size when the preferred one is missing.
	 * Null for a null map.
	 */
	public static String findProperUrl(Context c, HashMap<String, String> bannerList) {
		if (bannerList == null) {
			return null;
		}
		// DmApplication.dpi is used when it is set. The value 0 means unknown, and then the
		// density comes from the context's display metrics.
		int dpi = DmApplication.dpi;
		if (dpi == 0 && c != null) {
			dpi = c.getResources().getDisplayMetrics().densityDpi;
		}
		String preferred;
		String other;
		// A dpi still at 0 (no context) counts as high density. For example, 160 dpi
		// (DENSITY_MEDIUM) picks SIZE_LQ and 240 dpi picks SIZE_HQ.
		if (dpi > 0 && dpi <= DisplayMetrics.DENSITY_MEDIUM) {
			preferred = Merchant.SIZE_LQ;
			other = Merchant.SIZE_HQ;
		} else {
			preferred = Merchant.SIZE_HQ;
			other = Merchant.SIZE_LQ;
		}
		String url = bannerList.get(preferred);
		if (isEmpty(url)) {
			url = bannerList.get(other);
		}
		// An empty string in the map is treated as missing, so callers get null rather than "".
		return isEmpty(url) ? null : url;
	}

	/**
	 * A copy of src with the app icon drawn half transparent into its lower right corner. Null
	 * for a null or recycled src.
	 */
	public static Bitmap waterMark(Context c, Bitmap src) {
		if (src == null || src.isRecycled()) {
			return null;
		}
		// The mark is drawn on a mutable ARGB_8888 copy, so src is left untouched. When the copy
		// fails, src itself comes back without a mark.
		Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
		if (result == null) {
			return src;
		}
		if (c == null) {
			return result;
		}
		try {
			Drawable mark = c.getResources().getDrawable(R.drawable.ic_launcher);
			int width = result.getWidth();
			int height = result.getHeight();
			// The mark is a quarter of the shorter side, with an eighth of that as margin. For a
			// 400x300 bitmap the size is 75 and the margin 9, so the bounds run from 316,216 to
			// 391,291.
			int size = Math.min(width, height) / 4;
			if (mark != null && size > 0) {
				int margin = size / 8;
				Canvas canvas = new Canvas(result);
				mark.setBounds(width - size - margin, height - size - margin, width - margin,
						height - margin);
				// Alpha 128 draws the icon half transparent. It is set back to 255 afterwards,
				// because drawables from one resource can share state.
				mark.setAlpha(128);
				mark.draw(canvas);
				mark.setAlpha(255);
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return result;
	}

	// ------------------------------------------------------------------------------------------
	// Network
	// ------------------------------------------------------------------------------------------

	/**
	 * Whether a network is connected.
	 */
	public static boolean isConnectionAvailable(Context c) {
		if (c == null) {
			return false;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) c
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return false;
			}
			NetworkInfo info = cm.getActiveNetworkInfo();
			// isConnected is checked, not just a non-null info, because an active network can
			// still be connecting.
			return info != null && info.isConnected();
		} catch (SecurityException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			return false;
		}
	}

	/**
	 * Whether a NetworkService result bundle reports success.
	 */
	public static boolean isResponseOk(Bundle resultData) {
		// A bundle without EXTRA_RESULT counts as RESULT_ERROR, so only an explicit RESULT_OK
		// counts as success.
		return resultData != null
				&& resultData.getInt(NetworkService.EXTRA_RESULT, NetworkService.RESULT_ERROR) == NetworkService.RESULT_OK;
	}

	/**
	 * The response body as text, in the charset of its Content-Type (UTF-8 by default). A gzip
	 * body (RestClient asks for gzip) is decompressed. The entity is read but not consumed, and
	 * "" is returned when there is none.
	 */
	public static String httpEntityToString(HttpResponse response) throws IOException {
		HttpEntity entity = response != null ? response.getEntity() : null;
		if (entity == null) {
			return "";
		}
		InputStream content = entity.getContent();
		if (content == null) {
			return "";
		}

		InputStream in = content;
		try {
			// Decided by the gzip magic bytes, so a body that a client layer has already
			// decompressed (while the header still says gzip) is read as is.
			PushbackInputStream pushback = new PushbackInputStream(content, 2);
			in = pushback;
			byte[] magic = new byte[2];
			int read = 0;
			// A single read may return fewer bytes than asked for, so this loops until two bytes
			// have arrived or the stream ends.
			while (read < 2) {
				int n = pushback.read(magic, read, 2 - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			if (read > 0) {
				// The peeked bytes are pushed back so the body is read from its first byte in
				// either case. An empty body pushes back nothing.
				pushback.unread(magic, 0, read);
			}
			// A body shorter than two bytes cannot carry the gzip header and is read as it is.
			if (read == 2 && (magic[0] & 0xFF) == 0x1F && (magic[1] & 0xFF) == 0x8B) {
				in = new GZIPInputStream(pushback);
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The text is decoded only after the whole body is buffered, so a multi-byte character
			// split across two reads stays intact.
			return new String(out.toByteArray(), getCharset(entity));
		} finally {
			// Closing the outermost stream also closes the pushback stream and the entity content
			// beneath it.
			in.close();
		}
	}

	private static String getCharset(HttpEntity entity) {
		Header contentType = entity.getContentType();
		if (contentType != null) {
			// The first charset parameter that names a supported charset wins, after spaces and
			// quotes are stripped: charset="utf-8" gives utf-8.
			for (HeaderElement element : contentType.getElements()) {
				NameValuePair charset = element.getParameterByName("charset");
				if (charset != null && !isEmpty(charset.getValue())) {
					String name = charset.getValue().trim().replace("\"", "");
					try {
						if (Charset.isSupported(name)) {
							return name;
						}
					} catch (IllegalArgumentException e) {
						// illegal charset name, use the default
					}
				}
			}
		}
		return "UTF-8";
	}

	// ------------------------------------------------------------------------------------------
	// Dates and texts
	// ------------------------------------------------------------------------------------------

	/**
	 * Parses a server date ("yyyy-MM-dd HH:mm:ss Z", also without the zone, or a plain
	 * "yyyy-MM-dd"). Null for null, "null" or a string that does not parse.
	 */
	public static Date stringToDate(String s) {
		// The literal string "null" is treated like a missing value.
		if (isEmpty(s) || "null".equals(s)) {
			return null;
		}
		String value = s.trim();
		try {
			// A new instance is made for each call because SimpleDateFormat keeps parse state and
			// cannot be shared between threads. Locale.US keeps parsing independent of the device
			// language.
			return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(value);
		} catch (ParseException e) {
			// try the other formats
		}
		for (String format : OTHER_SERVER_DATE_FORMATS) {
			try {
				return new SimpleDateFormat(format, Locale.US).parse(value);
			} catch (ParseException e) {
				// try the next one
			}
		}
		Log.w(TAG, "Can not parse date: " + s);
		return null;
	}

	/**
	 * The date as shown to the user, e.g. "31.12.2014"; "" for null.
	 */
	public static String dateToText(Date d) {
		if (d == null) {
			return "";
		}
		return new SimpleDateFormat(SHOW_DATE_FORMAT, Locale.getDefault()).format(d);
	}

	/**
	 * Pager counter text for the zero-based position, e.g. "3/10" for position 2 of 10.
	 */
	public static String constructCounterText(Context c, int position, int total) {
		return (position + 1) + "/" + total;
	}

	/**
	 * The country whose locale matches the device locale: the full locale ("ru_RU"), else the
	 * country ("RU"), else the language ("ru"), compared ignoring case. Null for a null list or
	 * no match.
	 */
	public static Country findCountryWithSystemLocale(ArrayList<Country> list) {
		if (list == null) {
			return null;
		}
		Locale locale = Locale.getDefault();
		String full = locale.toString();
		String country = locale.getCountry();
		String language = locale.getLanguage();

		Country byCountry = null;
		Country byLanguage = null;
		for (Country c : list) {
			// Entries that are null or have no locale are skipped.
			if (c == null || isEmpty(c.locale)) {
				continue;
			}
			// '-' is turned into '_' so that a locale written "ru-RU" compares equal to
			// Locale.toString()'s "ru_RU".
			String l = c.locale.trim().replace('-', '_');
			// An exact match returns at once. Country and language matches only remember their
			// first hit, so list order decides among them, and a country match beats a language
			// match.
			if (l.equalsIgnoreCase(full)) {
				return c;
			}
			if (byCountry == null && !isEmpty(country) && l.equalsIgnoreCase(country)) {
				byCountry = c;
			}
			if (byLanguage == null && !isEmpty(language) && l.equalsIgnoreCase(language)) {
				byLanguage = c;
			}
		}
		return byCountry != null ? byCountry : byLanguage;
	}

	// ------------------------------------------------------------------------------------------
	// Other apps
	// ------------------------------------------------------------------------------------------

	/**
	 * Opens url in a browser (or the app that handles it). A url without a scheme gets "http://".
	 * Empty urls and a missing handler are ignored.
	 */
	public static void openUrl(Context c, String url) {
		// A url made only of spaces is rejected as well.
		if (c == null || isEmpty(url) || isEmpty(url.trim())) {
			Log.w(TAG, "openUrl: nothing to open");
			return;
		}
		String value = url.trim();
		if (Uri.parse(value).getScheme() == null) {
			value = "http://" + value;
		}
		startActivity(c, new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
	}

	/**
	 * Opens the dialer with the number. "tel:" is added unless phone already has it.
	 */
	public static void callPhone(Context c, String phone) {
		if (c == null || isEmpty(phone)) {
			return;
		}
		String value = phone.trim();
		// The check ignores case, so "TEL:123" is not given a second prefix.
		if (!value.toLowerCase(Locale.US).startsWith("tel:")) {
			value = "tel:" + value;
		}
		startActivity(c, new Intent(Intent.ACTION_DIAL, Uri.parse(value)));
	}

	/**
	 * Lets the user write an e-mail to the address.
	 */
	public static void sendEmail(Context c, String email) {
		if (c == null || isEmpty(email)) {
			return;
		}
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.setData(Uri.parse("mailto:" + email.trim()));
		// ACTION_SENDTO with a mailto Uri limits the choice to apps that handle mail, and the
		// chooser lets the user pick one.
		startActivity(c, Intent.createChooser(sendIntent, "Send mail..."));
	}

	/**
	 * Opens this app's page in the store app, or on the web when no store app is installed.
	 */
	public static void openMarket(Context c) {
		if (c == null) {
			return;
		}
		String packageName = c.getPackageName();
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + packageName));
		// startActivity returns false only when no activity took the store Uri, and only then is
		// the web page tried.
		if (!startActivity(c, market)) {
			startActivity(c, new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_WEB_URL + packageName)));
		}
	}

	private static boolean startActivity(Context c, Intent intent) {
		// A context that is not an activity, such as the application, needs FLAG_ACTIVITY_NEW_TASK
		// to start an activity.
		if (!(c instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			c.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No activity for " + intent);
			return false;
		}
	}

	// ------------------------------------------------------------------------------------------
	// App update check
	// ------------------------------------------------------------------------------------------

	/**
	 * True when the store version is newer than the installed versionName and the user has not
	 * answered the update dialog for it yet (see saveLastCheckedVersion). False for null.
	 */
	public static boolean isNewVersion(Context c, String serverVersion) {
		if (c == null || isEmpty(serverVersion) || isEmpty(serverVersion.trim())) {
			return false;
		}
		String server = serverVersion.trim();
		String installed;
		try {
			// When the package lookup fails, no update is reported.
			PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			installed = info.versionName;
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			return false;
		}
		// For example, server "1.10" against installed "1.9" compares 10 with 9 and counts as
		// newer. An equal or older server version stops here.
		if (isEmpty(installed) || compareVersions(server, installed) <= 0) {
			return false;
		}
		SharedPreferences prefs = DmApplication.getPreferences(c);
		String lastChecked = prefs != null ? prefs.getString(PREFERENCES_LAST_CHECKED_VERSION, null) : null;
		// Once saveLastCheckedVersion has stored this exact string, the dialog is not offered
		// again. A later server version is a different string and is offered.
		return !server.equals(lastChecked);
	}

	/**
	 * Remembers that the user has answered the update dialog for this version.
	 */
	public static void saveLastCheckedVersion(Context c, String version) {
		SharedPreferences prefs = DmApplication.getPreferences(c);
		if (prefs == null || version == null) {
			return;
		}
		// The version is trimmed to match the trimmed string that isNewVersion compares. commit
		// writes synchronously, so the value is stored before this returns.
		prefs.edit().putString(PREFERENCES_LAST_CHECKED_VERSION, version.trim()).commit();
	}

	/**
	 * Compares dotted versions part by part, numerically where both parts are numbers ("1.10" is
	 * newer than "1.9"). A missing part counts as 0.
	 */
	private static int compareVersions(String a, String b) {
		// The split is on dots, dashes, underscores and spaces, so "1.2-3" gives the parts 1, 2
		// and 3.
		String[] pa = a.split("[.\\-_ ]");
		String[] pb = b.split("[.\\-_ ]");
		int len = Math.max(pa.length, pb.length);
		for (int i = 0; i < len; i++) {
			// The shorter version is padded with "0" parts, so "1.2" equals "1.2.0".
			String sa = i < pa.length ? pa[i] : "0";
			String sb = i < pb.length ? pb[i] : "0";
			int result;
			try {
				// Parts are compared as numbers when both parse, so 10 beats 9. Otherwise
				// String.compareTo compares them by character codes.
				result = Long.valueOf(Long.parseLong(sa)).compareTo(Long.parseLong(sb));
			} catch (NumberFormatException e) {
				result = sa.compareTo(sb);
			}
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	// ------------------------------------------------------------------------------------------
	// Misc
	// ------------------------------------------------------------------------------------------

	/**
	 * The device's own phone number without the country code, for prefilling the phone field
	 * next to its prefix: digits only, a leading 7 or 8 of an 11 digit number dropped. "" when
	 * the number is unknown or may not be read.
	 */
	public static String getPhoneNumber(Context c) {
		if (c == null) {
			return "";
		}
		String number = null;
		try {
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				number = tm.getLine1Number();
			}
		} catch (SecurityException e) {
			Log.w(TAG, "Can not read the phone number: " + e);
		} catch (Exception e) {
			Log.w(TAG, "Can not read the phone number: " + e);
		}
		if (isEmpty(number)) {
			return "";
		}
		// Everything but digits is removed. A "+7" or "8" number with brackets and dashes becomes
		// 11 digits, whose leading 7 or 8 is then dropped to leave the 10 local digits.
		String digits = number.replaceAll("[^0-9]", "");
		if (digits.length() == 11 && (digits.charAt(0) == '7' || digits.charAt(0) == '8')) {
			digits = digits.substring(1);
		}
		return digits;
	}

	/**
	 * Whether merchant lists open a pager that swipes across merchants rather than a single
	 * merchant page. Always supported.
	 */
	public static boolean isSupoortSliding() {
		return true;
	}

	/**
	 * Unchecked cast of a serialized result back to its model type, e.g. an ArrayList of Offer.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T serializableToModel(Serializable s) {
		// The cast is unchecked, so a wrong target type fails only where the caller uses the
		// result, with a ClassCastException.
		return (T) s;
	}

}
