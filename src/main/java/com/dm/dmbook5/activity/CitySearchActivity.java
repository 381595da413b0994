/*
 * Lets the user pick a city, either by typing a name or by searching near the device's current
 * location. Each non-empty edit and each location lookup sends a search to the network helper;
 * results come back through a ResultReceiver, are moved to the main thread, and are kept only if
 * the keyword they echo matches the current input. The kept list feeds both the adapter and the
 * cities field, so a tapped row maps to a City by position, and after confirmation the choice is
 * returned to the caller with result code 112 before the screen closes.
 */
package com.dm.dmbook5.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.dmbook5.R;
import com.dm.dmbook5.model.City;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.ui.adapters.CitySearchAdapter;
import com.dm.dmbook5.utils.LocationHelper;
import com.dm.dmbook5.utils.UiUtils;

import java.util.ArrayList;

public class CitySearchActivity extends BaseActivity implements View.OnClickListener {

	public static final int CITY_SEARCH_RESULT_CODE = 112;
	public static final String KEY_CURRENT_CITY = "KEY_CURRENT_CITY";

	private static final int REQUEST_SEARCH_DEALAY = 1000;
	private static final String TAG = "CitySearchActivity";

	private ListView searchList;
	private EditText input;
	private Button cancelButton;
	private ImageButton geoSearchButton;
	private TextView title;
	private TextView subTitle;
	private TextView noResults;

	private CitySearchAdapter adapter;
	private ArrayList<City> cities;
	private City currentCity;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_city);

		title = (TextView) findViewById(R.id.city_search_title);
		subTitle = (TextView) findViewById(R.id.city_search_subtitle);
		noResults = (TextView) findViewById(R.id.city_search_no_results);
		searchList = (ListView) findViewById(R.id.city_search_list);
		geoSearchButton = (ImageButton) findViewById(R.id.city_search_button_geo);
		cancelButton = (Button) findViewById(R.id.city_search_button_cancel);
		input = (EditText) findViewById(R.id.city_search_input);

		cancelButton.setOnClickListener(this);
		geoSearchButton.setOnClickListener(this);

		// The stored filter city; its name becomes the title once a result list contains the same
		// id.
		currentCity = LocationHelper.getFilterCity(this);

		title.setVisibility(View.GONE);
		subTitle.setText(R.string.choose_city);

		adapter = new CitySearchAdapter(this);
		searchList.setAdapter(adapter);
		

		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideKeyboard();
				openConfirmDialog(position);
			}
		});

		initRequestHendler();

		// The first search uses coordinates; its results pass the keyword check only while the
		// input is still empty.
		searchNearestCity();
	}

	private void setTitleByCurrentId() {

		// Without a list, a stored city or its name there is nothing to match, and the title stays
		// hidden.
		if (cities == null || currentCity == null || currentCity.name == null) {
			return;
		}

		for (City city : cities) {
			if (city.id == currentCity.id) {
				
				// Swaps in the list's instance and saves it back as the filter city, so later
				// reads get the list's version of this city.
				currentCity = city;
				LocationHelper.setFilterCIty(city, this);
				title.setText(city.name);
				title.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	private Handler requestHandler;
	private void initRequestHendler() {
		releseRequestHendler();

		requestHandler = new Handler();
		
		input.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the field also lands here, but an empty text sends no request.
				String keyWord = input.getText().toString();
				if (keyWord.length() > 0) {
					requestSearch(keyWord);
				}
			}
		});
	}
	
	private void releseRequestHendler() {
		if (requestHandler != null) {
			requestHandler.removeCallbacksAndMessages(null);
			requestHandler = null;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.city_search_button_geo:
			if (!LocationHelper.getGeoEnabe(this)) {
				UiUtils.showAlert(this, 0, R.string.geo_disabled_message);
			} else {
				// The input is cleared first so location results can pass the keyword check, which
				// accepts a missing keyword only against empty input.
				input.setText("");
				searchNearestCity();
			}
			break;
		case R.id.city_search_button_cancel:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	private void searchNearestCity() {
		Location loc = LocationHelper.getCurrentLocation(this);
		if (loc != null) {
			requestSearch((float)loc.getLatitude(), (float)loc.getLongitude());
		} else {
			Toast.makeText(this, R.string.geo_detection_failed_message, Toast.LENGTH_SHORT).show();
		}
	}

	private void openConfirmDialog(int position) {

		final City city = cities.get(position);

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(city.name).setMessage(R.string.choose_confirm)
				.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.putExtra("id", city.id);
						intent.putExtra("name", city.name);

						// The selected id and name go back under CITY_SEARCH_RESULT_CODE rather
						// than a standard result code, and onBackPressed then closes the screen.
						setResult(CITY_SEARCH_RESULT_CODE, intent);
						onBackPressed();
					}
				}).create();

		dialog.show();
	}

	private void requestSearch(String key) {
		NetworkServiceHelper.getInstance(this).requestCitySearch(onServiceResult, key);
	}
	private void requestSearch(float latitude, float longitude) {
		NetworkServiceHelper.getInstance(this).requestCitySearch(onServiceResult, latitude, longitude);
	}
	
	/**
	 * Has no Handler, so results may arrive off the main thread; all work on views and fields is
	 * posted to it.
	 */
	ResultReceiver onServiceResult = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, final Bundle resultData) {
			switch (resultCode) {
			case NetworkService.ACTION_CITY_SEARCH:
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {

						String requestText = resultData.getString("EXTRA_KEY_WORD");
						if (requestText == null){
							requestText = "";
						}
						// Drops stale answers: if results for Mo arrive after the user has typed
						// Mos, the texts differ and the list is left as it is.
						if (requestText.equals(input.getText().toString())) {
							
							@SuppressWarnings("unchecked")
							ArrayList<City> data = (ArrayList<City>) resultData.getSerializable("extra_object");
							boolean isNull = data == null;
							// This local noResults hides the view field of the same name, so the
							// view is reached through CitySearchActivity.this.
							boolean noResults = isNull || data.size() == 0;

							cities = data;
							setTitleByCurrentId();
							CitySearchActivity.this.noResults.setVisibility(noResults ? View.VISIBLE : View.GONE);
							adapter.setCities(data);
						}

					}
				});
				
				break;
			default:
				break;
			}
		}
	};

	private void hideKeyboard() {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onBackPressed() {

		// Cancel and a confirmed choice also leave through here, so each of them removes pending
		// handler callbacks and hides the keyboard.
		releseRequestHendler();
		hideKeyboard();

		super.onBackPressed();
	}
}
