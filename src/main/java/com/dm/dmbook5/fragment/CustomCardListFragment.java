/*
 * Lists the user's custom cards and starts adding a new one from a barcode scan. When the view is
 * created, and each time the fragment is shown again, it asks the network service for the card
 * list. The service's completion callback reads the cards from the local database and posts a
 * message, which uiHandler turns into the list, the empty label or an error alert. Tapping a row
 * or finishing a scan hands a card to the hosting activity through CustomCardListener, flagged as
 * existing or new. The listener is set only if the activity implements it, and otherwise taps and
 * scans do nothing.
 */
package com.dm.dmbook5.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbCustomCardHelper;
import com.dm.dmbook5.fragment.interfaces.CustomCardListener;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.model.CustomCard;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.ui.adapters.CustomCardListAdapter;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentIntegratorSupportV4;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

public class CustomCardListFragment extends ThreadSafeListFragment implements MenuUpdater, Entitled {
    public static final String TAG = CustomCardListFragment.class.toString();
    protected static final int CARD_LIST_IS_READY = 1;
    protected static final int CARD_LIST_FAILED = 2;
    /**
     * Replaced whole by fetchCardList and emptied when the fragment is shown again; row positions
     * index into it.
     */
    private ArrayList<CustomCard> customCardList;
    private CustomCardListener customCardListener;
    private ProgressBar indicator;
    private ListView lv;
    private TextView emptyLabel;

    /**
     * Built with a null Handler, so onReceiveResult runs on the delivering thread, fetchCardList's
     * database read happens there, and only the outcome is posted to uiHandler.
     */
    ResultReceiver onServiceResult = new ResultReceiver(null) {

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Log.d(TAG, "onServiceResult");
            switch (resultCode) {
            // The result bundle is not read; completion only triggers the local database read.
            case NetworkService.ACTION_REQUEST_CUSTOM_CARD_LIST:
                fetchCardList();
                break;
            default:
                break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_custom_cards, container, false);
        indicator = (ProgressBar) root.findViewById(R.id.custom_card_list_indicator);
        lv = (ListView) root.findViewById(android.R.id.list);
        emptyLabel = (TextView) root.findViewById(R.id.custom_card_list_empty);
        // Only the indicator shows at first; showCardList or the failure branch hides it.
        indicator.setVisibility(View.VISIBLE);
        lv.setVisibility(View.GONE);
        emptyLabel.setVisibility(View.GONE);

        NetworkServiceHelper.getInstance(getActivity()).requestCustomCardList(onServiceResult);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_custom_card, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The add item starts a barcode scan, whose result arrives in onActivityResult.
        case R.id.add_custom_card:
            openScanner();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof CustomCardListener) {
            customCardListener = (CustomCardListener) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The empty footer below the last row has no card.
        if (customCardListener != null && position < customCardList.size()) {
            customCardListener.showCustomCard(customCardList.get(position), false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // parseActivityResult gives null for request codes that are not the scanner's, and a
        // cancelled scan has null contents, so neither builds a card.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null && scanResult.getContents() != null && scanResult.getFormatName() != null
                && customCardListener != null) {
            // A scanned card holds only its value and format, and it is passed on as new.
            CustomCard customCard = new CustomCard();
            customCard.value = scanResult.getContents();
            customCard.format = scanResult.getFormatName();
            customCardListener.showCustomCard(customCard, true);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The four strings fill the dialog that offers to install a scanner app when none is present.
     */
    private void openScanner() {
        IntentIntegratorSupportV4 integrator = new IntentIntegratorSupportV4(this);
        integrator.setTitleByID(R.string.barcode_install_title);
        integrator.setMessageByID(R.string.barcode_install_message);
        integrator.setButtonYesByID(R.string.barcode_install_yes);
        integrator.setButtonNoByID(R.string.barcode_install_no);
        integrator.initiateScan();
    }

    /**
     * onHiddenChanged may have cleared the list already, so a failed read shows an error instead of
     * the ready message. Both hide the indicator.
     */
    private void fetchCardList() {
        try {
            DbCustomCardHelper db = new DbCustomCardHelper();
            customCardList = db.getCustomCardList();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            uiHandler.sendEmptyMessage(CARD_LIST_FAILED);
            return;
        }
        uiHandler.sendEmptyMessage(CARD_LIST_IS_READY);
    }

    @Override
    protected void initHandler() {
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages received while paused are kept and sent again on resume.
                if (!isPaused) {
                    switch (msg.what) {
                    case CARD_LIST_IS_READY:
                        showCardList();
                        break;
                    // Only hides the indicator; the list and the empty label stay hidden.
                    case CARD_LIST_FAILED:
                        indicator.setVisibility(View.GONE);
                        UiUtils.showAlert(getActivity(), R.string.common_error_title, R.string.error_unknown);
                        break;
                    default:
                        return false;
                    }
                    return true;
                }
                return keepUntilResume(msg);
            }
        });
    }

    /**
     * Shows the list when it has cards, and otherwise the empty label with the adapter removed; an
     * exception is logged and leaves the views as they are.
     */
    private void showCardList() {
        UiUtils.addEmptyFooterToList(lv, getActivity());
        try {
            indicator.setVisibility(View.GONE);
            if (!Utils.isEmpty(customCardList)) {
                lv.setVisibility(View.VISIBLE);
                emptyLabel.setVisibility(View.GONE);
                CustomCardListAdapter adapter = new CustomCardListAdapter(getActivity(), customCardList);
                setListAdapter(adapter);
            } else {
                emptyLabel.setVisibility(View.VISIBLE);
                lv.setVisibility(View.GONE);
                lv.setAdapter(null);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public int getMenuItemTitleResId() {
        return R.string.menu_card;
    }

    @Override
    public int getActionBarTitle() {
        return R.string.my_cards_title;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Each time the fragment becomes visible, the old list is dropped and requested again, so
        // changes made while it was hidden appear.
        if (!hidden) {
            setListAdapter(null);
            customCardList = new ArrayList<CustomCard>();
            indicator.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
            emptyLabel.setVisibility(View.GONE);
            NetworkServiceHelper.getInstance(getActivity()).requestCustomCardList(onServiceResult);
        }
        super.onHiddenChanged(hidden);
    }
}
