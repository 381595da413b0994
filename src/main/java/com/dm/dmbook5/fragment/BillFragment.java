/*
 * Shows the account balance and the points description from the user's country. When the view is
 * created it asks NetworkServiceHelper for the balance and loads the cached profile through
 * fetchProfile. Network results arrive in onServiceResult, are stored in fields, and are posted to
 * uiHandler as BALANCE_IS_READY or PROFILE_IS_READY. The handler callback then draws them, or
 * passes them to keepUntilResume while the fragment is paused. onServiceResult is a ResultReceiver
 * built with a null Handler, so it runs on whatever thread delivers the result, which is why
 * drawing goes through uiHandler instead of touching views there.
 */
package com.dm.dmbook5.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbProfileHelper;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.model.Profile;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.utils.Utils;

/**
 * The fragment for displaying the balance of the account and the points description
 * 
 */
public class BillFragment extends ThreadSafeFragment implements Entitled, MenuUpdater {

    public static final String TAG = BillFragment.class.toString();

    /**
     * Balance text from the last balance result; null until one arrives.
     */
    private String balance;
    private TextView balanceText;
    private TextView balanceTitle;
    private TextView pointsTitle;
	private WebView pointsMessage;
	
	/**
	 * Profile last read from DbProfileHelper; null when none is stored.
	 */
	private Profile profile;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bill, container, false);
        balanceText = (TextView) view.findViewById(R.id.bill_balance_text);
        balanceTitle = (TextView) view.findViewById(R.id.bill_balance_title);
        pointsTitle = (TextView) view.findViewById(R.id.bill_points_title);
         pointsMessage = (WebView) view.findViewById(R.id.bill_points_text);
        // The balance title stays hidden unless showBalance gets a usable balance.
        balanceTitle.setVisibility(View.INVISIBLE);
        // The result comes back to onServiceResult with ACTION_REQUEST_BALANCE.
        NetworkServiceHelper.getInstance(getActivity()).requestBalance(onServiceResult);
        fetchProfile(true);
        return view;
    }

    /**
     * The cached profile is shown at once. The network is asked only when there is no profile or
     * it lacks a points message, and only when request is true. When that request finishes
     * (code 107), this runs again without asking and redraws.
     */
    private void fetchProfile(boolean request) {
        // If the database read throws, the error is logged and the profile field keeps its earlier
        // value; PROFILE_IS_READY is still sent, so the view is drawn from that value.
        try {
        	DbProfileHelper db = new DbProfileHelper();
    		profile = db.getProfile();
    		// parseProfile always sets a Country, so after the null check on profile, country can
    		// be dereferenced for any profile read from the table.
    		if (request && (profile == null || profile.country.pointsMessage == null)) {
    			NetworkServiceHelper.getInstance(getActivity()).requestProfile(onServiceResult);
    		}
    	    } catch(Exception e) {
              Log.e(BillFragment.TAG, Log.getStackTraceString(e));
        }
      	// Sent even while a request is pending, so cached text shows at once and is redrawn when
      	// the request finishes.
      	uiHandler.sendEmptyMessage(PROFILE_IS_READY);
    }
    
	@Override
	protected void initHandler() {
		uiHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				boolean result = true;
				// While paused, messages are kept and sent again on resume.
				if (!isPaused) {
					switch (message.what) {
						case BALANCE_IS_READY: {
							showBalance();
							break;
						}
						case PROFILE_IS_READY: {
							showPointsDescription();
							break;
						}						
						default:
							// Returning false for unknown codes lets the Handler fall back to its
							// own handleMessage.
							result = false;
					}
                } else {
					// The message is handed to keepUntilResume, and its return value tells the
					// Handler whether it was consumed.
					result = keepUntilResume(message);
				}
				return result;
			}
		});
	}

    /**
     * Does nothing when there is no profile; otherwise points message becomes the title and points
     * message text fills the web view.
     */
    private void showPointsDescription() {
        if (profile != null && profile.country != null) {
        	pointsTitle.setText(profile.country.pointsMessage);
            // The text goes in as a format argument, so a % inside it is not read as a format
            // sign. A null pointsMessageText is printed as the word null.
            String htmlText = "<html><body style=\"text-align:justify;color:rgb(100,100,100)\"> %s </body></html>";
            String myData = profile.country.pointsMessageText;
            // With a null base URL the markup is loaded as a standalone UTF-8 HTML page.
            pointsMessage.loadDataWithBaseURL(null, String.format(htmlText, myData), "text/html", "utf-8", null);
            // Color 0 is fully transparent, so the layout background shows behind the text.
            pointsMessage.setBackgroundColor(0);
        }
    }
    
    private void showBalance() {
        try {
        	// The balance title is shown only alongside a real value; otherwise the not-available
        	// string replaces the balance text.
        	if (!Utils.isEmpty(balance)) {
     		   balanceTitle.setVisibility(View.VISIBLE);
     		   balanceText.setText(balance); 
        	} else {
        		balanceText.setText(R.string.balance_not_available);
        	}

        } catch (Exception e) {
            Log.e(BillFragment.TAG, Log.getStackTraceString(e));
        }
    }
    
    ResultReceiver onServiceResult = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            Log.d(BillFragment.TAG, "onServiceResult");
            switch (resultCode) {
                // profile request finished
                case NetworkService.ACTION_REQUEST_PROFILE: {
                	// Passing false stops a profile that still lacks a points message from
                	// starting yet another request.
                	fetchProfile(false);
                    break;
                }
                // balance request finished
                case NetworkService.ACTION_REQUEST_BALANCE: {
                   // Bundle.getString gives null when the key is absent, and showBalance then
                   // decides from Utils.isEmpty what to display.
                   balance =  resultData.getString("extra_object");
                   uiHandler.sendEmptyMessage(BALANCE_IS_READY);
                   break;
                }
                // Any other result code is ignored.
                default:
            }
        }
    };

    /**
     * The two values must differ because they select the case in the handler callback.
     */
    private static final int BALANCE_IS_READY = 1;
    private static final int PROFILE_IS_READY = 2;

  
    @Override
    public int getActionBarTitle() {
        return R.string.menu_my_bill;
    }

    @Override
    public int getMenuItemTitleResId() {
        return R.string.menu_my_bill;
    }
}
