/*
 * Static helpers for Android screens. They build spinner adapters, animate a view's height open or
 * shut, size an image to the screen width, show one-button alerts, hide the soft keyboard, add a
 * footer to a list and resolve plural strings. The largest part lays out a discount badge: it
 * picks which badge views show, with what text, size, color and margins. The choice rests on a
 * Discount's type and value, whether the badge is on a brands page, and how many offers there are.
 * Four overloads take the badge views from a DiscountFragment or a DiscountHolder and pass them to
 * one method that does all the work. That method uses getPluralString for its captions, and no
 * state is kept between calls apart from constants.
 */
package com.dm.dmbook5.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.activity.MainActivity;
import com.dm.dmbook5.fragment.DiscountFragment;
import com.dm.dmbook5.model.Discount;
import com.dm.dmbook5.model.DiscountHolder;
import com.dm.dmbook5.utils.plurals.PluralResources;

/**
 * Declared abstract and holding only static members, so it is used through the class and is never
 * instantiated directly.
 */
public abstract class UiUtils {
    /**
     * Class.toString() prefixes the name with "class ", so log lines are tagged "class
     * com.dm.dmbook5.utils.UiUtils".
     */
    private static final String TAG = UiUtils.class.toString();
    /**
     * The three discount text sizes go to TextView.setTextSize(float), which reads them as scaled
     * pixels (sp). The length of the formatted discount value picks which one is used.
     */
    private static final int NORMAL_DISCOUNT_TEXT_SIZE = 20;
    private static final int LOW_DISCOUNT_TEXT_SIZE = 16;
    private static final int SLIM_DISCOUNT_TEXT_SIZE = 12;

