package com.dm.dmbook5.fragment.interfaces;

public interface IDiscount {

    // To identify the struct that we are using to store certificate
    // discount amount in
    final int DISCOUNT_TYPE_NONE = 0;       // Unknown
    /**
     * Values mirror Discount.DISCOUNT_TYPE_*; keep both sets equal so results of
     * Discount.getDiscountType compare correctly here.
     */
    final int DISCOUNT_TYPE_DISCOUNT = 1;   // Percent
    final int DISCOUNT_TYPE_PRICE = 2;      // Currency
    final int DISCOUNT_TYPE_BONUS = 3;
    final int DISCOUNT_TYPE_GIFT = 4;
    final int DISCOUNT_TYPE_NEXT = 5;

    final int DISCOUNT_CURRENCY_RUR = 0;

    final int DEFAULT_DISCOUNT_VALUE = 0;

    int getDiscountValue();
    int getDiscountType();

}
