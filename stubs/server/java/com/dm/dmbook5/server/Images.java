// Stand-in for the app's API server (test code): draws the small PNG images the stand-in hands out
// (merchant logos, offer banners, shop logos, category icons, avatars and captcha pictures).
package com.dm.dmbook5.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Images {

	private Images() {
	}

	/** Parses "WxH" (e.g. "480x140"); falls back to 64x64 and caps each side at 640. */
	static int[] size(String spec) {
		int w = 64;
		int h = 64;
		if (spec != null) {
			String[] p = spec.split("x");
			if (p.length == 2) {
				try {
					w = Integer.parseInt(p[0].trim());
					h = Integer.parseInt(p[1].trim());
				} catch (NumberFormatException e) {
					w = 64;
					h = 64;
				}
			}
		}
		w = Math.max(1, Math.min(640, w));
		h = Math.max(1, Math.min(640, h));
		return new int[] { w, h };
	}

	/** A plain picture whose colour depends on the key, with the label drawn on it when fonts are available. */
	static byte[] png(int w, int h, String key, String label) {
		System.setProperty("java.awt.headless", "true");
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int hash = key == null ? 0 : key.hashCode();
		Color bg = new Color(64 + (hash & 0x7f), 64 + ((hash >> 8) & 0x7f), 64 + ((hash >> 16) & 0x7f));
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, bg.getRGB());
			}
		}
		if (label != null && label.length() > 0) {
			try {
				Graphics2D g = img.createGraphics();
				g.setColor(Color.WHITE);
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, Math.min(h * 2 / 3, 28))));
				g.drawString(label, 4, Math.max(10, h * 3 / 4));
				g.dispose();
			} catch (Throwable t) {
				// no fonts in this environment: the plain picture is enough
			}
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Content type of uploaded bytes, from their magic number. */
	static String contentType(byte[] data) {
		if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
			return "image/png";
		}
		if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
			return "image/jpeg";
		}
		if (data.length > 2 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
			return "image/gif";
		}
		return "application/octet-stream";
	}
}