    /**
     * The closed spinner shows items with the project's spinner_view layout, while the open list
     * uses the platform's simple_spinner_dropdown_item layout. Items appear in array order.
     */
    public static ArrayAdapter<String> createAdapter(Context ctx, String[] content) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, R.layout.spinner_view, content);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Animates a view from minHeight up to its measured natural height over 300 ms, then leaves it
     * at WRAP_CONTENT so later content changes still fit. If the measured height is below
     * minHeight, no animation runs and the view is simply made visible at minHeight.
     */
    public static void expand(final View v, final int minHeight) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The target is read before the height is forced to minHeight, so it reflects the view's
        // own content size.
        final int targtetHeight = v.getMeasuredHeight();
        // The start height is set before the view is made visible, so the first drawn frame is
        // already at minHeight rather than at full size.
        v.getLayoutParams().height = minHeight;

        v.setVisibility(View.VISIBLE);

        if (targtetHeight >= minHeight) {
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // On the last frame the fixed pixel height is replaced by WRAP_CONTENT, so the
                    // view is no longer pinned to the height measured at the start.
                    if (interpolatedTime == 1) {
                        v.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    } else {
                        // Linear growth. With minHeight 100, a target of 400 and interpolatedTime
                        // 0.5, the height is 100 + (int)(300 * 0.5) = 250 px.
                        v.getLayoutParams().height = minHeight + (int) ((targtetHeight - minHeight) * interpolatedTime);
                    }
                    // The layout params are changed in place rather than through setLayoutParams,
                    // so each frame needs requestLayout for the new height to take effect.
                    v.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            a.setDuration(300);
            v.startAnimation(a);
        }
    }

    /**
     * Shrinks a view from its last measured height to minHeight. When minHeight is 0 the view is
     * set to GONE on the final frame. The final frame does not write the height, so the height
     * stays at the value set on the previous frame.
     */
    public static void collapse(final View v, final int minHeight) {
        // Uses the result of the view's last measure pass, so the view should have been laid out
        // before this is called. A view that was never measured reports 0.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    if (minHeight == 0) {
                        v.setVisibility(View.GONE);
                    }
                } else {
                    // With an initial height of 400, minHeight 100 and interpolatedTime 0.25, the
                    // height is 400 - (int)(300 * 0.25) = 325 px.
                    v.getLayoutParams().height = initialHeight - (int) ((initialHeight - minHeight) * interpolatedTime);
                }
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // The duration in milliseconds equals the starting height in dp, so taller views take
        // longer. For example, 600 px at density 2.0 gives 300 ms.
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Sets the image's width to MATCH_PARENT and its height to the screen width in pixels. The
     * result is square only when the parent spans the full screen width.
     */
    public static void setSquareImage(Activity a, ImageView imageView) {
        DisplayMetrics dm = new DisplayMetrics();
        // Fills the metrics from the activity's default display. This needs the activity's window
        // manager, so the activity must be attached.
        a.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = w;
        imageView.setLayoutParams(params);
    }

    /**
     * Shows an alert whose message comes from a string resource and that has a single "OK" button
     * which only dismisses it. A titleId of 0 or less means no title is set.
     */
    public static void showAlert(Context ctx, int titleId, int messageId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        if (titleId > 0) {
            alertDialogBuilder.setTitle(titleId);
        }
        alertDialogBuilder.setMessage(messageId);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Same as the resource-message version, but the message is passed as ready text.
     */
    public static void showAlert(Context ctx, int titleId, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        if (titleId > 0) {
            alertDialogBuilder.setTitle(titleId);
        }
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();

    }

    /**
     * Hides the soft keyboard for the window of the currently focused view. When no view has
     * focus, getCurrentFocus() returns null and the resulting exception is caught. Any exception
     * here is logged as a warning and never reaches the caller.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            Log.w(TAG, "Nothong to hide");
        }
    }


    /**
     * Fragment form for badges outside a brands page: it reads the fragment's badge views and
     * passes pageBrands false and offersCount 0.
     */
    public static void setDiscountDisplaying(Discount discountModel, DiscountFragment fragment) {
        setDiscountDisplaying(fragment.getActivity(), discountModel, fragment.discount, fragment.discountPercent,
                fragment.discountBonus, fragment.discountCur, fragment.discountSum, fragment.discountStroke,
                false, 0);
    }

    /**
     * Fragment form for the brands-page layout. offersCount controls whether offer counts are
     * shown. pageBrands is unboxed in every known discount-type branch, so it must not be null
     * when the value is 0 or more and the type is known.
     */
    public static void setDiscountDisplaying(Discount discountModel, DiscountFragment fragment, Boolean pageBrands, int offersCount) {
        setDiscountDisplaying(fragment.getActivity(), discountModel, fragment.discount, fragment.discountPercent,
                fragment.discountBonus, fragment.discountCur, fragment.discountSum, fragment.discountStroke,
                pageBrands, offersCount);
    }

    /**
     * Holder form for list rows outside a brands page. The caller supplies the context, since a
     * holder has no activity.
     */
    public static void setDiscountDisplaying(Context context, Discount discountModel, DiscountHolder holder) {
        setDiscountDisplaying(context, discountModel, holder.discount, holder.discountPercent,
                holder.discountBonus, holder.discountCur, holder.discountSum, holder.discountStroke,
                false, 0);
    }

    /**
     * Holder form with brands-page mode and an offer count. These follow the same rules as the
     * fragment form.
     */
    public static void setDiscountDisplaying(Context context, Discount discountModel, DiscountHolder holder, Boolean pageBrands, int offersCount) {
        setDiscountDisplaying(context, discountModel, holder.discount, holder.discountPercent,
                holder.discountBonus, holder.discountCur, holder.discountSum, holder.discountStroke,
                pageBrands, offersCount);
    }

    /**
     * Builds the badge in three steps. A negative discount value hides the value, percent,
     * currency and bonus views. Otherwise the value's text size, font, text and margins are set,
     * and then the switch on discount type decides each view's visibility, text and color. Outside
     * brands mode, and in the negative and unknown-type paths, discountStroke and discountSum are
     * left unchanged, so a recycled view keeps what an earlier call gave it.
     */
    public static void setDiscountDisplaying(Context context, Discount discountModel, TextView discount, TextView discountPercent,
                                             TextView discountBonus, ImageView discountCur, TextView discountSum,
                                             TypeFaceTextView discountStroke, Boolean pageBrands, int offersCount) {
        // Zero counts as a real value here. Only negative values take the hide-everything path at
        // the end.
        if (discountModel.getDiscountValue() >= 0) {
            // Density turns dp into pixels. For example, the 4 dp percent margin becomes (int)(4 *
            // 2.0) = 8 px at density 2.0.
            float den = context.getResources().getDisplayMetrics().density;
            int topCurMargin;
            int topPerMargin = (int) (4 * den);
            // A formatted value of up to 4 characters gets size 20 and a 7 dp top margin on the
            // currency icon. Exactly 5 characters gets size 16 and 1 dp. Six or more get size 12
            // and 1 dp.
            if (discountModel.getFormattedDiscountValue().length() <= 4) {

                discount.setTextSize(NORMAL_DISCOUNT_TEXT_SIZE);
                topCurMargin = (int) (7 * den);
            } else if (discountModel.getFormattedDiscountValue().length() <= 5) {
                discount.setTextSize(LOW_DISCOUNT_TEXT_SIZE);
                topCurMargin = (int) (1 * den);
            } else {
                discount.setTextSize(SLIM_DISCOUNT_TEXT_SIZE);
                topCurMargin = (int) (1 * den);
            }

            // Applies the shared font from MainActivity to the value, sum and bonus texts.
            if (discount != null) {
                discount.setTypeface(MainActivity.getFontSegoeUI());
            }
            if (discountSum != null) {
                discountSum.setTypeface(MainActivity.getFontSegoeUI());
            }
            if (discountBonus != null) {
                discountBonus.setTypeface(MainActivity.getFontSegoeUI());
            }
            ((LinearLayout.LayoutParams) discountCur.getLayoutParams()).setMargins(0, topCurMargin, 0, 0);
            ((LinearLayout.LayoutParams) discountPercent.getLayoutParams()).setMargins(0, topPerMargin, 0, 0);
            // Sets the formatted value as the default text. Branches that show an offer count
            // overwrite it with the count.
            discount.setText(discountModel.getFormattedDiscountValue());
            discount.setVisibility(View.VISIBLE);

            // Each type has a brands-page layout and a plain layout. On a brands page, offersCount
            // and whether the value is above 0 choose between sub-cases, tested in the order they
            // appear.
            switch (discountModel.getDiscountType()) {
                // NONE type. A brands page with offers shows the count and a pluralised caption in
                // the offers color. A brands page without offers shows only the stroke view with
                // "i". Outside brands mode, the value, percent, currency and bonus views are all
                // hidden.
                case Discount.DISCOUNT_TYPE_NONE:
                    if (pageBrands) {
                        if (offersCount > 0) {
                            discountStroke.setVisibility(View.GONE);
                            discountSum.setVisibility(View.GONE);
                            discountCur.setVisibility(View.GONE);
                            discountPercent.setVisibility(View.GONE);
                            discountBonus.setVisibility(View.VISIBLE);
                            discount.setVisibility(View.VISIBLE);
                            discount.setTextColor(context.getResources().getColor(R.color.offers_list_color));
                            discount.setText(String.valueOf(offersCount));
                            // The plural form is chosen by offersCount, so for example 1 and 5 can
                            // get different word forms.
                            discountBonus.setText(getPluralString(context, R.plurals.offer_sign, offersCount));
                            discountBonus.setTextColor(context.getResources().getColor(R.color.offers_list_color));
                        } else {
                            discountStroke.setVisibility(View.VISIBLE);
                            // Fixed width for the single "i": Math.round(15 * 1.5) = 23 px at
                            // density 1.5.
                            discountStroke.setWidth(Math.round(15 * den));
                            discountStroke.setText("i");
                            discountSum.setVisibility(View.GONE);
                            discountCur.setVisibility(View.GONE);
                            discount.setVisibility(View.GONE);
                            discountPercent.setVisibility(View.GONE);
                            discountBonus.setVisibility(View.GONE);
                        }
                    } else {
                        discountCur.setVisibility(View.GONE);
                        discount.setVisibility(View.GONE);
                        discountPercent.setVisibility(View.GONE);
                        discountBonus.setVisibility(View.GONE);
                    }

                    break;
                // DISCOUNT type. With both offers and a positive value, it shows the value with a
                // percent sign plus "N <offers>" in the sum view. With offers only, it shows the
                // count and caption. With a positive value only, or with neither, it shows the
                // value and percent sign in the discount color.
                case Discount.DISCOUNT_TYPE_DISCOUNT:

                    if (pageBrands) {
                        if (offersCount > 0 && discountModel.getDiscountValue() > 0) {
                            discountStroke.setVisibility(View.GONE);
                            discountCur.setVisibility(View.GONE);
                            discountBonus.setVisibility(View.GONE);
                            discount.setVisibility(View.VISIBLE);
                            discount.setTextColor(context.getResources().getColor(R.color.discount_value_color));
                            discountSum.setVisibility(View.VISIBLE);
                            // The sum text joins the count and its plural caption with a space.
                            // For example, offersCount 3 gives "3 " followed by the form chosen
                            // for 3.
                            discountSum.setText(offersCount + " " + getPluralString(context, R.plurals.offer_sign, offersCount));
                            discountPercent.setVisibility(View.VISIBLE);
                            discountPercent.setTextColor(context.getResources().getColor(R.color.discount_value_color));
                        } else if (offersCount > 0) {
                            discountStroke.setVisibility(View.GONE);
                            discountSum.setVisibility(View.GONE);
                            discountCur.setVisibility(View.GONE);
                            discountPercent.setVisibility(View.GONE);
                            discount.setVisibility(View.VISIBLE);
                            discount.setTextColor(context.getResources().getColor(R.color.offers_list_color));
                            discount.setText(String.valueOf(offersCount));
                            discountBonus.setVisibility(View.VISIBLE);
                            discountBonus.setText(getPluralString(context, R.plurals.offer_sign, offersCount));
                            discountBonus.setTextColor(context.getResources().getColor(R.color.offers_list_color));
                        } else if (discountModel.getDiscountValue() > 0) {
                            discountStroke.setVisibility(View.GONE);
                            discountSum.setVisibility(View.GONE);
                            discountCur.setVisibility(View.GONE);
                            discountBonus.setVisibility(View.GONE);
                            discount.setVisibility(View.VISIBLE);
                            discount.setTextColor(context.getResources().getColor(R.color.discount_value_color));
                            discountPercent.setVisibility(View.VISIBLE);
                            discountPercent.setTextColor(context.getResources().getColor(R.color.discount_value_color));
                        } else {
                            discountStroke.setVisibility(View.GONE);
                            discountSum.setVisibility(View.GONE);
                            discountCur.setVisibility(View.GONE);
                            discountBonus.setVisibility(View.GONE);
                            discount.setVisibility(View.VISIBLE);
                            discount.setTextColor(context.getResources().getColor(R.color.discount_value_color));
                            discountPercent.setVisibility(View.VISIBLE);
                            discountPercent.setTextColor(context.getResources().getColor(R.color.discount_value_color));
                        }
                    } else {
                        discountCur.setVisibility(View.GONE);
                        discount.setTextColor(context.getResources().getColor(R.color.discount_value_color));
                        discountPercent.setVisibility(View.VISIBLE);
                        discountBonus.setVisibility(View.GONE);
                    }

                    break;

                // PRICE type. Every case except offers-only shows a currency icon next to the
                // value in the price color. The icon comes from getDiscountCurType(), which is
                // used as a drawable resource id.
                case Discount.DISCOUNT_TYPE_PRICE:
                    if (pageBrands) {
                        // With both offers and a positive value, the offer count and caption go
                        // into the sum view below the price, and percent and bonus are hidden.
                        if (offersCount > 0 && discountModel.getDiscountValue() > 0) {
                            discountStroke.setVisibility(View.GONE);
                            discountPercent.setVisibility(View.GONE);
                            discountBonus.setVisibility(View.GONE);
                            discountCur.setImageDrawable(context.getResources().getDrawable(discountModel.getDiscountCurType()));
                            discountCur.setVisibility(View.VISIBLE);
                            discount.setVisibility(View.VISIBLE);
                            discount.setTextColor(context.getResources().getColor(R.color.price_value_color));
                            discountSum.setVisibility(View.VISIBLE);
                            discountSum.setText(offersCount + " " + getPluralString(context, R.plurals.offer_sign, offersCount));
                        } else if (offersCount > 0) {
                            discountStroke.setVisibility(View.GONE);
                            discountSum.setVisibility(View.GONE);
                            discountCur.setVisibility(View.GONE);
                            discountPercent.setVisibility(View.GONE);
                            discount.setVisibility(View.VISIBLE);
                            discount.setTextColor(context.getResources().getColor(R.color.offers_list_color));
                            discount.setText(String.valueOf(offersCount));
                            discountBonus.setVisibility(View.VISIBLE);
                            discountBonus.setText(getPluralString(context, R.plurals.offer_sign, offersCount));
                        } else if (discountModel.getDiscountValue() > 0) {
                            discountStroke.setVisibility(View.GONE);
                            discountSum.setVisibility(View.GONE);
                            discountCur.setImageDrawable(context.getResources().getDrawable(discountModel.getDiscountCurType()));
                            discountCur.setVisibility(View.VISIBLE);
                            discount.setVisibility(View.VISIBLE);
                            discountPercent.setVisibility(View.GONE);
                            discountBonus.setVisibility(View.GONE);
                            discount.setTextColor(context.getResources().getColor(R.color.price_value_color));
                        } else {
                            discountStroke.setVisibility(View.GONE);
                            discountSum.setVisibility(View.GONE);
                            discountCur.setImageDrawable(context.getResources().getDrawable(discountModel.getDiscountCurType()));
                            discountCur.setVisibility(View.VISIBLE);
                            discount.setVisibility(View.VISIBLE);
                            discountPercent.setVisibility(View.GONE);
                            discountBonus.setVisibility(View.GONE);
                            discount.setTextColor(context.getResources().getColor(R.color.price_value_color));

                        }
                    } else {
                        discountCur.setImageDrawable(context.getResources().getDrawable(discountModel.getDiscountCurType()));
                        discountCur.setVisibility(View.VISIBLE);
                        discount.setVisibility(View.VISIBLE);
                        discountPercent.setVisibility(View.GONE);
                        discountBonus.setVisibility(View.GONE);
                        discount.setTextColor(context.getResources().getColor(R.color.price_value_color));
                    }

                    break;

                // BONUS type. The value is shown in black, with a caption chosen by the discount
                // value as the plural quantity. Offers add a count line in the sum view. With
                // offers but no positive value, the count takes the value's place.
                case Discount.DISCOUNT_TYPE_BONUS:
                    if (pageBrands) {
                        if (offersCount > 0 && discountModel.getDiscountValue() > 0) {
                            discountStroke.setVisibility(View.GONE);
                            discountCur.setVisibility(View.GONE);
                            discountPercent.setVisibility(View.GONE);
                            discountBonus.setVisibility(View.VISIBLE);
                            // The caption's plural form follows the discount value. For example, a
                            // value of 5 picks the form the resources define for 5.
                            discountBonus.setText(getPluralString(context, R.plurals.discount_subtitle, discountModel.getDiscountValue()));
                            discountBonus.setTextColor(Color.BLACK);

                            discount.setVisibility(View.VISIBLE);
                            discount.setTextColor(Color.BLACK);
                            discountSum.setVisibility(View.VISIBLE);
                            discountSum.setText(offersCount + " " + getPluralString(context, R.plurals.offer_sign, offersCount));
                        } else if (offersCount > 0) {
                            discountStroke.setVisibility(View.GONE);
                            discountSum.setVisibility(View.GONE);
                            discountCur.setVisibility(View.GONE);
                            discountPercent.setVisibility(View.GONE);
                            discountBonus.setVisibility(View.VISIBLE);
                            discountBonus.setText(getPluralString(context, R.plurals.offer_sign, offersCount));
                            discountBonus.setTextColor(context.getResources().getColor(R.color.offers_list_color));

                            discount.setVisibility(View.VISIBLE);
                            discount.setTextColor(context.getResources().getColor(R.color.offers_list_color));
                            discount.setText(String.valueOf(offersCount));
                        } else if (discountModel.getDiscountValue() > 0) {
                            discountStroke.setVisibility(View.GONE);
                            discountSum.setVisibility(View.GONE);
                            discountCur.setVisibility(View.GONE);
                            discountPercent.setVisibility(View.GONE);
                            discount.setVisibility(View.VISIBLE);
                            discount.setTextColor(Color.BLACK);

                            discountBonus.setVisibility(View.VISIBLE);
                            discountBonus.setText(getPluralString(context, R.plurals.discount_subtitle, discountModel.getDiscountValue()));
                            discountBonus.setTextColor(Color.BLACK);
                        } else {
                            discountSum.setVisibility(View.GONE);
                            discountCur.setVisibility(View.GONE);
                            discountPercent.setVisibility(View.GONE);
                            discountBonus.setVisibility(View.VISIBLE);
                            discount.setVisibility(View.GONE);
                            discountStroke.setVisibility(View.VISIBLE);
                            discountStroke.setText(String.valueOf(discountModel.getDiscountValue()));
                            // Width grows with the number of characters in the stroke text. "0"
                            // has length 1, so it is Math.round(15 * 2.0) = 30 px wide at density
                            // 2.0.
                            discountStroke.setWidth(discountStroke.length() * Math.round(15 * den));
                            discountBonus.setText(getPluralString(context, R.plurals.discount_subtitle, discountModel.getDiscountValue()));
                            discountBonus.setTextColor(context.getResources().getColor(R.color.gray_list_color));
                        }
                    } else {
                        discountCur.setVisibility(View.GONE);
                        discountPercent.setVisibility(View.GONE);
                        discountBonus.setVisibility(View.VISIBLE);
                        discount.setTextColor(Color.BLACK);
                        discountBonus.setText(getPluralString(context, R.plurals.discount_subtitle, discountModel.getDiscountValue()));
                        discountBonus.setTextColor(Color.BLACK);
                    }
                    break;
                // NEXT type. On a brands page, offers take priority and show the count and
                // caption. Failing that, a positive value appears in the stroke view with a gray
                // percent sign, and otherwise just an "i". Outside brands mode it shows the value
                // and percent sign in the discount color.
                case Discount.DISCOUNT_TYPE_NEXT:
                    if (pageBrands) {
                        if (offersCount > 0) {
                            discountStroke.setVisibility(View.GONE);
                            discountSum.setVisibility(View.GONE);
                            discountCur.setVisibility(View.GONE);
                            discountPercent.setVisibility(View.GONE);
                            discountBonus.setVisibility(View.VISIBLE);
                            discount.setVisibility(View.VISIBLE);
                            discount.setTextColor(context.getResources().getColor(R.color.offers_list_color));
                            discount.setText(String.valueOf(offersCount));
                            discountBonus.setText(getPluralString(context, R.plurals.offer_sign, offersCount));
                            discountBonus.setTextColor(context.getResources().getColor(R.color.offers_list_color));
                        } else if (discountModel.getDiscountValue() > 0) {
                            discountSum.setVisibility(View.GONE);
                            discountCur.setVisibility(View.GONE);
                            discount.setVisibility(View.GONE);

                            discountStroke.setVisibility(View.VISIBLE);
                            discountStroke.setText(String.valueOf(discountModel.getDiscountValue()));
                            // For example, a value of 25 gives the text "25" of length 2, so the
                            // width is 2 * Math.round(15 * 2.0) = 60 px at density 2.0.
                            discountStroke.setWidth(discountStroke.length() * Math.round(15 * den));
                            discountPercent.setVisibility(View.VISIBLE);
                            discountPercent.setTextColor(context.getResources().getColor(R.color.gray_list_color));

                            discountBonus.setVisibility(View.GONE);
                        } else {
                            discountStroke.setVisibility(View.VISIBLE);
                            discountStroke.setWidth(Math.round(15 * den));
                            discountStroke.setText("i");
                            discountSum.setVisibility(View.GONE);
                            discountCur.setVisibility(View.GONE);
                            discount.setVisibility(View.GONE);
                            discountPercent.setVisibility(View.GONE);
                            discountBonus.setVisibility(View.GONE);
                        }
                    } else {
                        discountCur.setVisibility(View.GONE);
                        discount.setVisibility(View.VISIBLE);
                        discount.setTextColor(context.getResources().getColor(R.color.discount_value_color));
                        discountPercent.setVisibility(View.VISIBLE);
                        discountBonus.setVisibility(View.GONE);
                    }
                    break;
                // Any type value not listed above hides the value, percent, currency and bonus
                // views. Stroke and sum are left unchanged.
                default:
                    discountCur.setVisibility(View.GONE);
                    discount.setVisibility(View.GONE);
                    discountPercent.setVisibility(View.GONE);
                    discountBonus.setVisibility(View.GONE);
                    break;
            }

        } else {
            // Negative values end here. As in the default case, only four views are hidden, and
            // stroke and sum are left unchanged.
            discountCur.setVisibility(View.GONE);
            discount.setVisibility(View.GONE);
            discountPercent.setVisibility(View.GONE);
            discountBonus.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new PluralResources wrapper around the context's resources on every call and asks
     * it for the plural string. If the wrapper's constructor throws SecurityException or
     * NoSuchMethodException, the stack trace is printed and the platform's getQuantityString is
     * used instead. Any other exception reaches the caller.
     */
    public static String getPluralString(Context ctx, int pluralId, int quantity) {
        PluralResources res = null;
        try {
            res = new PluralResources(ctx.getResources());
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        }
        return res != null ? res.getQuantityString(pluralId, quantity) : ctx.getResources().getQuantityString(pluralId, quantity);
    }

    /**
     * Adds the empty_footer layout only while the list has no footer at all, so repeated calls
     * never stack footers. If any footer is already present, nothing is added and the current
     * count is logged. A null list is logged as an error and ignored.
     */
    public static void addEmptyFooterToList(ListView lv, Context context) {

        if (lv == null) {
            Log.e(TAG, "addEmptyFooterToList: listview is NULL");
            return;
        } else if (lv.getFooterViewsCount()==0) {
            // The footer is inflated without a parent, and addFooterView places it in the list.
            lv.addFooterView(View.inflate(context, R.layout.empty_footer, null));
        } else
            Log.e(TAG, " FooterViewsCoun: " + lv.getFooterViewsCount());

    }
}
