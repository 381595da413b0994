/*
 * Turns each app request into an Intent addressed to NetworkService and starts that service, with
 * one public method per request kind. Each method first calls getIntent, which stores the action
 * code under "extra_action" and the caller's ResultReceiver under "service_callback". It then adds
 * request data, mostly under "extra_object", sometimes with "extra_object2", a filter code under
 * "extra_filter_type", or its own keys, and calls ctx.startService. None of the methods returns
 * anything; the ResultReceiver is handed to the service inside the Intent. A single shared
 * instance keeps the Context passed most recently to getInstance, and every request is started
 * from that Context.
 */
package com.dm.dmbook5.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ResultReceiver;

import com.dm.dmbook5.model.ChangePasswordForm;
import com.dm.dmbook5.model.CustomCard;
import com.dm.dmbook5.model.EmailForm;
import com.dm.dmbook5.model.PhoneForm;
import com.dm.dmbook5.model.Profile;
import com.dm.dmbook5.model.RegistrationForm;
import com.dm.dmbook5.model.Session;
import com.dm.dmbook5.model.VerifyForm;

public class NetworkServiceHelper {
	/**
	 * Created on the first getInstance call and reused by all later calls.
	 */
	private static NetworkServiceHelper instance;
	protected static final String TAG = NetworkServiceHelper.class.toString();

	/**
	 * The Context every Intent is built from and started with; getInstance replaces it on each
	 * call.
	 */
	private Context ctx = null;

	/**
	 * The first call creates the helper and every call then resets its Context. A helper reference
	 * obtained earlier therefore starts services from whatever Context was passed last. If that
	 * Context is null, the next request throws a NullPointerException at ctx.startService.
	 */
	public static NetworkServiceHelper getInstance(Context ctx) {
		if (instance == null) {
			instance = new NetworkServiceHelper(ctx);
		}
		instance.setContext(ctx);
		return instance;
	}

	public void setContext(Context ctx) {
		this.ctx = ctx;
	}

	private NetworkServiceHelper(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Shared first step of every request. The Intent names NetworkService explicitly, and the keys
	 * "extra_action" and "service_callback" must match the names the service reads them back with.
	 * A null onServiceResult is stored as a null extra.
	 */
	private Intent getIntent(int action, ResultReceiver onServiceResult) {
		Intent i = new Intent(ctx, NetworkService.class);
		i.putExtra("extra_action", action);
		i.putExtra("service_callback", onServiceResult);
		return i;
	}

	public void getCountries(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_GET_COUNTRY_LIST, onServiceResult);
		ctx.startService(i);
	}

	/**
	 * The id goes as an int under "extra_object"; getCities uses the same key with its own action.
	 */
	public void getRegions(ResultReceiver onServiceResult, int id) {
		Intent i = getIntent(NetworkService.ACTION_GET_REGION_LIST, onServiceResult);
		i.putExtra("extra_object", id);
		ctx.startService(i);
	}

	public void getCities(ResultReceiver onServiceResult, int id) {
		Intent i = getIntent(NetworkService.ACTION_GET_CITY_LIST, onServiceResult);
		i.putExtra("extra_object", id);
		ctx.startService(i);
	}

	/**
	 * Sends the same form object under the same key as requestRegistration; only the action code
	 * differs. RegistrationForm must be Parcelable or Serializable, because those are the only
	 * object types putExtra accepts.
	 */
	public void requestValidation(ResultReceiver onServiceResult,
			RegistrationForm user) {
		Intent i = getIntent(NetworkService.ACTION_VALIDATION, onServiceResult);
		i.putExtra("extra_object", user);
		ctx.startService(i);
	}

	public void requestRegistration(ResultReceiver onServiceResult,
			RegistrationForm user) {
		Intent i = getIntent(NetworkService.ACTION_REGISTRATION,
				onServiceResult);
		i.putExtra("extra_object", user);
		ctx.startService(i);
	}

