/*
 * Chooses a plural category for a quantity from the language of the Resources configuration. It
 * then reads only that item of a plurals resource through AssetManager.getResourceBagText, which
 * the constructor finds by reflection. getQuantityString asks for the chosen item and then for
 * "other". It hands the call to Resources.getQuantityString when neither comes back or the
 * reflective call throws.
 */
package com.dm.dmbook5.utils.plurals;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Picks the plural form of a plurals resource for a quantity, like Resources.getQuantityString,
 * but by plural rules of its own: the CLDR rule for Russian and Ukrainian (one/few/many even where
 * the platform rules are wrong), one for 1 only for every other language. The chosen item is read
 * straight from the resource bag through the AssetManager.
 */
public class PluralResources {

	private static final String TAG = PluralResources.class.toString();

	// Bag entry ids of the items of a <plurals> resource (the platform's ^attr-private ids)
	private static final int ID_OTHER = 0x01000004;
	private static final int ID_ONE = 0x01000006;
	private static final int ID_FEW = 0x01000008;
	private static final int ID_MANY = 0x01000009;

	private final Resources resources;
	private final Method getResourceBagText;

	/**
	 * Throws NoSuchMethodException when the platform cannot read a single plural item; callers
	 * then use Resources.getQuantityString instead.
	 */
	public PluralResources(Resources resources) throws SecurityException, NoSuchMethodException {
		if (resources == null) {
			throw new NoSuchMethodException("No resources");
		}
		this.resources = resources;
		// A platform without this method fails here, at construction, rather than on each lookup.
		// setAccessible lets the call go through whatever the method's access is.
		getResourceBagText = AssetManager.class.getDeclaredMethod("getResourceBagText", int.class,
				int.class);
		getResourceBagText.setAccessible(true);
	}

	/**
	 * The plain item text for quantity, not formatted, as Resources.getQuantityString(id,
	 * quantity) returns it. A form the resource lacks falls back to "other". Throws
	 * Resources.NotFoundException when id is not a plurals resource.
	 */
	public String getQuantityString(int id, int quantity) throws Resources.NotFoundException {
		CharSequence text = null;
		try {
			AssetManager assets = resources.getAssets();
			// Any failure of invoke, including a bad id, is caught below and leaves text null.
			text = (CharSequence) getResourceBagText.invoke(assets, id, quantityId(quantity));
			if (text == null) {
				text = (CharSequence) getResourceBagText.invoke(assets, id, ID_OTHER);
			}
		} catch (Exception e) {
			Log.w(TAG, "Can not read plural item: " + e);
		}
		if (text == null) {
			// Not readable through the bag: let the platform pick (it also throws for a bad id).
			return resources.getQuantityString(id, quantity);
		}
		return text.toString();
	}

	private int quantityId(int quantity) {
		Locale locale = resources.getConfiguration().locale;
		String language = locale != null ? locale.getLanguage() : "";
		// The sign is ignored, so -21 picks the same form as 21.
		int n = Math.abs(quantity);
		int mod10 = n % 10;
		int mod100 = n % 100;

		if ("ru".equals(language) || "uk".equals(language)) {
			// Russian and Ukrainian rule: 1, 21 and 101 are one but 11 is not. 2-4 and 22-24 are
			// few, but 12-14 are many. 0, 5-20 and 25 are many.
			if (mod10 == 1 && mod100 != 11) {
				return ID_ONE;
			}
			if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) {
				return ID_FEW;
			}
			return ID_MANY;
		}
		// All other languages: one for 1 only
		return n == 1 ? ID_ONE : ID_OTHER;
	}

}
