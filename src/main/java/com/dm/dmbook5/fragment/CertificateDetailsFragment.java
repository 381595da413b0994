/*
 * Shows one certificate: its texts, validity dates, banner, merchant logo and a QR code of its
 * code, plus rows that open where-to-use and map screens. Loading is a chain of requests through
 * NetworkServiceHelper: certificate details first, then merchants for the certificate's offer id,
 * and shops for that offer once the details are on screen. Each result makes the receiver read the
 * fresh data from a local database helper into a field, then post a message to uiHandler, whose
 * callback updates the views. The map and usage rows start disabled and are enabled as shop and
 * merchant data arrive. setCertificate must be called before the view is created, and the id is
 * saved in instance state so a re-created fragment reloads the same certificate.
 */
package com.dm.dmbook5.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbCertificateHelper;
import com.dm.dmbook5.db.DbMerchantHelper;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.fragment.interfaces.MapListener;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.fragment.interfaces.MerchantListener;
import com.dm.dmbook5.fragment.interfaces.ShopListener;
import com.dm.dmbook5.model.Certificate;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.model.Shop;
import com.dm.dmbook5.qr.FormatSwitcher;
import com.dm.dmbook5.qr.QRCodeEncoder;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;
import com.google.zxing.WriterException;

import java.util.ArrayList;
import java.util.Date;

public class CertificateDetailsFragment extends DiscountFragment implements View.OnClickListener, Entitled, MenuUpdater {

