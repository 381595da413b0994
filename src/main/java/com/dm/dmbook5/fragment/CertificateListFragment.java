/*
 * Shows the user's certificates as a list, loaded in two steps: a request through
 * NetworkServiceHelper, whose answer reaches onServiceResult, then a read from DbCertificateHelper
 * chosen by the filter type carried in that answer. fetchList passes the result to uiHandler,
 * which stores it in certificateList and calls showList to replace the progress indicator with the
 * list or the empty label. The menu's filter dialog picks current, used or expired certificates
 * and leaves offer mode. setOfferId makes updateList ask for one offer's certificates instead. A
 * tapped row's certificate id goes to the attached activity when it implements
 * CertificateListener.
 */
package com.dm.dmbook5.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbCertificateHelper;
import com.dm.dmbook5.fragment.interfaces.CertificateListener;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.model.Certificate;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.ui.adapters.CertificateListAdapter;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class CertificateListFragment extends CitySearchableFragment implements MenuUpdater {

    public static final String TAG = CertificateListFragment.class.toString();

    /**
     * The what value of the message fetchList sends to uiHandler once a list has been read.
     */
    private static final int CERTIFICATE_LIST_IS_READY = 1;
    /**
     * Only setOfferId switches to MODE_BY_OFFER, and choosing any filter in the dialog switches
     * back to MODE_DEFAULT.
     */
    private static final int MODE_DEFAULT = 0;
    private static final int MODE_BY_OFFER = 1;

    private ProgressBar indicator;
    private ListView lv;
    private TextView emptyLabel;
    /**
     * Labels of the filter dialog, read from the same array the dialog uses, so the index the
     * dialog reports matches the index here.
     */
    private String[] items;
    private CertificateListAdapter adapter;
    private ArrayList<Certificate> certificateList;
    private int titleResId = R.string.menu_my_certificates;
    private CertificateListener certificateListener;
    private int mode = MODE_DEFAULT;
    private int offerId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_certificates, container, false);
        indicator = (ProgressBar) root.findViewById(R.id.certificate_list_indicator);
        lv = (ListView) root.findViewById(android.R.id.list);
        emptyLabel = (TextView) root.findViewById(R.id.certificate_list_empty);

        // The screen starts in the loading state and stays there until showList runs.
        indicator.setVisibility(View.VISIBLE);
        lv.setVisibility(View.GONE);
        emptyLabel.setVisibility(View.GONE);

        items = getResources().getStringArray(R.array.certificate_filtres);
        // The title starts at the first filter's label, the same one that case 0 of the dialog
        // sets.
        getSherlockActivity().getSupportActionBar().setTitle("   " + items[0]);

        updateList();
        return root;
    }

    @Override
    public void updateList() {
        DmApplication.getDB();

        // setOfferId must be called before onCreateView for the first load to be by offer, because
        // onCreateView calls this method.
        if (mode == MODE_BY_OFFER) {
            NetworkServiceHelper.getInstance(getActivity()).requestCertificateListByOffer(onServiceResult, offerId);
        } else {
            NetworkServiceHelper.getInstance(getActivity()).requestCertificateListCurrent(onServiceResult);
        }
    }

    @Override
    public int getMenuItemTitleResId() {
        return R.string.menu_my_certificates;
    }

    public String getTagValue() {
        return TAG;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items left by other fragments before this fragment's own menu is
        // added.
        menu.clear();
        inflater.inflate(R.menu.menu_certificate_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings_btn:
                showFiltres();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only stores the id and the mode; nothing is requested until updateList runs.
     */
    public void setOfferId(int offerId) {
        this.offerId = offerId;
        mode = MODE_BY_OFFER;
    }

    private void showFiltres() {
        final AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setItems(R.array.certificate_filtres, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking any filter ends offer mode, so a later updateList asks for current
                // certificates again.
                mode = MODE_DEFAULT;

                switch (which) {
                    case 0:
                        NetworkServiceHelper.getInstance(getActivity()).requestCertificateListCurrent(onServiceResult);
                        getSherlockActivity().getSupportActionBar().setTitle("   " + items[0]);
                        titleResId = R.string.certificate_current;
                        break;
                    case 1:
                        NetworkServiceHelper.getInstance(getActivity()).requestCertificateListUsed(onServiceResult);
                        getSherlockActivity().getSupportActionBar().setTitle("   " + items[1]);
                        titleResId = R.string.certificate_used;
                        break;
                    case 2:
                        NetworkServiceHelper.getInstance(getActivity()).requestCertificateListExpired(onServiceResult);
                        getSherlockActivity().getSupportActionBar().setTitle("   " + items[2]);
                        titleResId = R.string.certificate_expired;
                        break;
                }

                // Back to the loading state until the answer to the new request arrives.
                lv.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
                emptyLabel.setVisibility(View.GONE);
            }
        });
        ab.show();
    }

    @Override
    public void onAttach(Activity activity) {
        // The listener is optional; without it, taps on rows do nothing.
        if (activity instanceof CertificateListener) {
            certificateListener = (CertificateListener) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (certificateListener != null && position < certificateList.size()) {
            // Positions map to certificateList because the adapter is built from that same list.
            // The empty footer below the last row has no certificate.
            certificateListener.showCertificateDetails(certificateList.get(position).id);
        }
    }

    /**
     * With a null handler, onReceiveResult runs on whichever thread sends the result, which is why
     * the list reaches the views through uiHandler rather than directly.
     */
    ResultReceiver onServiceResult = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Log.d(TAG, "onResult");
            switch (resultCode) {
            case NetworkService.ACTION_REQUEST_CERTIFICATE_LIST:
                fetchList(resultData.getInt("extra_filter_type"));
                break;
            default:
                break;
            }
        }
    };

    private void fetchList(int filterType) {
        // The list starts as the one already shown, so if a database read throws, the earlier list
        // is sent and shown again. For example, a failing getCertificateListUsed leaves the
        // current certificates on screen.
        ArrayList<Certificate> list = certificateList;
        try {
            DbCertificateHelper db = new DbCertificateHelper();
            switch (filterType) {
            case NetworkService.FILTER_OFFER:
                list = db.getCertificateListByOffer(offerId);
                break;
            case NetworkService.FILTER_CURRENT:
                list = db.getCertificateListCurrent();
                break;
            case NetworkService.FILTER_USED:
                list = db.getCertificateListUsed();
                break;
            case NetworkService.FILTER_EXPIRED:
                list = db.getCertificateListExpired();
                break;
            // Any filter type not listed reads the whole certificate list.
            default:
                list = db.getCertificateList();
                break;
            }
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
        // The list is handed to the UI thread, which replaces certificateList with it together
        // with the adapter.
        uiHandler.obtainMessage(CERTIFICATE_LIST_IS_READY, list).sendToTarget();
    }

    @Override
    protected void initHandler() {
        // The Handler is built without a looper argument, so it runs on the looper of the thread
        // that calls initHandler.
        uiHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                // While paused the message is kept and sent again on resume.
                if (isPaused) {
                    return keepUntilResume(msg);
                }

                switch (msg.what) {
                case CERTIFICATE_LIST_IS_READY:
                    certificateList = (ArrayList<Certificate>) msg.obj;
                    showList();
                    break;
                }
                // Returning false lets Handler's own handleMessage run after this callback.
                return false;
            }
        });
    }

    private void showList() {
        try {
            UiUtils.addEmptyFooterToList(getListView(), getActivity());
            indicator.setVisibility(View.GONE);
            // An empty result shows the label and removes the adapter, so rows from an earlier
            // filter don't remain.
            if (Utils.isEmpty(certificateList)) {
                emptyLabel.setVisibility(View.VISIBLE);
                lv.setVisibility(View.GONE);
                setListAdapter(null);
            } else {
                lv.setVisibility(View.VISIBLE);
                emptyLabel.setVisibility(View.GONE);
                // A new adapter is built over certificateList itself, which keeps row positions
                // equal to list indices for onListItemClick.
                adapter = new CertificateListAdapter(getActivity(), certificateList);
                setListAdapter(adapter);
            }
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }
}
