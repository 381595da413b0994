/*
 * Lets the user see the stored phone number, enter a new one with a dialling prefix, request an
 * activation code and submit that code. Every network request goes through NetworkServiceHelper
 * with the single ResultReceiver onServiceResult, which dispatches on the result code and posts
 * view changes to the UI thread. The screen moves between three frames (current number, new
 * number, confirmation), and the options menu switches between save, edit or nothing to match. An
 * SMS broadcast receiver fills the code field; it is registered in onCreateView and unregistered
 * in onDestroy.
 */
package com.dm.dmbook5.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbLocationHelper;
import com.dm.dmbook5.db.DbProfileHelper;
import com.dm.dmbook5.fragment.interfaces.EditCallback;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.model.ApiError;
import com.dm.dmbook5.model.PhoneForm;
import com.dm.dmbook5.model.PhonePrefix;
import com.dm.dmbook5.model.Profile;
import com.dm.dmbook5.model.VerifyForm;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.ui.adapters.PhonePrefixAdapter;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class ChangePhoneFragment extends ThreadSafeFragment implements Entitled, View.OnClickListener 
{
	public static final String TAG="ChangePhoneFragment";
	
	/**
	 * These are positions passed to Menu.getItem, not resource ids, so they depend on the order of
	 * the items in menu_change_phone.
	 */
	private static final int MENU_SAVE_ITEM_ID=0;
	private static final int MENU_EDIT_ITEM_ID=1;
	
	// Empty until the answer comes, so the menu items work before it.
	private Profile profile = new Profile();
	
	private EditText phoneInput;
	private Spinner phonePrefix;
	
	private LinearLayout currentFrame;
	private LinearLayout newFrame;
	
	private LinearLayout confirmFrame;
	private TextView phoneConfirmTitle;
	private TextView phoneConfirmMessage;
	private EditText confirmCode;
	private Button confirmOk;
	private Button confirmCancel;
	
	private EditCallback callback;
	
	private ArrayList<PhonePrefix> prefixList;
	
	private TextView phoneCurrent;
	private TextView phoneNewTitle;
	private Menu menu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Without this onCreateOptionsMenu is never called, menu stays null, and the setMenu*
		// methods do nothing.
		setHasOptionsMenu(true);
		
		View rootView = inflater.inflate(R.layout.fragment_change_phone, container, false);
		
		// The dialog stays up until the profile reply arrives, or until loadPhoneData finds no
		// connection.
		showWaitDialog();
		
		currentFrame = (LinearLayout) rootView.findViewById(R.id.change_phone_frame_current);
		newFrame = (LinearLayout) rootView.findViewById(R.id.change_phone_frame_new);
		confirmFrame = (LinearLayout) rootView.findViewById(R.id.change_phone_frame_confirm);
		
		phoneCurrent = (TextView)rootView.findViewById(R.id.change_phone_current);
		phoneNewTitle = (TextView)rootView.findViewById(R.id.change_phone_new_title);
		phoneConfirmTitle = (TextView)rootView.findViewById(R.id.change_phone_confirm_title);
		phoneConfirmMessage = (TextView)rootView.findViewById(R.id.change_phone_confirm_message);
		confirmCode = (EditText)rootView.findViewById(R.id.change_phone_confirm_code);
		phoneInput = (EditText)rootView.findViewById(R.id.change_phone_input);
		phonePrefix = (Spinner)rootView.findViewById(R.id.change_phone_prefix_spinner);
		confirmOk=(Button) rootView.findViewById(R.id.change_phone_confirm_ok);
		confirmCancel=(Button) rootView.findViewById(R.id.change_phone_confirm_cancel);
		
		confirmOk.setOnClickListener(this);
		confirmCancel.setOnClickListener(this);
		
		// All three frames start hidden; the profile reply decides which one to show.
		hideNewSection();
		hideConfirmSection();
		hideCurrentSection();
		
		loadPhoneData();
		
		getPhonePrefixes();
		
		// This registration must be matched by the unregisterReceiver call in onDestroy.
		getActivity().registerReceiver(smsReciever, new IntentFilter("DM_SMS_VERIFICATION_RECEIVED_ACTION"));
		
		phoneInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Save is offered only while the number field holds text; menu is assigned in
				// onCreateOptionsMenu.
				menu.getItem(MENU_SAVE_ITEM_ID).setVisible(s.length()>0);
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		return rootView;
	}

	private void loadPhoneData() 
	{
		// Clearing both fields means that a reload after a successful validation does not leave
		// the old number or code on screen. With no connection the fragment pops itself off the
		// back stack after the alert.
		if(Utils.isConnectionAvailable(getActivity()))
		{
			phoneInput.setText("");
			confirmCode.setText("");
			
			NetworkServiceHelper.getInstance(getActivity()).requestProfile(onServiceResult);
		}
		else
		{
			hideWaitDialog();
			UiUtils.showAlert(getActivity(), 
					R.string.common_error_title, 
					R.string.error_connection);
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}
	@Override
	protected void initHandler() 
	{}
	
	/**
	 * With a null handler, onReceiveResult runs on the thread that sends the result, so every view
	 * change below goes through runOnUiThread.
	 */
	ResultReceiver onServiceResult=new ResultReceiver(null) 
	{
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) 
		{
			// The fragment is detached, so the result is dropped.
			if(getActivity()==null)
			{
				Log.e(TAG, "getActivity == null");
				return;
			}
			// Read for every result code and made final so the posted runnables can capture it;
			// the profile and prefix cases do not use it.
			final ApiError apiError=(ApiError) resultData.getSerializable("extra_object");
			switch (resultCode) 
			{
				// profile loaded
				case NetworkService.ACTION_REQUEST_PROFILE:
					// The stored profile is read before the UI update is posted, so the runnable
					// sees the fresh phone value.
					fetchProfile();
					getActivity().runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							hideWaitDialog();
							hideConfirmSection();
							// With a stored phone the user sees it and can choose edit; with none,
							// the screen goes straight to the new-number form.
							if(profile.phone != null)
							{
								showCurrentSection(profile.phone);
								setMenuEditMode();
							}
							else
							{
								showNewSection();
								setMenuSaveMode();
							}				
						}
					});
					break;
					
				// phone activation requested
				case NetworkService.ACTION_REQUEST_PHONE_ACTIVATION:
					getActivity().runOnUiThread(new Runnable() 
					{	
						@Override
						public void run() 
						{
							// A detail text means the code was sent, and that text becomes the
							// confirmation message. The confirmation title is shown only when an
							// existing phone is being replaced.
							String msg = apiError.detail;
							if(msg != null)
							{								
								setMenuHideMode();
								hideNewSection();
								showConfirmSection(msg, profile.phone != null);
							}
							else
							{
								setMenuSaveMode();
								showErrorDialog(apiError);
							}
							hideWaitDialog();
						}
					});
					break;
					
				// phone prefixes loaded
				case NetworkService.ACTION_REQUEST_PHONE_PREFIXES:
					// The prefix list is read from the local database on the receiver's thread;
					// fillUpPhonePrefix then posts the result to the UI.
					fillUpPhonePrefix(resultData);
					break;
					
				// confirmation code checked
				case NetworkService.ACTION_REQUEST_PHONE_VALIDATION:
					getActivity().runOnUiThread(new Runnable() 
					{	
						@Override
						public void run() 
						{
							onValidated(apiError);												
						}
					});						
						
					break;
			}
		}
	};
	
	
	private void onValidated(ApiError apiError)
	{
		// A reply without detail counts as a failure. The message comes from error first, then
		// from the "code" field error, and otherwise from detail. Quotes and square brackets are
		// stripped, so an error of ["bad"] is shown as bad.
		final boolean isError = apiError.detail == null;			
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String error = null;
		if(apiError.error != null)
		{
			error = apiError.error;
		}
		else if(apiError.fieldErrors != null && apiError.fieldErrors.size() > 0)
		{
			error = getString(R.string.error_password_value) + " " + apiError.fieldErrors.get("code");
		}
		
		 builder.setMessage(error==null?apiError.detail:
			 error.replace("\"", "").replace("[", "").replace("]", "")
			 );
		if(isError)
		{
			builder.setTitle(R.string.common_error_title);
		}
		// After a failure OK just closes the dialog so the user can retype the code. After a
		// success it reloads the profile, which then shows the new number as current.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		{						
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				if(isError)
				{
					dialog.cancel();
				}
				else
				{
					showWaitDialog();
					loadPhoneData();
				}
			}
			});		
			builder.create().show();
			hideWaitDialog();
		}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.change_phone_confirm_ok:
			showWaitDialog();
			// The code is sent exactly as typed; an empty field is not checked here.
			VerifyForm code = new VerifyForm(confirmCode.getText().toString());
			NetworkServiceHelper.getInstance(getActivity()).requestPhoneValidation(onServiceResult, code);
			break;
			
		case R.id.change_phone_confirm_cancel:
			// Cancelling only returns to the new-number form; nothing is sent to the server.
			hideConfirmSection();
			showNewSection();
			setMenuSaveMode();
			break;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		// Clearing first prevents duplicate items if the menu already holds some. The stored
		// reference is what the setMenu* methods and the text watcher use.
		menu.clear();
		inflater.inflate(R.menu.menu_change_phone, menu);
		this.menu=menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Save and edit are reported as handled; other items go to the superclass.
		boolean result=true;
		switch (item.getItemId()) 
		{
			case R.id.menu_save:
				onSave();
				break;
			case R.id.menu_edit:
				onEdit();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void onSave() 
	{
		final PhoneForm form=new PhoneForm();
		
		form.phone=phoneInput.getText().toString();
		
		// The prefix is required too; until the prefixes have loaded there is none to pick.
		if(form.phone.trim().length()==0 || prefixList == null || phonePrefix.getSelectedItemPosition() < 0)
		{
			showEmptyFieldMessage();
			return;
		}
		
		// The spinner position indexes prefixList directly, which matches because setPrefixAdapter
		// builds the adapter from the same list. With prefixId 44 and phone 123, the title ends in
		// "+44 123".
		form.prefixId=prefixList.get(phonePrefix.getSelectedItemPosition()).id;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.phone_confirm_)+"\n+"+form.prefixId + " "+form.phone).setMessage(R.string.phone_confirm_message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// The menu stays hidden while the request runs; the activation reply restores it
				// or switches to the confirm frame.
				setMenuHideMode();
				showWaitDialog();
				NetworkServiceHelper.getInstance(getActivity()).requestPhoneActivation(onServiceResult,form);
			}
		});
		// A null listener makes this button just dismiss the dialog.
		builder.setNegativeButton(R.string.phone_confirm_negative, null);
		builder.create().show();
	}

	private void showEmptyFieldMessage() {
		
		// Posted to the UI thread so it can also be called from the receiver's thread.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				UiUtils.showAlert(getActivity(), R.string.common_error_title, R.string.req_fields_message);
			}
		});
	}
	
	private void onEdit() 
	{
		setMenuSaveMode();
		showNewSection();
	}
	
	private void fetchProfile() 
	{
		// Database failures are logged rather than thrown, and the code below falls back to an
		// empty profile.
		try {
			DbProfileHelper db = new DbProfileHelper();
			profile = db.getProfile();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		// Without a stored profile the screen shows as for a profile with no phone yet.
		if (profile == null) {
			profile = new Profile();
		}
	}
	
	@Override
	public void onStop()
	{
		// The callback is told on every stop, whether or not the phone changed.
		if(callback != null)
		{
			callback.onEdit();			
		}
		super.onStop();
	}
	
	@Override
	public int getActionBarTitle() 
	{
		return R.string.phone;
	}
	
	private void setMenuSaveMode() 
	{
		if(menu!=null)
		{
			menu.getItem(MENU_SAVE_ITEM_ID).setVisible(!phoneInput.getText().toString().equals(""));
			menu.getItem(MENU_EDIT_ITEM_ID).setVisible(false);
		}
	}
	
	private void setMenuEditMode() 
	{
		if(menu!=null)
		{
			menu.getItem(MENU_SAVE_ITEM_ID).setVisible(false);
			menu.getItem(MENU_EDIT_ITEM_ID).setVisible(true);
		}
	}
	private void setMenuHideMode() 
	{
		if(menu!=null)
		{
			menu.getItem(MENU_SAVE_ITEM_ID).setVisible(false);
			menu.getItem(MENU_EDIT_ITEM_ID).setVisible(false);
		}
	}
	private void getPhonePrefixes()
	{
		NetworkServiceHelper.getInstance(getActivity()).requestPhonePrefixes(onServiceResult);	
		// The spinner stays disabled until fillUpPhonePrefix receives a list.
		phonePrefix.setEnabled(false);
	}
	
	private void fillUpPhonePrefix(Bundle resultData)
	{
		DbLocationHelper db = new DbLocationHelper();
		
		// The list is handed to the UI thread, where save reads it.
		final ArrayList<PhonePrefix> list=db.getPhonePrefixList();
		
		// If there is no list or the fragment is detached, the spinner stays disabled and
		// prefixList stays null, so onSave keeps showing the empty-field alert.
		if(list==null || getActivity() == null)
		{
			return;
		}
		
		getActivity().runOnUiThread(new Runnable() 
		{					
			@Override
			public void run() 
			{
				prefixList=list;
				setPrefixAdapter();
				phonePrefix.setEnabled(true);
				// The prefix with id 7 becomes the default selection; if it is missing, the
				// spinner keeps its own initial position.
				for(PhonePrefix prefix:prefixList)
				{
					if(prefix.id == 7)
					{
						int index=prefixList.indexOf(prefix);
					    phonePrefix.setSelection(index);
					    break;
					}
				}
			}
		});		
	}
	
	private void setPrefixAdapter() 
	{
		if(getActivity() != null)
		{
			// The adapter gets both the display names and the list itself, so spinner positions
			// line up with prefixList indexes.
			String[] prefixesAsArray=PhonePrefix.getNames(prefixList);
			PhonePrefixAdapter dataAdapter = new PhonePrefixAdapter(getActivity(),
			        android.R.layout.simple_spinner_dropdown_item,prefixesAsArray);
			dataAdapter.setPrefixList(prefixList);
			phonePrefix.setAdapter(dataAdapter);
		}		
	}
	
	private void showErrorDialog(final ApiError apiError)
	{
		getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				String msg = null;
				// The message comes from errors first, then from the "phone" field error, and
				// otherwise falls back to the unknown-error string.
				if(apiError == null)
				{
					msg = null;
				}
				else if(apiError.errors != null)
				{
					msg = apiError.errors;
				}
				else if(apiError.fieldErrors != null && apiError.fieldErrors.size() > 0)
				{
					msg = getString(R.string.error_phone_value) + " " + apiError.fieldErrors.get("phone");
				}
				
				UiUtils.showAlert(getActivity(), R.string.common_error_title, 
						msg == null? getString(R.string.error_unknown):msg);
			}
		});		
	}
	@Override
	public void onDestroy() 
	{
		getActivity().unregisterReceiver(smsReciever);
		callback = null;
		super.onDestroy();
	}
	
	private void showCurrentSection(String phone)
	{
		currentFrame.setVisibility(View.VISIBLE);
		// A stored value of 123 is shown as +123.
		phoneCurrent.setText("+" + phone);
	}
	
	private void hideCurrentSection()
	{
		currentFrame.setVisibility(View.GONE);
		phoneCurrent.setText("");
	}
	
	private void showNewSection()
	{
		newFrame.setVisibility(View.VISIBLE);
		// The "new" title appears only when a current number exists and is being replaced.
		phoneNewTitle.setVisibility(profile.phone == null ? View.GONE: View.VISIBLE);
	}
	private void hideNewSection()
	{
		newFrame.setVisibility(View.GONE);
	}
	
	private void showConfirmSection(String text, boolean showTitle)
	{
		confirmFrame.setVisibility(View.VISIBLE);
		phoneConfirmMessage.setText(text);
		phoneConfirmTitle.setVisibility(!showTitle ? View.GONE : View.VISIBLE);
	}
	private void hideConfirmSection()
	{
		confirmFrame.setVisibility(View.GONE);
	}
	
	private final BroadcastReceiver smsReciever = new BroadcastReceiver() 
	{
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	// The confirmCode check covers a broadcast that arrives before the views exist; the
        	// code is filled in but not submitted.
        	String code = intent.getExtras().getString("dm_sms_code");
        	Log.d(TAG, "smsReciever: onReceive, code = " + code);
        	if(code != null && confirmCode != null)
        	{
        		confirmCode.setText(code);
        	}
        	
        } 
    };
	
	/**
	 * The host sets the callback; onDestroy clears it so it is not held after the fragment is
	 * gone.
	 */
	public void setCallback(EditCallback callback)
	{
		this.callback = callback;
	}
}