    public static final String TAG = CertificateDetailsFragment.class.toString();
    /**
     * Message codes the fetch methods post to uiHandler, telling its callback which data is ready.
     */
    private static final int CERTIFICATE_IS_READY = 1;
    private static final int MERCHANT_LIST_IS_READY = 2;
    private static final int SHOP_LIST_IS_READY = 3;
    private static final int CERTIFICATE_NOT_FOUND = 4;
    /**
     * Set by setCertificate, or restored from saved state in onCreateView.
     */
    private int certificateId;
    private Certificate certificate;
    private TextView shortDesecription;
    private TextView legals;
    private TextView validDates;
    private TextView merchantName;
    private View map;
    private View usage;
    private ImageView qr;
    private ImageView logo;
    private ImageView saleTag;
    private ImageView newTag;
    private ImageView merchantLogo;
    private ProgressBar logoIndicator;
    private ProgressBar loadingIndicator;
    private ScrollView scrollView;
    private View logoHolder;
    private MapListener mapListener;
    private MerchantListener merchantListener;
    private ShopListener shopListener;
    private TextView usageCounter;
    private FormatSwitcher formatSwitcher;
    private static final String CERTIFICATE_ID = "certificate_id";
    private final BitmapDownloader downloader = BitmapDownloader.getInstance();
    private ArrayList<Merchant> merchantList;
    private ArrayList<Shop> shopList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_certificate_details, container, false);
        map = root.findViewById(R.id.certificate_details_map);
        map.setOnClickListener(this);
        map.setEnabled(false);
        shortDesecription = (TextView) root.findViewById(R.id.certificate_details_short_description);
        legals = (TextView) root.findViewById(R.id.certificate_details_legals);
        validDates = (TextView) root.findViewById(R.id.certificate_details_from_to_dates);
        merchantName = (TextView) root.findViewById(R.id.certificate_details_merchant_name);
        merchantLogo = (ImageView) root.findViewById(R.id.certificate_details_merchant_logo);
        loadingIndicator = (ProgressBar) root.findViewById(R.id.certificate_details_indicator);
        loadingIndicator.setVisibility(ProgressBar.VISIBLE);
        logoIndicator = (ProgressBar) root.findViewById(R.id.certificate_details_logo_indicator);
        logoIndicator.setVisibility(ProgressBar.VISIBLE);
        scrollView = (ScrollView) root.findViewById(R.id.certificate_details_scrollview);
        scrollView.setVisibility(ScrollView.GONE);
        usage = root.findViewById(R.id.certificate_details_usage_row);
        usage.setEnabled(false);
        usage.setOnClickListener(this);
        usageCounter = (TextView) root.findViewById(R.id.certificate_details_usage_counter);
        logo = (ImageView) root.findViewById(R.id.certificate_details_logo);
        logo.setVisibility(ImageView.GONE);
        saleTag = (ImageView) root.findViewById(R.id.certificate_details_sale_tag);
        newTag = (ImageView) root.findViewById(R.id.certificate_details_new_tag);
        qr = (ImageView) root.findViewById(R.id.certificate_details_qr);
        qr.setOnClickListener(this);
        // The QR view is 65% of the screen width, e.g. (int)(1080 * 0.65) = 702 px on a 1080 px
        // wide device.
        qr.getLayoutParams().width = (int) (DmApplication.deviceWidth * 0.65);

        logoHolder = root.findViewById(R.id.certificate_logo_holder);
        // The banner box is half the screen width tall, e.g. 540 px on a 1080 px screen, giving
        // the same 2:1 shape as the 350x175 banner loaded in showDetails.
        int logoHeight = (int) (DmApplication.deviceMetrics.widthPixels / 2.0f);
        logoHolder.getLayoutParams().height = logoHeight;

        // A saved id overrides any id from setCertificate, so a re-created fragment shows the
        // certificate it showed before.
        if (savedInstanceState != null) {
            certificateId = savedInstanceState.getInt(CERTIFICATE_ID);
        }
        // The details are requested on every view creation; the rest of the loading chain starts
        // from this request's result.
        NetworkServiceHelper.getInstance(getActivity()).requestCertificateDetails(onServiceResult, certificateId);

        findDiscountViews(root);
        return root;
    }

    public void setCertificate(int certificateId) {
        this.certificateId = certificateId;
    }

    @Override
    public void onAttach(Activity activity) {
        // Each listener is optional and stays null if the activity does not implement it; every
        // use checks for null first.
        if (activity instanceof MerchantListener) {
            merchantListener = (MerchantListener) activity;
        }
        if (activity instanceof ShopListener) {
            shopListener = (ShopListener) activity;
        }
        if (activity instanceof MapListener) {
            mapListener = (MapListener) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CERTIFICATE_ID, certificateId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on the receiver's thread. If the read throws, certificate keeps its earlier value, so
     * on a first load it stays null and CERTIFICATE_NOT_FOUND is posted.
     */
    private void fetchCertificate() {
        try {
            DbCertificateHelper db = new DbCertificateHelper();
            certificate = db.getCertificateById(certificateId);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        uiHandler.sendEmptyMessage(certificate != null ? CERTIFICATE_IS_READY : CERTIFICATE_NOT_FOUND);
    }

    /**
     * SHOP_LIST_IS_READY is posted even when the read fails, so the map row is still enabled and
     * showMap reports the empty list.
     */
    private void fetchShopList() {
        try {
            DbMerchantHelper db = new DbMerchantHelper();
            shopList = db.getShopsByOffer(certificate.offerId);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        uiHandler.sendEmptyMessage(SHOP_LIST_IS_READY);
    }

    /**
     * MERCHANT_LIST_IS_READY is posted even when the read fails; the handler then enables the
     * usage row, and setTagsStateAndLogo skips a null or empty list.
     */
    private void fetchMerchantList() {
        try {
            DbMerchantHelper db = new DbMerchantHelper();
            merchantList = db.getMerchantsByOfferId(certificate.offerId);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        uiHandler.sendEmptyMessage(MERCHANT_LIST_IS_READY);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.certificate_details_qr: {
                // Each tap redraws the code in the next format from FormatSwitcher.
                generateQr();
            }
            break;
            case R.id.certificate_details_map: {
                showMap();
            }
            break;
            case R.id.certificate_details_usage_row: {
                requestWheteToUse();
            }
            break;
        }
    }

    private void requestWheteToUse() {
        // Disabled while dispatching to block repeat taps; showWhereToUse enables it again once it
        // finishes.
        usage.setEnabled(false);
        showWhereToUse();
    }

    private void requestMapPoints() {
        // The map stays disabled until SHOP_LIST_IS_READY reaches enableMap.
        map.setEnabled(false);
        NetworkServiceHelper.getInstance(getActivity()).requestShopListByOffer(onServiceResult, certificate.offerId);
    }

    private void showWhereToUse() {
        if (merchantList != null) {
            // Exactly one merchant goes straight to its shop list. Zero or several merchants go to
            // the merchant list, and a null list does nothing.
            if (merchantList.size() == 1) {
                if (shopListener != null) {
                    shopListener.showShopListByMerchant(merchantList.get(0));
                }
            } else {
                if (merchantListener != null) {
                    merchantListener.showMerchantListByOffer(merchantList, certificate.offerId);
                }
            }
        }
        usage.setEnabled(true);
    }

    @Override
    protected void initHandler() {
        uiHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                boolean handled = true;
                // While isPaused, a message is kept and sent again on resume, so the step it
                // triggers, such as showing details, runs then.
                if (!isPaused) {
                    switch (msg.what) {
                        // Details are shown before the shop request because that request reads
                        // certificate.offerId, which is only set once the certificate has been
                        // read.
                        case CERTIFICATE_IS_READY: {
                            showDetails();
                            requestMapPoints();
                        }
                        break;
                        case MERCHANT_LIST_IS_READY: {
                            usage.setEnabled(true);
                            setTagsStateAndLogo();
                        }
                        break;
                        case SHOP_LIST_IS_READY: {
                            enableMap();
                        }
                        break;
                        // A missing certificate shows an error alert and leaves the screen by
                        // popping the back stack.
                        case CERTIFICATE_NOT_FOUND: {
                            UiUtils.showAlert(getActivity(), R.string.common_error_title, R.string.error_coupon_not_found);
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                        break;
                        default: {
                            handled = false;
                        }
                    }
                } else {
                    handled = keepUntilResume(msg);
                }
                return handled;
            }
        });
    }

    /**
     * Only the first merchant's logo is shown. Low-density screens get the 128x37 banner and every
     * other density gets 480x140.
     */
    private void setTagsStateAndLogo() {
        if (merchantList != null && merchantList.size() > 0) {
            Merchant merchant = merchantList.get(0);
            final String url;
            switch (DmApplication.dpi) {
                case DisplayMetrics.DENSITY_LOW: {
                    url = merchant.bannerList.get("128x37");
                }
                break;
                default: {
                    url = merchant.bannerList.get("480x140");
                }
            }
            // The view is tagged with the URL it expects, so a download that finishes after a
            // later call has changed the tag is dropped rather than shown.
            merchantLogo.setTag(url);
            downloader.download(url, new BitmapDownloader.OnProcessedListener() {

                @Override
                public void onProcessed(String url, Bitmap bitmap) {
                    if (url.equals(merchantLogo.getTag())) {
                        merchantLogo.setImageBitmap(bitmap);
                        merchantLogo.setVisibility(ImageView.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * The counter shows the shop count only for a non-empty list, but the map is enabled either
     * way, so tapping it with no shops shows the points error alert from showMap.
     */
    private void enableMap() {
        if (!Utils.isEmpty(shopList)) {
            usageCounter.setText(String.valueOf(shopList.size()));
            map.setEnabled(true);
        } else {
            map.setEnabled(true);
        }
    }

    private void showMap() {
        if (!Utils.isEmpty(shopList)) {
            if (mapListener != null) {
                mapListener.showShopsOnMap(shopList);
            }
        } else {
            UiUtils.showAlert(getActivity(), R.string.common_error_title, R.string.points_error);
        }
    }

    /**
     * Runs only from CERTIFICATE_IS_READY, so certificate is non-null here. It swaps the spinner
     * for the content and sets the title to the discount after three spaces.
     */
    private void showDetails() {
        scrollView.setVisibility(ScrollView.VISIBLE);
        loadingIndicator.setVisibility(ProgressBar.GONE);
        shortDesecription.setText(certificate.shortDescription);
        legals.setText(certificate.legals);
        Date dateFrom = Utils.stringToDate(certificate.dateStart);
        Date dateTo = Utils.stringToDate(certificate.dateStop);
        // Both dates are parsed from the stored strings and reformatted, giving the period label
        // followed by from and to dates joined by a dash.
        validDates.setText(getString(R.string.offer_period) + " " + Utils.dateToText(dateFrom) + " - " + Utils.dateToText(dateTo));
        getSherlockActivity().getSupportActionBar().setTitle("   " + certificate.discount);

        final String url = certificate.bannerList.get("350x175");
        Utils.loadBitmapForced(url, logo, logoIndicator);
        merchantName.setText(certificate.merchantName);
        UiUtils.setDiscountDisplaying(certificate, this);
        generateQr();

    }

    /**
     * FormatSwitcher is created once, on the first call, so showDetails draws the first format and
     * each later QR tap moves on to the next. If encoding fails, the error is printed and the
     * previous image stays.
     */
    private void generateQr() {
        if (certificate != null) {
            if (formatSwitcher == null) {
                formatSwitcher = new FormatSwitcher();
            }
            String format = formatSwitcher.getNext();
            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(certificate.code, null, "TEXT_TYPE", format, 200);
            try {
                Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                qr.setImageBitmap(bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * With a null handler the callback runs on the sending thread, so the database reads happen
     * here and all view updates go through uiHandler messages.
     */
    ResultReceiver onServiceResult = new ResultReceiver(null) {

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Log.d(TAG, "onResult");
            switch (resultCode) {
                // certificate details received
                case NetworkService.ACTION_REQUEST_CERTIFICATE_DETAILS: {
                    fetchCertificate();
                    if (certificate != null && getActivity() != null) {
                        // The merchant request is chained from the details result because it needs
                        // certificate.offerId. A screen left meanwhile has no activity to ask with.
                        NetworkServiceHelper.getInstance(getActivity()).requestMerchantListByOffer(onServiceResult, certificate.offerId);
                    }
                }
                break;
                // merchant list received
                case NetworkService.ACTION_REQUEST_MERCHANT_LIST: {
                    fetchMerchantList();
                }
                break;
                // shop list received
                case NetworkService.ACTION_REQUEST_SHOP_LIST: {
                    fetchShopList();
                }
                break;
                default: {
                }
            }
        }
    };

    @Override
    public int getActionBarTitle() {
        return R.string.menu_my_certificates;
    }

    @Override
    public int getMenuItemTitleResId() {
        return R.string.menu_my_certificates;
    }
}
