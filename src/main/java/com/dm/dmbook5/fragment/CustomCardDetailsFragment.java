/*
 * Shows one custom card and lets the user create, edit or delete it. The caller sets the card with
 * setCustomCard and picks the starting panel with setIsNew before the view is built. onCreateView
 * fills the read-only info panel and the edit panel from the card, draws the card value as a code
 * image, and asks the network service for the brand list. Service results arrive in
 * onServiceResult and become uiHandler messages, whose handler fills the brand spinner and unlocks
 * the form, or reports how a save or delete ended. Save and remove stay disabled until the brand
 * list is shown, and again while a save waits for its result.
 */
package com.dm.dmbook5.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbCustomCardHelper;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.model.CustomBrand;
import com.dm.dmbook5.model.CustomCard;
import com.dm.dmbook5.qr.QRCodeEncoder;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class CustomCardDetailsFragment extends ThreadSafeFragment implements View.OnClickListener, MenuUpdater {
    public static final String TAG = CustomCardDetailsFragment.class.toString();
    private static final String MODE = "mode";
    public static final int MODE_NEW = 1;
    public static final int MODE_EXISTING = 2;
    /**
     * Starting panel: MODE_NEW opens on the edit panel with no options menu, MODE_EXISTING opens
     * on the info panel with an edit menu item.
     */
    private int mode = MODE_NEW;
    /**
     * True while the edit panel was opened through setEditVisibility; removeCard resets it, and it
     * is not stored with instance state.
     */
    public boolean editMode = false;
    private View customCardInfo;
    private View customCardEdit;
    private TextView discount;
    private TextView cardDescription;
    private TextView code;
    private TextView type;
    private Button save;
    private Button remove;
    private EditText discountInput;
    private EditText additionalInput;
    private Spinner brandNameInput;
    private EditText ownNameInput;
    private static final String CUSTOM_CARD = "custom_card";
    /**
     * Message codes posted to uiHandler from the service callback.
     */
    private static final int BRAND_LIST_IS_READY = 1;
    private static final int CUSTOM_CARD_SAVED = 2;
    private static final int CUSTOM_CARD_DELETED = 3;
    private static final int CUSTOM_CARD_PROCESS_FAILED = 4;
    private CustomCard customCard;
    private MenuItem editItem;
    /**
     * Brands read from the local database; setupUi puts a placeholder with id 0 at index 0, so
     * spinner positions equal list indices.
     */
    private ArrayList<CustomBrand> customBrandList;
    private ImageView qr;

    /**
     * Built with a null Handler, so onReceiveResult runs on the thread that delivers the result;
     * it only posts messages or reads the database and leaves all view work to uiHandler.
     */
    ResultReceiver onServiceResult = new ResultReceiver(null) {

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Log.d(TAG, "onServiceResult");
            switch (resultCode) {
            // Save and add share one path: both report success as RESULT_OK in extra_result and
            // lead to the same success dialog.
            case NetworkService.ACTION_SAVE_CUSTOM_CARD:
            case NetworkService.ACTION_ADD_CUSTOM_CARD:
                int result = resultData.getInt("extra_result");
                if (result == NetworkService.RESULT_OK) {
                    uiHandler.sendEmptyMessage(CUSTOM_CARD_SAVED);
                } else {
                    uiHandler.sendEmptyMessage(CUSTOM_CARD_PROCESS_FAILED);
                }
                break;
            case NetworkService.ACTION_DELETE_CUSTOM_CARD:
                int status = resultData.getInt("extra_result");
                if (status == NetworkService.RESULT_OK) {
                    uiHandler.sendEmptyMessage(CUSTOM_CARD_DELETED);
                } else {
                    uiHandler.sendEmptyMessage(CUSTOM_CARD_PROCESS_FAILED);
                }

                break;
            // The brands used are read from the local database in fetchBrandList, not from
            // resultData.
            case NetworkService.ACTION_REQUEST_CUSTOM_BRAND_LIST:
                fetchBrandList();
                break;
            default:
                break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_custom_card_details, container, false);
        customCardInfo = root.findViewById(R.id.custom_card_details_info_ref);
        customCardEdit = root.findViewById(R.id.custom_card_details_edit_ref);
        discount = (TextView) root.findViewById(R.id.custom_card_discount);
        cardDescription = (TextView) root.findViewById(R.id.custom_card_desc);
        code = (TextView) root.findViewById(R.id.custom_card_edit_code);
        type = (TextView) root.findViewById(R.id.custom_card_edit_code_type);
        save = (Button) root.findViewById(R.id.custom_card_save);
        save.setOnClickListener(this);
        // Both buttons stay disabled until setupUi runs after the brand list arrives, so a save
        // cannot start before customBrandList is loaded.
        save.setEnabled(false);
        remove = (Button) root.findViewById(R.id.custom_card_remove);
        remove.setOnClickListener(this);
        remove.setEnabled(false);
        qr = (ImageView) root.findViewById(R.id.custom_card_qr);
        discountInput = (EditText) root.findViewById(R.id.custom_card_details_discount_input);
        additionalInput = (EditText) root.findViewById(R.id.custom_card_additional);
        additionalInput.setEnabled(false);
        brandNameInput = (Spinner) root.findViewById(R.id.custom_card_brand_name);
        brandNameInput.setEnabled(false);
        ownNameInput = (EditText) root.findViewById(R.id.custom_card_brand_own_name);
        // Typing an own name clears and unlocks the extra description field, and emptying it locks
        // the field again; setText calls fire this watcher too.
        ownNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    additionalInput.setText("");
                    additionalInput.setEnabled(true);
                } else {
                    additionalInput.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A recreated fragment starts with mode MODE_NEW and no card, so both come back from the
        // bundle.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt(MODE);
            customCard = (CustomCard) savedInstanceState.getSerializable(CUSTOM_CARD);
        }

        if (mode == MODE_NEW) {
            customCardInfo.setVisibility(View.GONE);
            customCardEdit.setVisibility(View.VISIBLE);
        } else {
            customCardInfo.setVisibility(View.VISIBLE);
            customCardEdit.setVisibility(View.GONE);
        }

        // customCard must be non-null here; for example, a discount of 10 gives the discount_is
        // text, a space, 10 and the percent sign.
        discount.setText(getResources().getString(R.string.discount_is) + " " + String.valueOf(customCard.discount)
                + getResources().getString(R.string.percent_sign));

        cardDescription.setText(customCard.description != null ? customCard.description : "");
        code.setText(customCard.value);
        type.setText(customCard.format);

        // A zero discount leaves the input empty instead of showing 0.
        if (customCard.discount > 0) {
            discountInput.setText(String.valueOf(customCard.discount));
        }

        // Setting the own name fires the watcher above, which clears the description field, so the
        // description is filled in only after it.
        ownNameInput.setText(customCard.brandOther);
        additionalInput.setText(customCard.description);

        // Encodes the card value in its scanned format at size 100; if encoding throws, the trace
        // is printed and the image stays empty.
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(customCard.value, null, "TEXT_TYPE",
                customCard.format, 100);
        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            qr.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!Utils.isEmpty(customCard.brandOther)) {
            getSherlockActivity().getSupportActionBar().setTitle("   " + customCard.brandOther);
        } else if (customCard.customBrand != null && !Utils.isEmpty(customCard.customBrand.name)) {
            getSherlockActivity().getSupportActionBar().setTitle("   " + customCard.customBrand.name);
        }

        // The progress indicator stays on until setupUi or onDetach hides it.
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);

        // Completion returns through onServiceResult as ACTION_REQUEST_CUSTOM_BRAND_LIST.
        NetworkServiceHelper.getInstance(getActivity()).requestCustomBrandList(onServiceResult);

        // Replaces the brand-based title set just above; an empty getDetailsPageTitle falls back
        // to the edit_card string.
        getSherlockActivity().getSupportActionBar().setTitle(
                "   "
                        + (customCard.getDetailsPageTitle().equals("") ? getString(R.string.edit_card) : customCard
                                .getDetailsPageTitle()));

        return root;
    }

    /**
     * Only an existing card gets the menu; editItem keeps its first item so setEditVisibility can
     * hide it while editing.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        if (mode == MODE_EXISTING) {
            inflater.inflate(R.menu.menu_custom_card_details, menu);
            editItem = menu.getItem(0);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The settings button opens the edit panel.
        case R.id.menu_settings_btn:
            setEditVisibility(true);
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Swaps the two panels, hides the edit menu item while editing and sets a matching title;
     * leaving edit mode takes the title from the card.
     */
    public void setEditVisibility(boolean visibility) {
        editMode = visibility;
        if (editItem != null) {
            editItem.setVisible(!visibility);
        }
        if (visibility) {
            customCardEdit.setVisibility(View.VISIBLE);
            customCardInfo.setVisibility(View.GONE);
            getSherlockActivity().getSupportActionBar().setTitle("   " + getString(R.string.edit_card));
        } else {
            customCardEdit.setVisibility(View.GONE);
            customCardInfo.setVisibility(View.VISIBLE);
            getSherlockActivity().getSupportActionBar().setTitle("   " + customCard.getDetailsPageTitle());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.custom_card_save:
            saveCard();
            break;
        case R.id.custom_card_remove:
            removeCard();
            break;

        default:
            break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // editMode is not stored, so after recreation the shown panel follows mode again.
        outState.putInt(MODE, mode);
        outState.putSerializable(CUSTOM_CARD, customCard);
        super.onSaveInstanceState(outState);
    }

    /**
     * Asks the service to delete by id; the buttons stay enabled, and the outcome returns as
     * ACTION_DELETE_CUSTOM_CARD.
     */
    private void removeCard() {
        if (customCard != null) {
            NetworkServiceHelper.getInstance(getActivity()).removeCustomCard(onServiceResult, customCard.id);
            editMode = false;
        }
    }

    /**
     * Copies the inputs into customCard and sends it to the service. The brand object is replaced
     * before parsing, so a failed parse leaves the card with an empty brand.
     */
    private void saveCard() {
        if (customCard != null) {
            customCard.customBrand = new CustomBrand();
            try {
                // Empty or non-numeric text throws NumberFormatException, which is caught below
                // and shown as the not_all_fields alert; "15" becomes 15.
                customCard.discount = Integer.parseInt(discountInput.getText().toString());
                customCard.brandOther = ownNameInput.getText().toString();
                customCard.description = additionalInput.getText().toString();
                // The spinner adapter was built from this same list, so the selected position
                // indexes it directly; position 0 is the placeholder with id 0.
                customCard.customBrand.name = customBrandList.get(brandNameInput.getSelectedItemPosition()).name;
                customCard.customBrand.id = customBrandList.get(brandNameInput.getSelectedItemPosition()).id;
                NetworkServiceHelper.getInstance(getActivity()).saveCustomCard(onServiceResult, customCard);
                // Both stay disabled until the save result re-enables them.
                save.setEnabled(false);
                remove.setEnabled(false);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                UiUtils.showAlert(getActivity(), R.string.common_error_title, R.string.not_all_fields);
            }
            // Runs after both success and failure.
            UiUtils.hideSoftKeyboard(getActivity());
        }
    }

    /**
     * Must be called before onCreateView on a new fragment, which reads the card without a null
     * check.
     */
    public void setCustomCard(CustomCard customCard) {
        this.customCard = customCard;
    }

    /**
     * Runs on the service result thread. The ready message is sent whether or not the read
     * succeeded; on failure customBrandList keeps its previous value.
     */
    private void fetchBrandList() {
        try {
            DbCustomCardHelper db = new DbCustomCardHelper();
            customBrandList = db.getCustomBrandList();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        uiHandler.sendEmptyMessage(BRAND_LIST_IS_READY);
    }

    @Override
    protected void initHandler() {
        // Messages that arrive while paused are kept and sent again on resume. An exception in a
        // step is logged, and the message is reported as unhandled.
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (!isPaused) {
                    try {
                        switch (msg.what) {
                        case BRAND_LIST_IS_READY:
                            setupUi();
                            break;
                        // The buttons are re-enabled after the dialog is shown, so an existing
                        // card can be saved again.
                        case CUSTOM_CARD_SAVED:
                            showSuccess();
                            save.setEnabled(true);
                            remove.setEnabled(true);
                            break;
                        // A successful delete leaves the screen by popping the back stack.
                        case CUSTOM_CARD_DELETED:
                            getActivity().getSupportFragmentManager().popBackStack();
                            break;
                        case CUSTOM_CARD_PROCESS_FAILED:
                            save.setEnabled(true);
                            remove.setEnabled(true);
                            showError();
                            break;
                        default:
                            return false;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                        return false;
                    }
                    return true;
                }
                return keepUntilResume(msg);
            }
        });
    }

    protected void showError() {
        UiUtils.showAlert(getActivity(), R.string.common_error_title, R.string.custom_card_failed);
    }

    /**
     * Only a new card closes the screen after OK; an existing card stays open on its current
     * panel.
     */
    protected void showSuccess() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.common_success_title)
                .setMessage(R.string.custom_card_saved).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mode == MODE_NEW) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                        dialog.dismiss();
                    }
                }).create().show();
    }

    private void setupUi() {
        save.setEnabled(true);
        remove.setEnabled(true);
        brandNameInput.setEnabled(true);
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        // The placeholder with id 0 stands for a typed brand name and sits at index 0, moving
        // every loaded brand down one position.
        CustomBrand emptyBrand = new CustomBrand();
        emptyBrand.id = 0;
        emptyBrand.description = "";
        emptyBrand.name = getResources().getString(R.string.custom_brand_own_name);
        customBrandList.add(0, emptyBrand);
        // Drops any listener from an earlier call before setAdapter and setSelection change the
        // selection.
        brandNameInput.setOnItemSelectedListener(null);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_drop_down_view, CustomBrand.getNames(customBrandList));
        brandNameInput.setAdapter(adapter);
        // The stored brand is selected only when no own name is set; with an own name, or no match
        // by id, the spinner stays on the placeholder at 0.
        if (customCard.customBrand != null && Utils.isEmpty(customCard.brandOther)) {
            for (CustomBrand customBrand : customBrandList) {
                if (customBrand.id == customCard.customBrand.id) {
                    int pos = customBrandList.indexOf(customBrand);
                    brandNameInput.setSelection(pos);
                    break;
                }
            }
        }
        // the listener is attached later so the initial selection does not clear the inputs
        brandNameInput.postDelayed(new Runnable() {

            @Override
            public void run() {
                brandNameInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> v, View selectedVuiew, int position, long id) {
                        // The position indexes customBrandList directly, so the placeholder is
                        // position 0.
                        CustomBrand brand = customBrandList.get(position);
                        if (brand != null) {
                            // A real brand locks both text fields and clears the own name; the
                            // placeholder unlocks them and clears the description only if it was
                            // locked, so text typed earlier is kept.
                            if (brand.id > 0) {
                                additionalInput.setEnabled(false);
                                ownNameInput.setText("");
                                ownNameInput.setEnabled(false);
                            } else {
                                if (!additionalInput.isEnabled()) {
                                    additionalInput.setText("");
                                }
                                additionalInput.setEnabled(true);
                                ownNameInput.setEnabled(true);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }, 1000);
    }

    /**
     * Call before the view is created, since mode picks the starting panel and whether the menu
     * appears.
     */
    public void setIsNew(boolean isNew) {
        if (isNew) {
            mode = MODE_NEW;
        } else {
            mode = MODE_EXISTING;
        }
    }

    @Override
    public int getMenuItemTitleResId() {
        return R.string.menu_card;
    }

    @Override
    public void onDetach() {
        // hides the progress bar shown while the brand list loads
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        super.onDetach();
    }
}