	/**
	 * The Uri goes as a Parcelable, so only the reference to the image is sent, not the image
	 * data.
	 */
	public void uploadPhoto(Uri selectedImageUri, ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_UPLOAD_PHOTO,
				onServiceResult);
		i.putExtra("extra_object", selectedImageUri);
		ctx.startService(i);	
	}

	public void requestProfile(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_PROFILE,
				onServiceResult);
		ctx.startService(i);		
	}

	public void requestOfferList(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_OFFER_LIST,
				onServiceResult);
		ctx.startService(i);				
	}

	/**
	 * The Session object goes under "extra_object" and must be Parcelable or Serializable to be
	 * accepted by putExtra.
	 */
	public void requestLogin(ResultReceiver onServiceResult, Session session) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_LOGIN,
				onServiceResult);
		i.putExtra("extra_object", session);
		ctx.startService(i);	
	}

	public void requestMerchantCategories(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_MERCHANT_CATEGORIES,
				onServiceResult);
		ctx.startService(i);	
	}
	
	public void requestOfferCategories(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_OFFER_CATEGORIES,
				onServiceResult);
		ctx.startService(i);	
	}

	/**
	 * subCategoryId is a long, so putExtra stores a long extra. The service must read it as a
	 * long; reading it with getIntExtra would return the supplied default instead of the id.
	 */
	public void requestMerchantListInSubCategory(
			ResultReceiver onServiceResult, long subCategoryId) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_MERCHANT_LIST, onServiceResult);
		i.putExtra("extra_filter_type", NetworkService.FILTER_SUBCATEGORY);
		i.putExtra("extra_object", subCategoryId);
		ctx.startService(i);
	}
	
	/**
	 * Same action as requestOfferList, narrowed by FILTER_SUBCATEGORY, with the id again stored as
	 * a long.
	 */
	public void requestOfferListInSubCategory(
			ResultReceiver onServiceResult, long subCategoryId) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_OFFER_LIST, onServiceResult);
		i.putExtra("extra_filter_type", NetworkService.FILTER_SUBCATEGORY);
		i.putExtra("extra_object", subCategoryId);
		ctx.startService(i);
	}

	/**
	 * merchantId goes as an int under "extra_object"; requestOfferDetails follows the same pattern
	 * with its own action.
	 */
	public void requestMerchantDetails(ResultReceiver onServiceResult,
			int merchantId) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_MERCHANT_DETAILS,
				onServiceResult);
		i.putExtra("extra_object", merchantId);
		ctx.startService(i);
	}

	public void requestOfferDetails(ResultReceiver onServiceResult,
			int offerId) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_OFFER_DETAILS,
				onServiceResult);
		i.putExtra("extra_object", offerId);
		ctx.startService(i);
	}



	/**
	 * Uses the shared merchant-list action with FILTER_FAVORITES and no "extra_object", so the
	 * filter code alone selects the list.
	 */
	public void requestFavoriteMerchantList(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_MERCHANT_LIST, onServiceResult);
		i.putExtra("extra_filter_type", NetworkService.FILTER_FAVORITES);
		ctx.startService(i);	
	}

	/**
	 * addToFavorites and removeFavorite send the same int id under the same key; only the action
	 * code differs.
	 */
	public void addToFavorites(ResultReceiver onServiceResult, int id) {
		Intent i = getIntent(NetworkService.ACTION_MERCHANT_ADD_FAVORITE,
				onServiceResult);
		i.putExtra("extra_object", id);
		ctx.startService(i);	
	}

	public void removeFavorite(ResultReceiver onServiceResult, int id) {
		Intent i = getIntent(NetworkService.ACTION_MERCHANT_REMOVE_FAVORITE,
				onServiceResult);
		i.putExtra("extra_object", id);
		ctx.startService(i);	
	}

	public void requestCard(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_CARD,
				onServiceResult);
		ctx.startService(i);	
	}

	/**
	 * Like requestFavoriteMerchantList, this sends only a filter code, here FILTER_ONLINE.
	 */
	public void requestMerchantListOnline(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_MERCHANT_LIST, onServiceResult);
		i.putExtra("extra_filter_type", NetworkService.FILTER_ONLINE);
		ctx.startService(i);		
	}

	/**
	 * Three methods share the shop-list action, and the filter code tells the service which kind
	 * of id is in "extra_object". This one uses FILTER_MERCHANT; requestShopListByOffer puts an
	 * offer id there with FILTER_OFFER.
	 */
	public void requestShopListByMerchant(ResultReceiver onServiceResult,
			int merchantId) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_SHOP_LIST, onServiceResult);
		i.putExtra("extra_object", merchantId);
		i.putExtra("extra_filter_type", NetworkService.FILTER_MERCHANT);
		ctx.startService(i);		
	}

	public void requestShopListByOffer(ResultReceiver onServiceResult,
			int offerId) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_SHOP_LIST, onServiceResult);
		i.putExtra("extra_object", offerId);
		i.putExtra("extra_filter_type", NetworkService.FILTER_OFFER);
		ctx.startService(i);			
	}

	/**
	 * offerId goes under "extra_object" and merchantId under "extra_object2", the reverse of the
	 * parameter order. A service using FILTER_OFFER_AND_MERCHANT must read them that way round.
	 * Example: merchantId 7, offerId 3 gives extra_object=3 and extra_object2=7.
	 */
	public void requestShopListByMerchantAndOffer(
			ResultReceiver onServiceResult, int merchantId, 
			int offerId) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_SHOP_LIST, onServiceResult);
		i.putExtra("extra_object", offerId);
		i.putExtra("extra_object2", merchantId);
		i.putExtra("extra_filter_type", NetworkService.FILTER_OFFER_AND_MERCHANT);
		ctx.startService(i);			
}

	/**
	 * FILTER_OFFER is used here with the merchant-list action, so the same filter code can mean
	 * "by offer" for merchants, shops and certificates.
	 */
	public void requestMerchantListByOffer(ResultReceiver onServiceResult,
			int offerId) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_MERCHANT_LIST, onServiceResult);
		i.putExtra("extra_object", offerId);
		i.putExtra("extra_filter_type", NetworkService.FILTER_OFFER);
		ctx.startService(i);			
	}

	/**
	 * The merchant id goes under "extra_object" with FILTER_MERCHANT, applied to the offer-list
	 * action.
	 */
	public void requestOffersByMerchant(ResultReceiver onServiceResult, int id) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_OFFER_LIST, onServiceResult);
		i.putExtra("extra_object", id);
		i.putExtra("extra_filter_type", NetworkService.FILTER_MERCHANT);
		ctx.startService(i);			
		
	}

	public void requestShopDetails(ResultReceiver onServiceResult, int id) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_SHOP_DETAILS, onServiceResult);
		i.putExtra("extra_object", id);
		ctx.startService(i);				
	}

	public void requestCertificateList(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_CERTIFICATE_LIST,
				onServiceResult);
		ctx.startService(i);	
	}

	public void buyCertificate(ResultReceiver onServiceResult, int offerId) {
		Intent i = getIntent(NetworkService.ACTION_BUY_CERTIFICATE,
				onServiceResult);
		i.putExtra("extra_object", offerId);
		ctx.startService(i);		
	}

	public void requestBalance(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_BALANCE,
				onServiceResult);
		ctx.startService(i);			
	}

	public void requestCertificateDetails(ResultReceiver onServiceResult,
			int certificateId) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_CERTIFICATE_DETAILS,
				onServiceResult);
		i.putExtra("extra_object", certificateId);
		ctx.startService(i);			
	}

	/**
	 * The card's id picks the action. A positive id sends ACTION_SAVE_CUSTOM_CARD, and zero or a
	 * negative id sends ACTION_ADD_CUSTOM_CARD. Example: id 12 saves over the existing card, id 0
	 * adds a new one. In both cases the whole card goes under "extra_object", and a null
	 * customCard throws a NullPointerException when its id is read.
	 */
	public void saveCustomCard(ResultReceiver onServiceResult,
			CustomCard customCard) {
		Intent i;
		if (customCard.id > 0) {
			i = getIntent(NetworkService.ACTION_SAVE_CUSTOM_CARD,
					onServiceResult);
		} else {
		     i = getIntent(NetworkService.ACTION_ADD_CUSTOM_CARD,
				onServiceResult);
		}
		i.putExtra("extra_object", customCard);
		ctx.startService(i);			
	}

	/**
	 * Only the card id is sent, unlike saveCustomCard, which sends the whole object.
	 */
	public void removeCustomCard(ResultReceiver onServiceResult, int id) {
		Intent i = getIntent(NetworkService.ACTION_DELETE_CUSTOM_CARD,
				onServiceResult);
		i.putExtra("extra_object", id);
		ctx.startService(i);	
	
	}

	public void requestCustomCardList(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_CUSTOM_CARD_LIST,
				onServiceResult);
		ctx.startService(i);	
	
	}

	public void requestCustomBrandList(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_CUSTOM_BRAND_LIST,
				onServiceResult);
		ctx.startService(i);			
	}

	public void requestInvite(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_INVITE,
				onServiceResult);
		ctx.startService(i);			
	}

	/**
	 * Passes a null callback, so this registration reports nothing back to the caller. regId goes
	 * as a String under "extra_object".
	 */
	public void registerGCM(String regId) {
		Intent i = getIntent(NetworkService.ACTION_REGISTER_GCM,
				null);
		i.putExtra("extra_object", regId);
		ctx.startService(i);			
	}

	public void unregisterGCM(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_UNREGISTER_GCM,
				onServiceResult);
		ctx.startService(i);			
	}


	public void requestGCMInfo(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_GCM,
				onServiceResult);
		ctx.startService(i);			
	}

	/**
	 * Sends the Profile with ACTION_SAVE_PROFILE; requestSetProfile sends the same kind of object
	 * with ACTION_SET_PROFILE instead.
	 */
	public void saveProfile(ResultReceiver onServiceResult, Profile profile) {
		Intent i = getIntent(NetworkService.ACTION_SAVE_PROFILE,
				onServiceResult);
		i.putExtra("extra_object", profile);
		ctx.startService(i);			
	}

	/**
	 * The search text goes as a String under "extra_object" with FILTER_SEARCH; searhOffers does
	 * the same on the offer-list action.
	 */
	public void searhMerchants(ResultReceiver onServiceResult, String text) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_MERCHANT_LIST, onServiceResult);
		i.putExtra("extra_filter_type", NetworkService.FILTER_SEARCH);
		i.putExtra("extra_object", text);
		ctx.startService(i);			
	}

	public void searhOffers(ResultReceiver onServiceResult, String text) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_OFFER_LIST, onServiceResult);
		i.putExtra("extra_filter_type", NetworkService.FILTER_SEARCH);
		i.putExtra("extra_object", text);
		ctx.startService(i);			
	}

	/**
	 * Sends the merchant-list action with no "extra_filter_type" extra, unlike the filtered
	 * variants of the same action.
	 */
	public void requestMerchantList(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_MERCHANT_LIST, onServiceResult);
		ctx.startService(i);
		
	}

	public void requestLogout(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_LOGOUT, onServiceResult);
		ctx.startService(i);
		
	}

	public void requestRecover(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_RECOVER, onServiceResult);
		ctx.startService(i);
		
	}

	/**
	 * The order id goes as an int under "extra_object". requestOrderStatus and removeOrder use the
	 * same key with their own actions.
	 */
	public void requestOrder(ResultReceiver onServiceResult, int orderId) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_ORDER, onServiceResult);
		i.putExtra("extra_object", orderId);
		ctx.startService(i);
		
	}

	public void requestOrderStatus(ResultReceiver onServiceResult, int orderId) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_ORDER_STATUS, onServiceResult);
		i.putExtra("extra_object", orderId);
		ctx.startService(i);
	}

	public void removeOrder(ResultReceiver onServiceResult, int orderId) {
		Intent i = getIntent(NetworkService.ACTION_REMOVE_ORDER, onServiceResult);
		i.putExtra("extra_object", orderId);
		ctx.startService(i);
	}

	/**
	 * Same action as requestCertificateList, narrowed by FILTER_CURRENT. The Expired and Used
	 * variants below differ only in the filter code.
	 */
	public void requestCertificateListCurrent(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_CERTIFICATE_LIST,
				onServiceResult);
		i.putExtra("extra_filter_type", NetworkService.FILTER_CURRENT);
		ctx.startService(i);
		
	}

	public void requestCertificateListExpired(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_CERTIFICATE_LIST,
				onServiceResult);
		i.putExtra("extra_filter_type", NetworkService.FILTER_EXPIRED);
		ctx.startService(i);
		
	}

	public void requestCertificateListUsed(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_CERTIFICATE_LIST,
				onServiceResult);
		i.putExtra("extra_filter_type", NetworkService.FILTER_USED);
		ctx.startService(i);
	}

	/**
	 * Here the category id is an int, while the subcategory methods send a long; the service must
	 * read each with the matching type.
	 */
	public void requestMerchantListInCategory(
			ResultReceiver onServiceResult, int id) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_MERCHANT_LIST, onServiceResult);
		i.putExtra("extra_filter_type", NetworkService.FILTER_CATEGORY);
		i.putExtra("extra_object", id);
		ctx.startService(i);
		
	}
	
	public void requestOfferListInCategory(
			ResultReceiver onServiceResult, int id) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_OFFER_LIST, onServiceResult);
		i.putExtra("extra_filter_type", NetworkService.FILTER_CATEGORY);
		i.putExtra("extra_object", id);
		ctx.startService(i);
	}

	public void requestPhonePrefixes(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_PHONE_PREFIXES, onServiceResult);
		ctx.startService(i);
		
	}

	/**
	 * The value string goes as it is under "extra_object" with FILTER_RAW; this method does not
	 * parse or check it.
	 */
	public void requestOfferListRaw(ResultReceiver onServiceResult, String value) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_OFFER_LIST, onServiceResult);
		i.putExtra("extra_filter_type", NetworkService.FILTER_RAW);
		i.putExtra("extra_object", value);
		ctx.startService(i);
	}

	public void requestCertificateStats(ResultReceiver onServiceResult,
			int offerId) {
		// offerId is sent unchanged as an int under "extra_object".
		Intent i = getIntent(NetworkService.ACTION_REQUEST_CERTIFICATE_STATS, onServiceResult);
		i.putExtra("extra_object", offerId);
		ctx.startService(i);		
	}

	/**
	 * FILTER_OFFER with the offer id, applied this time to the certificate-list action.
	 */
	public void requestCertificateListByOffer(ResultReceiver onServiceResult,
			int offerId) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_CERTIFICATE_LIST, onServiceResult);
		i.putExtra("extra_object", offerId);
		i.putExtra("extra_filter_type", NetworkService.FILTER_OFFER);
		ctx.startService(i);		
		
	}

	public void requestAppVersion(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_APP_VERSION, onServiceResult);
		ctx.startService(i);
	}

	/**
	 * Puts the keyword under "EXTRA_KEY_WORD" instead of "extra_object", so the service must look
	 * under that key for this action.
	 */
	public void requestCitySearch(ResultReceiver onServiceResult, String keyWord) {
	    Intent i = getIntent(NetworkService.ACTION_CITY_SEARCH, onServiceResult);
        i.putExtra("EXTRA_KEY_WORD", keyWord);
        ctx.startService(i);		
	}

	/**
	 * Overload on the same action that sends float coordinates under "EXTRA_LAT" and "EXTRA_LON"
	 * and no keyword. Which extras are present is what separates the two forms of city search.
	 */
	public void requestCitySearch(ResultReceiver onServiceResult, float lat, float lon) {
        Intent i = getIntent(NetworkService.ACTION_CITY_SEARCH, onServiceResult);
        i.putExtra("EXTRA_LAT", lat);
        i.putExtra("EXTRA_LON", lon);
        ctx.startService(i);        
		
	}

	public void requestSetProfile(ResultReceiver onServiceResult,
			Profile profile) {
        Intent i = getIntent(NetworkService.ACTION_SET_PROFILE, onServiceResult);
        i.putExtra("extra_object", profile);
        ctx.startService(i);        
		
	}

	/**
	 * The ChangePasswordForm goes under "extra_object" and, like the other form objects, must be
	 * Parcelable or Serializable.
	 */
	public void requestChangePassword(ResultReceiver onServiceResult,
			ChangePasswordForm pswd) {
        Intent i = getIntent(NetworkService.ACTION_CHANGE_PASSWORD, onServiceResult);
        i.putExtra("extra_object", pswd);
        ctx.startService(i);        
	}

	/**
	 * The boolean goes under "EXTRA_FLAG" rather than "extra_object", and no other request data is
	 * sent.
	 */
	public void requestEmail(ResultReceiver onServiceResult, boolean delete) {
        Intent i = getIntent(NetworkService.ACTION_REQUEST_EMAIL, onServiceResult);
        i.putExtra("EXTRA_FLAG", delete);
        ctx.startService(i);         
	}

	public void requestOnNewEmail(ResultReceiver onServiceResult,
			EmailForm emailForm) {
        Intent i = getIntent(NetworkService.ACTION_REQUEST_ON_NEW_EMAIL, onServiceResult);
        i.putExtra("extra_object", emailForm);
        ctx.startService(i);         
	}

	/**
	 * requestPhoneActivation sends a PhoneForm and requestPhoneValidation sends a VerifyForm, each
	 * under "extra_object" with its own action.
	 */
	public void requestPhoneActivation(ResultReceiver onServiceResult,
			PhoneForm phone) {
        Intent i = getIntent(NetworkService.ACTION_REQUEST_PHONE_ACTIVATION, onServiceResult);
        i.putExtra("extra_object", phone);
        ctx.startService(i);         
	}

	public void requestPhoneValidation(ResultReceiver onServiceResult,
			VerifyForm code) {
        Intent i = getIntent(NetworkService.ACTION_REQUEST_PHONE_VALIDATION, onServiceResult);
        i.putExtra("extra_object", code);
        ctx.startService(i);         
	}

	/**
	 * The merchant URL goes as a String under "extra_object"; the method does not check its
	 * format.
	 */
	public void requestMerchandByUrl(ResultReceiver onServiceResult,
			String merchantUrl) {
        Intent i = getIntent(NetworkService.ACTION_REQUEST_MERCHAND_BY_URL, onServiceResult);
        i.putExtra("extra_object", merchantUrl);
        ctx.startService(i);         
	}

	public void requestInviteUrl(ResultReceiver onServiceResult) {
		Intent i = getIntent(NetworkService.ACTION_REQUEST_INVITE_URL,
				onServiceResult);
		ctx.startService(i);			
	}
}
