/*
 * Base for list fragments that offer a city search: choosing that item clears the stored offers
 * and merchants, then opens CitySearchActivity for a result.
 */
package com.dm.dmbook5.fragment;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;
import com.dm.dmbook5.R;
import com.dm.dmbook5.activity.CitySearchActivity;
import com.dm.dmbook5.db.DbMerchantHelper;
import com.dm.dmbook5.db.DbOffersHelper;

public abstract class CitySearchableFragment extends ThreadSafeListFragment 
{
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result= false;
		switch (item.getItemId()) 
		{
		   	case R.id.menu_city_search:
		   		DbOffersHelper db=new DbOffersHelper();
	    		db.clearOfferList();
	    		DbMerchantHelper dbm = new DbMerchantHelper();
	    		dbm.clearMerchantList();
		   		Intent setCityIntent = new Intent(getActivity(), CitySearchActivity.class);
				startActivityForResult(setCityIntent,0);
		   		result=true;
		   		break;			   	
		   	default:
		   		result=super.onOptionsItemSelected(item);
	   	}
		return result;
	}

	/**
	 * Subclasses refill their list here; nothing in this class calls it.
	 */
	public abstract void updateList();	

}
