/*
 * A base for items that carry a discount as three strings (type, value and currency) and convert
 * them for display. Type becomes an int code, value a truncated int or a formatted string, and
 * currency a drawable id. The int codes equal those in IDiscount, which this class does not
 * implement.
 */
package com.dm.dmbook5.model;

import com.dm.dmbook5.R;

import java.text.DecimalFormat;

public abstract class Discount {

	public String discountType;
	public String discountVal;
	public String discountCur;

    // To identify the struct that we are using to store certificate
    // discount amount in
    public static final int DISCOUNT_TYPE_NONE = 0;       // Unknown
    public static final int DISCOUNT_TYPE_DISCOUNT = 1;   // Percent
    public static final int DISCOUNT_TYPE_PRICE = 2;      // Currency
    public static final int DISCOUNT_TYPE_BONUS = 3;
    public static final int DISCOUNT_TYPE_GIFT = 4;
    public static final int DISCOUNT_TYPE_NEXT = 5;

    public static final int DEFAULT_DISCOUNT_VALUE = 0;

    private static final String DISCOUNT = "discount";
    private static final String BONUS = "bonus";
    private static final String GIFT = "gift";
    private static final String PRICE = "price";
    private static final String NEXT = "next_step";

    private static final String CURRENCY_KZT = "KZT";
    private static final String CURRENCY_USD = "USD";
    private static final String CURRENCY_EUR = "EUR";
    private static final String CURRENCY_RUR = "RUB";


    /**
     * Null gives 0; otherwise the value is parsed as a double and truncated toward zero, so
     * "12.75" gives 12 and "-1.5" gives -1. Non-numeric text throws NumberFormatException.
     */
    public int getDiscountValue() {
        int discount = 0;
        if (discountVal != null) {
            discount = Double.valueOf(discountVal).intValue();
        }
        return discount;
    }

    /**
     * Exact, case-sensitive match; null or any unlisted string, such as "Discount", gives
     * DISCOUNT_TYPE_NONE.
     */
    public int getDiscountType() {
        int result = DISCOUNT_TYPE_NONE;
        if (DISCOUNT.equals(discountType)) {
            result = DISCOUNT_TYPE_DISCOUNT;
        } else if (BONUS.equals(discountType)) {
            result = DISCOUNT_TYPE_BONUS;
        } else if (GIFT.equals(discountType)) {
            result = DISCOUNT_TYPE_GIFT;
        } else if (PRICE.equals(discountType)) {
            result = DISCOUNT_TYPE_PRICE;
        } else if (NEXT.equals(discountType)) {
            result = DISCOUNT_TYPE_NEXT;
        }
        return result;
    }

    /**
     * Falls back to the ruble drawable for null, "RUB" and any unknown code.
     */
    public int getDiscountCurType() {
        int result = R.drawable.cur_rub;
        if (CURRENCY_KZT.equals(discountCur)) {
            result = R.drawable.cur_kzt;
        } else if (CURRENCY_USD.equals((discountCur))) {
            result = R.drawable.cur_usd;
        } else if (CURRENCY_EUR.equals((discountCur))) {
            result = R.drawable.cur_eur;
        }
        return result;
    }

    public String getFormattedDiscountValue() {
        String result = "";

        // Keeps up to two decimals, drops trailing zeros and rounds half-even: "99.50" gives
        // "99.5" and "99.999" gives "100". The decimal separator follows the default locale.
        DecimalFormat df = new DecimalFormat("#.##");

        int discountType = this.getDiscountType();

        // для PRICE сохраняется точность
        if (DISCOUNT_TYPE_PRICE == discountType) {
            // Unlike getDiscountValue, a null discountVal throws here instead of giving 0.
            result = df.format(Double.parseDouble(discountVal));
        } else {
            // Types other than price show the truncated integer from getDiscountValue.
            result = "" + this.getDiscountValue();
        }

        return result;
    }


}
