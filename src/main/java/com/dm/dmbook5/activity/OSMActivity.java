/*
 * Shows the shops passed in the intent as markers on an OpenStreetMap view that uses the Mapnik
 * tile source, built-in zoom and multi-touch. showShops turns each shop into a bubble marker and
 * widens the bounding box held in minLat, maxLat, minLon and maxLon. onWindowFocusChanged later
 * uses that box to zoom and centre the map once. When the bubble reports a selected shop, its id
 * is returned as EXTRA_SELECTED_SHOP_ID with RESULT_OK and the activity closes.
 */
package com.dm.dmbook5.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.dm.dmbook5.R;
import com.dm.dmbook5.map.MapInfoWindow;
import com.dm.dmbook5.map.OnShopSelectedListener;
import com.dm.dmbook5.model.Shop;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class OSMActivity extends BaseActivity
{
	protected static final String TAG = OSMActivity.class.toString();

	public static final String EXTRA_SELECTED_SHOP_ID = "selected_shop_id";
	public static final String EXTRA_SELECTED_MERCHANT_ID = "selected_id";
	public static final String EXTRA_SHOP_LIST = "extra_shop_list";
	public static final int REQUEST_SHOP = 1;

	private ArrayList<Shop> shopList;

	private MapView mapView;
	private IMapController mapController;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_osm);
		// init map
		mapView = (MapView) findViewById(R.id.map_osm);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		mapView.setTileSource(TileSourceFactory.MAPNIK);
		mapController = mapView.getController();

		// Get point info from intent
		shopList = Shop.deserialize(getIntent().getExtras().getSerializable(EXTRA_SHOP_LIST));

		// With an empty list no markers are added and the bounds keep their starting values.
		if (!Utils.isEmpty(shopList))
		{
			showShops();
		}
	}
	/**
	 * Part about shops
	 */
	private void showShops()
	{
		// Markers
		Drawable defaultMarker = getResources().getDrawable(R.drawable.marker);
		// List of all points
		List<ExtendedOverlayItem> overlayItemArray = new ArrayList<ExtendedOverlayItem>();
		// Fill list of points
		for (Shop shop : shopList)
		{
			GeoPoint point = new GeoPoint(shop.lat, shop.lon);
			ExtendedOverlayItem olItem = new ExtendedOverlayItem(shop.name, shop.address, point);
			olItem.setMarker(defaultMarker);
			// The shop is attached to the overlay item, so the shop object travels with its
			// marker.
			olItem.setRelatedObject(shop);
			overlayItemArray.add(olItem);
			// Update bounds
			int lat = point.getLatitudeE6();
			int lon = point.getLongitudeE6();

			// Bounds are in microdegrees from getLatitudeE6 and getLongitudeE6, e.g. latitude
			// 55.75 becomes 55750000.
			maxLat = Math.max(lat, maxLat);
			minLat = Math.min(lat, minLat);
			maxLon = Math.max(lon, maxLon);
			minLon = Math.min(lon, minLon);
		}
		// Init custom info window and callback
		MapInfoWindow bubble = new MapInfoWindow(R.layout.map_bubble, mapView);
		bubble.setOnShopSelectedListener(new OnShopSelectedListener()
		{
			
			@Override
			public void onShopSelected(Shop selectedShop)
			{
				Intent dataIntent = new Intent();
				dataIntent.putExtra( EXTRA_SELECTED_SHOP_ID, selectedShop.id);
				setResult(RESULT_OK, dataIntent);
				finish();
			}
		});
		// Add markers to the map
		ItemizedOverlayWithBubble<ExtendedOverlayItem> overlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(this,
				overlayItemArray, mapView, bubble);

		mapView.getOverlays().add(overlay);
		mapView.invalidate();
	}

	/**
	 * Starting values are chosen so the first shop replaces both ends of each range.
	 */
	int minLat = Integer.MAX_VALUE;
	int maxLat = Integer.MIN_VALUE;
	int minLon = Integer.MAX_VALUE;
	int maxLon = Integer.MIN_VALUE;
	// The shops are fitted once, when the laid out map first gets focus; later the user's view stays.
	private boolean fitted;

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Returning early on focus loss or after the first fit leaves later pans and zooms to the
		// user.
		if (!hasFocus || fitted)
		{
			return;
		}
		fitted = true;

		if (shopList.size() > 1)
		{
			// The span is the box size in microdegrees, e.g. latitudes 55700000 and 55800000 give
			// 100000; a single shop would give zero, which is why that case uses a fixed zoom.
			mapController.zoomToSpan((int) (Math.abs((maxLat) - (minLat)) * 1.0), (int) (Math.abs((maxLon) - (minLon)) * 1.0));
		}
		else
		{
			mapController.setZoom(14);
		}
		// The centre is the box midpoint; with an empty list each pair of starting values sums to
		// -1, and integer division gives 0, so the map centres on 0,0 at zoom 14.
		mapController.setCenter(new GeoPoint((maxLat + minLat) / 2, ((maxLon + minLon) / 2)));

	}
}
