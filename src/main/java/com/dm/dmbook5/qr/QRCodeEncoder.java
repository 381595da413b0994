/*
 * Turns a text and a format name into an Android bitmap with ZXing. The constructor resolves the
 * name to a format ZXing can write and fixes the target size. encodeAsBitmap then chooses the
 * pixel box for a linear or a two-dimensional code and picks the character set and margin.
 * MultiFormatWriter builds a module matrix, which is copied pixel by pixel into an ARGB bitmap.
 * All fields are final and set once, so the same instance encodes to the same result every time.
 */
package com.dm.dmbook5.qr;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a text as a black on white barcode bitmap. The format is a ZXing format name, as
 * FormatSwitcher cycles them ("QR_CODE", "PDF_417", "CODE_128") or as the scanner reports it for a
 * custom card (e.g. "EAN_13").
 */
public class QRCodeEncoder {

	/**
	 * Both colours are fully opaque, so the code keeps its contrast whatever lies behind the view.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	private final String contents;
	private final BarcodeFormat format;
	/**
	 * Always positive after construction, because of the fallback in the constructor.
	 */
	private final int dimension;
	private final boolean wide;

	/**
	 * Delegates with wide off, so one-dimensional codes come out dimension pixels long.
	 */
	public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
		this(data, bundle, type, format, dimension, false);
	}

	/**
	 * Only the text type is supported, so bundle and type are not read: data is encoded as is.
	 * dimension is the size in pixels. With wide set, a one-dimensional code is drawn as a long
	 * strip, twice dimension long and half of it high, for callers that rotate it into a view of
	 * their own; otherwise it is dimension long and half of it high. Two-dimensional codes are
	 * dimension by dimension.
	 */
	public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension,
			boolean wide) {
		this.contents = data;
		this.format = toBarcodeFormat(format);
		// A non-positive size falls back to 250 pixels; for example, both 0 and -1 give a 250 by
		// 250 QR code.
		this.dimension = dimension > 0 ? dimension : 250;
		this.wide = wide;
	}

	/**
	 * Content the format cannot carry (for example letters in an EAN_13) is reported as a
	 * WriterException too, so callers only have to catch that.
	 */
	public Bitmap encodeAsBitmap() throws WriterException {
		// Checked first so that empty input fails with the same exception type callers already
		// catch.
		if (contents == null || contents.length() == 0) {
			throw new WriterException("Nothing to encode");
		}

		int width;
		int height;
		if (isOneDimensional(format)) {
			// Worked example: dimension 300 gives a 600 by 150 box with wide set and a 300 by 150
			// box without it.
			width = wide ? dimension * 2 : dimension;
			// max keeps the height at 1 or more even for dimension 1, where integer division gives
			// 0.
			height = Math.max(1, dimension / 2);
		} else {
			width = dimension;
			height = dimension;
		}

		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// The hint is set only for text outside ISO-8859-1, such as Cyrillic, which is then
		// encoded as UTF-8.
		String encoding = guessAppropriateEncoding(contents);
		if (encoding != null) {
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}
		// The quiet zone is 1 module for QR codes and 2 for every other format.
		hints.put(EncodeHintType.MARGIN, format == BarcodeFormat.QR_CODE ? 1 : 2);

		BitMatrix result;
		try {
			// The writer can return a matrix larger than the requested box when the code needs
			// more modules than fit. For that reason the bitmap below is sized from the matrix,
			// not from width and height.
			result = new MultiFormatWriter().encode(contents, format, width, height, hints);
		} catch (IllegalArgumentException e) {
			// Wrapping keeps this method's contract of throwing only WriterException.
			throw new WriterException(e);
		}

		int matrixWidth = result.getWidth();
		int matrixHeight = result.getHeight();
		// Row-major buffer: pixel (x, y) sits at y * matrixWidth + x, which is the layout
		// setPixels reads with a stride of matrixWidth.
		int[] pixels = new int[matrixWidth * matrixHeight];
		for (int y = 0; y < matrixHeight; y++) {
			int offset = y * matrixWidth;
			for (int x = 0; x < matrixWidth; x++) {
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}

		// ARGB_8888 matches the 32-bit colour values written into the buffer.
		Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
		return bitmap;
	}

	/**
	 * Maps a format name to a format the writer can draw. An unknown or missing name gives
	 * QR_CODE. Scanner formats that ZXing can read but not write fall back to one it can: the
	 * linear RSS and UPC/EAN extension codes to CODE_128, MaxiCode to QR_CODE.
	 */
	private static BarcodeFormat toBarcodeFormat(String name) {
		// Returns before trim, which would fail on null.
		if (name == null) {
			return BarcodeFormat.QR_CODE;
		}
		BarcodeFormat f;
		try {
			// Trimmed and upper-cased with a fixed locale, so " qr_code " matches QR_CODE no
			// matter what the device language is.
			f = BarcodeFormat.valueOf(name.trim().toUpperCase(java.util.Locale.US));
		} catch (IllegalArgumentException e) {
			// An unknown name is drawn as a QR code instead of failing.
			return BarcodeFormat.QR_CODE;
		}
		switch (f) {
		case RSS_14:
		case RSS_EXPANDED:
		case UPC_EAN_EXTENSION:
			return BarcodeFormat.CODE_128;
		case MAXICODE:
			return BarcodeFormat.QR_CODE;
		default:
			return f;
		}
	}

	/**
	 * Every format not listed here is treated as linear. A two-dimensional format left off this
	 * list would get a strip-shaped box.
	 */
	private static boolean isOneDimensional(BarcodeFormat f) {
		switch (f) {
		case QR_CODE:
		case PDF_417:
		case DATA_MATRIX:
		case AZTEC:
		case MAXICODE:
			return false;
		default:
			return true;
		}
	}

	/**
	 * UTF-8 when the text does not fit ISO-8859-1, the writers' default; otherwise null.
	 */
	private static String guessAppropriateEncoding(CharSequence contents) {
		// A fresh encoder is made on each call because CharsetEncoder keeps state and is not meant
		// to be shared between threads.
		CharsetEncoder latin1 = Charset.forName("ISO-8859-1").newEncoder();
		return latin1.canEncode(contents) ? null : "UTF-8";
	}

}
