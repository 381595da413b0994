/*
 * Runs the app's server requests off the main thread. A caller starts the service with an intent
 * whose EXTRA_ACTION code picks a handler, and the intent waits in a shared first-in first-out
 * queue until fewer than MAX_THREAD_COUNT worker threads are busy. Each worker passes its intent
 * through processIntent to one handler. The handler calls Processor for the network exchange,
 * usually writes the answer through a local database helper, and builds a Bundle that starts from
 * getDefaultBundle. The worker then sends that Bundle to the intent's optional ResultReceiver,
 * with the action code as result code, and frees its slot so the next queued intent can start.
 */
package com.dm.dmbook5.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dm.dmbook5.db.DbCertificateHelper;
import com.dm.dmbook5.db.DbCustomCardHelper;
import com.dm.dmbook5.db.DbHelper;
import com.dm.dmbook5.db.DbLocationHelper;
import com.dm.dmbook5.db.DbMerchantHelper;
import com.dm.dmbook5.db.DbOffersHelper;
import com.dm.dmbook5.db.DbProfileHelper;
import com.dm.dmbook5.db.DbRegistrationHelper;
import com.dm.dmbook5.fragment.OfferDetailsFragment;
import com.dm.dmbook5.model.ApiError;
import com.dm.dmbook5.model.Balance;
import com.dm.dmbook5.model.BaseModel;
import com.dm.dmbook5.model.Card;
import com.dm.dmbook5.model.Category;
import com.dm.dmbook5.model.Certificate;
import com.dm.dmbook5.model.CertificateStats;
import com.dm.dmbook5.model.ChangePasswordForm;
import com.dm.dmbook5.model.City;
import com.dm.dmbook5.model.Country;
import com.dm.dmbook5.model.CustomBrand;
import com.dm.dmbook5.model.CustomCard;
import com.dm.dmbook5.model.EmailForm;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.model.Offer;
import com.dm.dmbook5.model.Order;
import com.dm.dmbook5.model.PhoneForm;
import com.dm.dmbook5.model.PhonePrefix;
import com.dm.dmbook5.model.Profile;
import com.dm.dmbook5.model.Region;
import com.dm.dmbook5.model.RegistrationForm;
import com.dm.dmbook5.model.Session;
import com.dm.dmbook5.model.Shop;
import com.dm.dmbook5.model.VerifyForm;
import com.dm.dmbook5.utils.Utils;
import com.google.android.gcm.GCMRegistrar;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkService extends Service {

    /**
     * Binding is not supported. Clients reach the service only through startService intents, and
     * replies go back through the ResultReceiver that each intent carries.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
	Log.d(TAG, "onCreate");
	super.onCreate();
    }

    /**
     * The certificate, shop, merchant and offer list handlers read filter codes from
     * EXTRA_FILTER_TYPE to choose the server query and the local links to write. Those handlers
     * put the same code back into the reply, so a receiver can tell which list was refreshed. A
     * code that a handler does not list falls to its default branch.
     */
    public final static int FILTER_SUBCATEGORY 	        = 10;
    public final static int FILTER_FAVORITES 	        = 11;
    public final static int FILTER_ONLINE 	        = 12;
    public final static int FILTER_OFFER 	        = 13;
    public final static int FILTER_MERCHANT 	        = 14;
    public final static int FILTER_SEARCH 	        = 15;
    public final static int FILTER_CURRENT 	        = 16;
    public final static int FILTER_EXPIRED 	        = 17;
    public static final int FILTER_USED 	        = 18;
    public static final int FILTER_CATEGORY 	        = 19;
    public static final int FILTER_OFFER_AND_MERCHANT   = 20;
    public static final int FILTER_RAW 	                = 21;
    public final static String EXTRA_FILTER_TYPE 	= "extra_filter_type";
    /**
     * processIntent reads action codes from EXTRA_ACTION and sends them back unchanged as the
     * ResultReceiver result code. They must stay distinct, because each is a case label in one
     * switch and duplicate labels would not compile. An intent without the extra reads as -1 and
     * gets an error bundle.
     */
    public final static int ACTION_GET_COUNTRY_LIST 	        = 100;
    public final static int ACTION_GET_REGION_LIST 	        = 101;
    public final static int ACTION_GET_CITY_LIST 	        = 102;
    public static final int ACTION_REGISTRATION = 103;
    public static final int ACTION_VALIDATION = 104;
    public static final int ACTION_PHONE_ACTIVATION = 105;
    public static final int ACTION_UPLOAD_PHOTO = 106;
    public static final int ACTION_REQUEST_PROFILE = 107;
    public static final int ACTION_REQUEST_OFFER_LIST = 108;
    public static final int ACTION_REQUEST_LOGIN = 109;
    public static final int ACTION_REQUEST_MERCHANT_LIST = 110;
    public static final int ACTION_REQUEST_MERCHANT_CATEGORIES = 111;
    public static final int ACTION_REQUEST_MERCHANT_DETAILS = 112;
    public static final int ACTION_REQUEST_OFFER_DETAILS = 113;
    public static final int ACTION_MERCHANT_ADD_FAVORITE = 114;
    public static final int ACTION_REQUEST_CARD = 115;
    public static final int ACTION_MERCHANT_REMOVE_FAVORITE = 116;
    public static final int ACTION_REQUEST_OFFER_CATEGORIES = 117;
    public static final int ACTION_REQUEST_SHOP_LIST = 118;
    public static final int ACTION_REQUEST_SHOP_DETAILS = 119;
    public static final int ACTION_REQUEST_CERTIFICATE_LIST = 120;
    public static final int ACTION_BUY_CERTIFICATE = 121;
    public static final int ACTION_REQUEST_BALANCE = 122;
    public static final int ACTION_REQUEST_CERTIFICATE_DETAILS = 123;
    public static final int ACTION_SAVE_CUSTOM_CARD = 124;
    public static final int ACTION_ADD_CUSTOM_CARD = 125;
    public static final int ACTION_REQUEST_CUSTOM_CARD_LIST = 126;
    public static final int ACTION_REQUEST_CUSTOM_BRAND_LIST = 127;
    public static final int ACTION_REQUEST_INVITE = 128;
    public static final int ACTION_REGISTER_GCM = 129;
    public static final int ACTION_UNREGISTER_GCM = 130;
    public static final int ACTION_DELETE_CUSTOM_CARD = 131;
    public static final int ACTION_REQUEST_GCM = 132;
    public static final int ACTION_SAVE_PROFILE = 133;
    public static final int ACTION_REQUEST_LOGOUT = 135;
    public static final int ACTION_REQUEST_RECOVER = 136;
    public static final int ACTION_REQUEST_ORDER = 137;
    public static final int ACTION_REQUEST_ORDER_STATUS = 138;
    public static final int ACTION_REMOVE_ORDER = 139;
    public static final int ACTION_REQUEST_PHONE_PREFIXES = 140;
    public static final int ACTION_REQUEST_CERTIFICATE_STATS = 141;
    public static final int ACTION_REQUEST_APP_VERSION = 142;
    public static final int ACTION_CITY_SEARCH = 143;
    public static final int ACTION_SET_PROFILE = 144;
    public static final int ACTION_CHANGE_PASSWORD = 145;
    public static final int ACTION_REQUEST_EMAIL = 146;
    public static final int ACTION_REQUEST_ON_NEW_EMAIL = 147;
    public static final int ACTION_REQUEST_PHONE_ACTIVATION = 148;
    public static final int ACTION_REQUEST_PHONE_VALIDATION = 149;
    public static final int ACTION_REQUEST_MERCHAND_BY_URL = 150;
    public static final int ACTION_REQUEST_INVITE_URL = 151;

    /**
     * Key of the optional ResultReceiver extra. Without it the request still runs and still
     * updates the database, but no reply is delivered.
     */
    public final static String SERVICE_CALLBACK = "service_callback";
    public final static String EXTRA_ACTION = "extra_action";
    /**
     * In requests, EXTRA_OBJECT carries the main argument: an id, a form object, a URL or a search
     * text. In replies it carries the main payload. EXTRA_OBJECT2 carries a second id, used for
     * the merchant id when shops are filtered by both offer and merchant.
     */
    public final static String EXTRA_OBJECT = "extra_object";
    public final static String EXTRA_OBJECT2 = "extra_object2";
    public final static String EXTRA_RESULT = "extra_result";
    public final static String EXTRA_LAT = "EXTRA_LAT";
    public final static String EXTRA_LON = "EXTRA_LON";
    public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public final static String EXTRA_KEY_WORD = "EXTRA_KEY_WORD";
    public final static String EXTRA_FLAG = "EXTRA_FLAG";

    /**
     * These codes go into the reply Bundle under EXTRA_RESULT, not into the ResultReceiver result
     * code, which holds the action. RESULT_LOCED is set only by the card request, when the
     * returned card has onLocked set.
     */
    public final static int RESULT_OK = 1000;
    public final static int RESULT_ERROR = 1001;
    public final static int RESULT_LOCED = 1002;
    /**
     * The key is built from Class.toString, which yields "class " followed by the fragment's full
     * name, so any code reading this preference must build the key the same way. buyCertificate
     * writes the bought certificate's id under it.
     */
    private static String CERTIFICATE_ID_SETTING = OfferDetailsFragment.class.toString() + ".certificate_id_setting";

    private static final String TAG = NetworkService.class.getName();

    /**
     * Upper bound on worker threads alive at once. Intents beyond it stay queued until a worker
     * finishes.
     */
    private static final int MAX_THREAD_COUNT = 10;
    /**
     * These two fields are assigned afresh on each successful buyCertificate call and used only
     * there.
     */
    private SharedPreferences defaultSharedPreferences;
    private SharedPreferences.Editor preferenceEditor;

    /**
     * Drops every queued intent without running it or answering its callback, and sets the counter
     * to zero. Threads already running continue, and each still decrements the counter and calls
     * next when it ends.
     */
    public static void reset(){
	intentQueue = new ArrayList<Intent>();
	taskCounter = 0;
    }

    /**
     * The intent is appended under the service lock, so next, which is synchronized on the same
     * instance, never sees the list mid-change. START_NOT_STICKY means a killed process does not
     * get the service recreated, so queued requests exist only in memory.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	synchronized (this) {
	    intentQueue.add(intent);
	}
	next();
	return START_NOT_STICKY;
    }

    /**
     * Static, so the queue outlives any single service instance. Entries are taken from index 0
     * and appended at the end, which gives first-in first-out order.
     */
    private static ArrayList<Intent> intentQueue = new ArrayList<Intent>();
    /**
     * Number of ServiceRunnables currently running. next() raises it when it starts one and
     * compares it with MAX_THREAD_COUNT; it changes only under the service's lock.
     */
    private static volatile int taskCounter = 0;

    // Starts the first queued intent on a new thread while fewer than MAX_THREAD_COUNT tasks run
    private synchronized void next() {
	// Each call starts at most one intent. The queue drains because onStartCommand and every
	// finishing worker both call next. For example, with 10 workers busy an eleventh intent waits.
	// When one worker ends, the counter drops to 9, and that worker's call to next starts the
	// eleventh, raising the counter back to 10.
	if( intentQueue.size() > 0 ){
	    Intent i = intentQueue.get(0);
	    Log.d(TAG, "[net] next(), action: " + i.getIntExtra(EXTRA_ACTION, -1));

	    // When the limit is reached the head stays in place rather than being removed, so it keeps
	    // its turn.
	    if( taskCounter < MAX_THREAD_COUNT ){
		intentQueue.remove(0);
		taskCounter++;
		ServiceRunnable r = new ServiceRunnable(i);
		Thread t = new Thread(r);
		t.start();
	    }
	}
    }

    @Override
    public void onDestroy() {
	Log.d(TAG, "onDestroy");
	super.onDestroy();
    }

    
    /**
     * An inner class, so it can reach the service's handlers, its lock and next. One instance runs
     * one intent on its own thread.
     */
    class ServiceRunnable implements Runnable {

	private final Intent intent;

	public ServiceRunnable(Intent intent){
	    this.intent = intent;
	}

	@Override
	public void run() {
	    Log.d(TAG, "onHandleIntent");

	    // The action is read here because processIntent returns only the bundle, and the callback
	    // needs the action as its result code so one receiver can tell replies apart.
	    int action = intent.getIntExtra(EXTRA_ACTION, -1);

	    Bundle b = processIntent(intent);

	    // The callback fires after all of the handler's database writes, so a receiver that
	    // reloads from the database sees the new rows.
	    ResultReceiver onResult = intent.getParcelableExtra(SERVICE_CALLBACK);
	    if (onResult != null) {
		onResult.send(action, b);
	    }

	    // The slot is freed only after the reply is sent. The following next call then starts a
	    // waiting intent, if there is one.
	    synchronized (NetworkService.this) {
		taskCounter--;
	    }
	    next();
	}
    }

    /**
     * stopSelf ends the service. It does not interrupt worker threads that are still running; they
     * are plain Java threads.
     */
    void stop() {
	Log.d(TAG, "trying to stop the service");
	stopSelf();
    }

    /**
     * Each case pulls its argument out of the intent and delegates to one handler. Missing int
     * extras read as 0, and missing object extras read as null. Variables such as cardId, card,
     * offerId, merchantId and userData are declared in the first case that uses them and reused by
     * later cases. This works because a switch body is one scope, so moving a declaring case below
     * a reusing one would not compile.
     */
    private Bundle processIntent(Intent intent) {
	Bundle b;
	int action = intent.getIntExtra(EXTRA_ACTION, -1);

	switch (action) {
	case ACTION_SET_PROFILE:
		    b = setProfile(intent.getSerializableExtra(NetworkService.EXTRA_OBJECT));
		    break;
	    case ACTION_CHANGE_PASSWORD:
		b = changePassword(intent.getSerializableExtra(NetworkService.EXTRA_OBJECT));
		break;
	    case ACTION_REQUEST_ON_NEW_EMAIL:
		b = requestOnNewEmail(intent.getSerializableExtra(NetworkService.EXTRA_OBJECT));
		break;
	    case ACTION_REQUEST_EMAIL:
		// EXTRA_FLAG defaults to false when absent and becomes the handler's onDelete argument.
		b = requestEmail(intent.getBooleanExtra(NetworkService.EXTRA_FLAG, false));
		break;
	    case ACTION_CITY_SEARCH:
		// Missing coordinates read as 0 for both latitude and longitude.
		b = getCitySearchList(intent.getStringExtra(NetworkService.EXTRA_KEY_WORD),
			intent.getFloatExtra(NetworkService.EXTRA_LAT, 0),
			intent.getFloatExtra(NetworkService.EXTRA_LON, 0));
		break;
	    case ACTION_REQUEST_APP_VERSION:
		b = getAppVersion();
		break;
	    case ACTION_REQUEST_CERTIFICATE_STATS:
		int cardId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
		b = getCertificateStats(cardId);
		break;
	    case ACTION_REQUEST_PHONE_PREFIXES:
		b = getPhonePrefixes();
		break;
	    case ACTION_REMOVE_ORDER:
		cardId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
		b = removeOrder(cardId);
		break;
	    case ACTION_REQUEST_ORDER_STATUS:
		cardId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
		b = getOrderStatus(cardId);
		break;
	    case ACTION_REQUEST_ORDER:
		cardId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
		b = makeOrder(cardId);
		break;
	    case ACTION_REQUEST_RECOVER:
		b = recover();
		break;
	    case ACTION_REQUEST_LOGOUT:
		b = logout();
		break;
	    case ACTION_SAVE_PROFILE:
		b = saveProfile(intent.getSerializableExtra(NetworkService.EXTRA_OBJECT));
		break;
	    case ACTION_REQUEST_GCM:
		b = getGcmInfo();
		break;
	    case ACTION_DELETE_CUSTOM_CARD:
		int id = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
		b = deleteCustomCard(id);
		break;
	    case ACTION_UNREGISTER_GCM:
		b = unregisterGSM();
		break;
	    case ACTION_REGISTER_GCM:
		String regId = intent.getStringExtra(NetworkService.EXTRA_OBJECT);
		b = registerGSM(regId);
		break;
	    case ACTION_REQUEST_INVITE:
		b = getInvite();
		break;
	    case ACTION_REQUEST_INVITE_URL:
		b = getInviteUrl();
		break;
	    case ACTION_REQUEST_CUSTOM_CARD_LIST:
		b = getCustomCardList();
		break;
	    case ACTION_REQUEST_CUSTOM_BRAND_LIST:
		b = getCustomBrandList();
		break;
	    case ACTION_ADD_CUSTOM_CARD:
		Serializable card = intent.getSerializableExtra(NetworkService.EXTRA_OBJECT);
		b = addCustomCard(card);
		break;
	    case ACTION_SAVE_CUSTOM_CARD:
		card = intent.getSerializableExtra(NetworkService.EXTRA_OBJECT);
		b = saveCustomCard(card);
		break;
	    case ACTION_REQUEST_CERTIFICATE_DETAILS:
		int certificateId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
		b = getCertificateDetails(certificateId);
		break;
	    case ACTION_REQUEST_BALANCE:
		b = getBalance();
		break;
	    case ACTION_BUY_CERTIFICATE:
		int offerId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
		b = buyCertificate(offerId);
		break;
	    case ACTION_REQUEST_CERTIFICATE_LIST:
		b = getCertificateList(intent);
		break;
	    case ACTION_REQUEST_SHOP_DETAILS:
		int merchantId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
		b = getShopDetails(merchantId);
		break;
	    case ACTION_REQUEST_SHOP_LIST:
		b = getShopList(intent);
		break;
	    case ACTION_REQUEST_OFFER_CATEGORIES:
		b = getOfferCategories();
		break;
	    case ACTION_MERCHANT_REMOVE_FAVORITE:
		b = merchantRemoveFavorite(intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0));
		break;
	    case ACTION_REQUEST_CARD:
		b = getCard();
		break;
	    case ACTION_MERCHANT_ADD_FAVORITE:
		b = merchantAddToFavorite(intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0));
		break;
	    case ACTION_REQUEST_OFFER_DETAILS:
		offerId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
		b = getOfferDetails(offerId);
		break;
	    case ACTION_REQUEST_MERCHANT_DETAILS:
		merchantId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
		b = getMerchantDetails(merchantId);
		break;
	    case ACTION_REQUEST_MERCHANT_CATEGORIES:
		b = getMerchantCategories();
		break;
	    case ACTION_REQUEST_MERCHANT_LIST:
		b = getMerchantList(intent);
		break;
	    case ACTION_REQUEST_LOGIN:
		Serializable session = intent.getSerializableExtra(NetworkService.EXTRA_OBJECT);
		b = login(session);
		break;
	    case ACTION_REQUEST_OFFER_LIST:
		b = getOfferList(intent);
		break;
	    case ACTION_REQUEST_PROFILE:
		b = getProfile();
		break;
	    case ACTION_UPLOAD_PHOTO:
		Uri path = intent.getParcelableExtra(NetworkService.EXTRA_OBJECT);
		b = uploadPhoto(path);
		break;
	    case ACTION_PHONE_ACTIVATION:
		// Both phone activation codes, ACTION_PHONE_ACTIVATION and
		// ACTION_REQUEST_PHONE_ACTIVATION, lead to the same handler with the same argument.
		b = requestPhoneActivation(intent.getSerializableExtra(NetworkService.EXTRA_OBJECT));
		break;
	    case ACTION_REQUEST_PHONE_ACTIVATION:
		b = requestPhoneActivation(intent.getSerializableExtra(NetworkService.EXTRA_OBJECT));
		break;
	    case ACTION_REQUEST_PHONE_VALIDATION:
		b = requestPhoneValidation(intent.getSerializableExtra(NetworkService.EXTRA_OBJECT));
		break;
	    case ACTION_REQUEST_MERCHAND_BY_URL:
		b = requestMerchandByUrl(intent.getStringExtra(NetworkService.EXTRA_OBJECT));
		break;
	    case ACTION_VALIDATION:
		Serializable userData = intent.getSerializableExtra(NetworkService.EXTRA_OBJECT);
		b = validateUser(userData);
		break;
	    case ACTION_REGISTRATION:
		userData = intent.getSerializableExtra(NetworkService.EXTRA_OBJECT);
		b = registerUser(userData);
		break;
	    case ACTION_GET_CITY_LIST:
		int regionId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
		b = getCityList(regionId);
		break;
	    case ACTION_GET_REGION_LIST:
		int countryId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
		b = getRegionList(countryId);
		break;
	    case ACTION_GET_COUNTRY_LIST:
		b = getCountryList();
		break;
	    default:
		b = getDefaultBundle();
		break;
	}
	return b;
    }

    /**
     * Calls a market endpoint through RestClient directly rather than through Processor, with
     * caching off so each call sees the latest answer. Only a 200 reply whose JSON body holds a
     * "version" string counts as success. Any other status, or a body without that field, leaves
     * RESULT_ERROR and puts no version in the bundle.
     */
    private Bundle getAppVersion(){
        Bundle b = getDefaultBundle();

        RestClient client = new RestClient(this);
        client.setNoCache(true);
        // The store's host is a setting, so that a run can point it at this machine.
        client.setUrl(System.getProperty("dmbook5.market.root", "https://androidquery.appspot.com") + "/api/market?app=com.dm.dmbook5");

        com.dm.dmbook5.model.ApiResponse response = client.doGet();

        if (response.httpStatus == 200){
            try {
                JSONObject obj = new JSONObject(response.body);
                String ver = obj.getString("version");
                b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
                b.putString(NetworkService.EXTRA_OBJECT, ver);
            } catch (JSONException e) {
                Log.w(TAG, "Can not get app version");
                Log.w(TAG, Log.getStackTraceString(e));
            }
        }
        return b;
    }

    /**
     * The id is whatever the caller sent under EXTRA_OBJECT. Stats are cached only when isValid is
     * true; otherwise the reply is an error and the database is unchanged.
     */
    private Bundle getCertificateStats(int offerId){
        Log.d(TAG, "getCertificateStats");
        Processor processor = new Processor(this);
        CertificateStats stats = processor.getCertificateStats(offerId);
        Bundle b = getDefaultBundle();
        if (stats.isValid()){
            DbCertificateHelper db = new DbCertificateHelper();
            db.insertCertificateStats(stats);
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle getPhonePrefixes(){
        Log.d(TAG, "getPhonePrefixes");
        Processor processor = new Processor(this);
        ArrayList<PhonePrefix> list = processor.getPhonePrefixes();
        DbLocationHelper db = new DbLocationHelper();
        // Each prefix is inserted as it arrives, with nothing cleared first. An empty list inserts
        // nothing and reports an error.
        for (PhonePrefix prefix: list){
            db.insertPhonePrefix(prefix);
        }

        Bundle b = getDefaultBundle();
        if (list.size() > 0){
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }

        return b;
    }

    private Bundle removeOrder(int merchantId){
        Log.d(TAG, "removeOrder");
        Processor processor = new Processor(this);
        com.dm.dmbook5.model.ApiResponse response = processor.removeOrder(merchantId);
        Bundle b = getDefaultBundle();
        // Status 409 is treated like 200, so the caller sees RESULT_OK for either.
        if (response.httpStatus == 200 || response.httpStatus == 409){
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle getOrderStatus(int merchantId){
        Log.d(TAG, "getOrderStatus");
        Processor processor = new Processor(this);
        // EXTRA_RESULT is left at RESULT_ERROR here. The answer is the boolean under EXTRA_OBJECT,
        // so a receiver must read that rather than the result code.
        boolean isActive = processor.getOrder(merchantId);
        Bundle b = getDefaultBundle();
        b.putBoolean(NetworkService.EXTRA_OBJECT, isActive);

        return b;
    }

    private Bundle makeOrder(int merchantId){
        Log.d(TAG, "makeOrder");
        Processor processor = new Processor(this);
        Order order = processor.makeOrder(merchantId);
        Bundle b = getDefaultBundle();

        // A valid order is stored before the reply is sent. An invalid one is not stored, and its
        // ApiError goes back for the caller to show.
        if (order.isValid()){
            DbMerchantHelper db = new DbMerchantHelper();
            db.insertOrder(order);
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        } else {
            b.putSerializable(NetworkService.EXTRA_OBJECT, order.apiError);
        }

        return b;
    }

    private Bundle recover(){
        Log.d(TAG, "recover");
        Processor processor = new Processor(this);
        String recoverUrl = processor.recover();
        Bundle b = getDefaultBundle();
        // Both null and an empty string count as failure.
        if (recoverUrl != null && !recoverUrl.equals("")){
            b.putString(NetworkService.EXTRA_OBJECT, recoverUrl);
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle logout() {
        Log.d(TAG, "logout");
        Processor processor = new Processor(this);
        com.dm.dmbook5.model.ApiResponse response = processor.logout();
        Bundle b = getDefaultBundle();
        // Only 204 counts as a completed logout, and no local data is changed here.
        if (response.httpStatus == 204) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle getGcmInfo(){
        Log.d(TAG, "getGCM");
        Processor processor = new Processor(this);
        String id = processor.getGcmInfo();
        Bundle b = getDefaultBundle();

        // Success is reported unconditionally. If the processor returns null for the id, that null
        // is what goes into the bundle.
        b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        b.putString(NetworkService.EXTRA_OBJECT, id);

        return b;
    }

    private Bundle deleteCustomCard(int id) {
        Log.d(TAG, "deleteCustomCard");
        Processor processor = new Processor(this);
        com.dm.dmbook5.model.ApiResponse response = processor.deleteCustomCard(id);
        Bundle b = getDefaultBundle();

        // The local row is deleted only after the server confirms with 204, so a failed request
        // leaves the card in the cache.
        if (response.httpStatus == 204) {
            DbCustomCardHelper db = new DbCustomCardHelper();
            db.deleteCustomCard(id);
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle unregisterGSM() {
        Log.d(TAG, "unregisterGSM");
        Processor processor = new Processor(this);
        Bundle b = getDefaultBundle();
        com.dm.dmbook5.model.ApiResponse response = processor.unregisterGSM();
        // The device-side GCM unregistration and the registered-on-server flag change only after
        // the server accepts the removal with 204. Otherwise both stay as they were.
        if (response.httpStatus == 204) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
            GCMRegistrar.unregister(this);
            GCMRegistrar.setRegisteredOnServer(this, false);
        }
        return b;
    }

    private Bundle registerGSM(String id) {
        Log.d(TAG, "registerGSM");
        Processor processor = new Processor(this);
        Bundle b = getDefaultBundle();
        com.dm.dmbook5.model.ApiResponse response = processor.registerGSM(id);
        // Only 201 counts. On success this call records through GCMRegistrar that the server now
        // holds the registration.
        if (response.httpStatus == 201) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
            GCMRegistrar.setRegisteredOnServer(this, true);
        }

        return b;
    }

    private Bundle getInvite() {
        Log.d(TAG, "getInvite");
        Processor processor = new Processor(this);
        String message = processor.getInvite();
        Bundle b = getDefaultBundle();

        // An empty message is reported as a failure.
        if (message.length() > 0) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
            b.putString(NetworkService.EXTRA_OBJECT, message);

        }
        return b;
    }

    private Bundle getInviteUrl() {
        Log.d(TAG, "getInvite");
        Processor processor = new Processor(this);
        String url = processor.getInviteQrData();
        Bundle b = getDefaultBundle();

        // Any non-null value counts as success, including an empty string.
        if (url != null) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
            b.putString(NetworkService.EXTRA_OBJECT, url);

        }

        return b;
    }

    private Bundle getCustomBrandList() {
        Log.d(TAG, "getCustomBrandList");
        Processor processor = new Processor(this);
        ArrayList<CustomBrand> list = processor.getCustomBrandList();
        DbCustomCardHelper db = new DbCustomCardHelper();
        // Brands are inserted one by one over what is cached, without clearing. An empty reply
        // keeps the old rows and reports an error.
        for (CustomBrand customBrand : list) {
            db.insertCustomBrand(customBrand);
        }
        Bundle b = getDefaultBundle();

        if (list.size() > 0) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle getCustomCardList() {
        Log.d(TAG, "getCustomCardList");
        Processor processor = new Processor(this);
        ArrayList<CustomCard> list = processor.getCustomCardList();
        DbCustomCardHelper db = new DbCustomCardHelper();
        // Cards are inserted over the cached ones without clearing. An empty reply keeps the old
        // rows and reports an error.
        for (CustomCard customCard : list) {
            db.insertCustomCard(customCard);
        }
        Bundle b = getDefaultBundle();

        if (list.size() > 0) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle addCustomCard(Serializable cardExtra) {
        Log.d(TAG, "addCustomCard");
        // The cast needs EXTRA_OBJECT to hold a CustomCard. Only status 204 is success, and the
        // local custom card cache is not written here.
        CustomCard customCard = (CustomCard) cardExtra;
        Processor processor = new Processor(this);
        com.dm.dmbook5.model.ApiResponse response = processor.addCustomCard(customCard);
        Bundle b = getDefaultBundle();

        if (response.httpStatus == 204) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle saveCustomCard(Serializable cardExtra) {
        Log.d(TAG, "saveCustomCard");
        // Same contract as addCustomCard, with a different server call: the extra must be a
        // CustomCard, only 204 counts, and nothing is cached locally.
        CustomCard customCard = (CustomCard) cardExtra;
        Processor processor = new Processor(this);
        Bundle b = getDefaultBundle();
        com.dm.dmbook5.model.ApiResponse response = processor.saveCustomCard(customCard);

        if (response.httpStatus == 204) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle getCertificateDetails(int certificateId) {
        Log.d(TAG, "getCertificateDetails");
        Processor processor = new Processor(this);
        Certificate certificate = processor.getCertificateDetails(certificateId);
        Bundle b = getDefaultBundle();

        // Null means failure. A non-null certificate is written through updateCertificate before
        // success is reported.
        if (certificate != null) {
            DbCertificateHelper db = new DbCertificateHelper();
            db.updateCertificate(certificate);
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle getBalance() {
        Log.d(TAG, "getBalance");
        Processor processor = new Processor(this);
        Balance balance = processor.getBalance();
        Bundle b = getDefaultBundle();
        if (balance != null) {
            // The balance goes back as the string the model holds, without parsing.
            b.putString(EXTRA_OBJECT, balance.balance);
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle buyCertificate(int offerId) {
        Log.d(TAG, "buyCertificate");
        Processor processor = new Processor(this);
        BaseModel baseModel = processor.buyCertificate(offerId);
        Bundle b = getDefaultBundle();

        if (baseModel.isValid()) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
            // For example, a valid purchase whose location is null stores 0 under
            // CERTIFICATE_ID_SETTING, replacing any earlier id. Otherwise the id comes from
            // Processor.getCertificateIdFromShortUrl applied to the location.
            int certificateId = 0;
            if (baseModel.location != null) {
                certificateId = Processor.getCertificateIdFromShortUrl(baseModel.location);
            }
            defaultSharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            preferenceEditor = defaultSharedPreferences.edit();
            preferenceEditor.putInt(CERTIFICATE_ID_SETTING, certificateId);
            // commit writes synchronously; that happens here on a worker thread, not the main
            // thread.
            preferenceEditor.commit();
        } else {
            // On failure the ApiError goes back and the stored certificate id is left unchanged.
            b.putSerializable(EXTRA_OBJECT, baseModel.apiError);
        }
        return b;
    }

    private Bundle getCertificateList(Intent intent) {
        Log.d(TAG, "getCertificateList");
        // The list starts empty so the size check at the end holds for every branch.
        ArrayList<Certificate> list = new ArrayList<Certificate>();
        DbCertificateHelper db = new DbCertificateHelper();
        Bundle b = getDefaultBundle();

        Processor processor = new Processor(this);
        int filterType = intent.getIntExtra(EXTRA_FILTER_TYPE, -1);
        switch (filterType) {
            // One offer's certificates, and the full list in the default branch, are inserted over
            // the cache without clearing anything.
            case NetworkService.FILTER_OFFER:
                int offerId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
                list = processor.getCertificateListByOffer(offerId);
                for (Certificate certificate : list) {
                    db.insertCertificate(certificate);
                }
                break;
            // For the current, expired and used lists, an answered list replaces the old membership,
            // even when it is empty. A failed request (null) keeps the previously cached list.
            case NetworkService.FILTER_CURRENT:
                list = processor.getCertificateListCurrent();
                if (list != null) {
                    db.clearCurrentCertificates();
                } else {
                    list = new ArrayList<Certificate>();
                }
                for (Certificate certificate : list) {
                    db.insertCertificate(certificate);
                    db.certificateAsCurrent(certificate);
                }
                break;
            case NetworkService.FILTER_EXPIRED:
                list = processor.getCertificateListExpired();
                if (list != null) {
                    db.clearExpiredCertificates();
                } else {
                    list = new ArrayList<Certificate>();
                }
                for (Certificate certificate : list) {
                    db.insertCertificate(certificate);
                    db.certificateAsExpired(certificate);
                }
                break;
            case NetworkService.FILTER_USED:
                list = processor.getCertificateListUsed();
                if (list != null) {
                    db.clearUsedCertificates();
                } else {
                    list = new ArrayList<Certificate>();
                }
                for (Certificate certificate : list) {
                    db.insertCertificate(certificate);
                    db.certificateAsUsed(certificate);
                }
                break;
            default:
                list = processor.getCertificateList();
                for (Certificate certificate : list) {
                    db.insertCertificate(certificate);
                }
                break;

        }
        // The filter is echoed back. RESULT_OK needs a non-empty list, so a current list that the
        // server answers as empty still clears the cache but reports RESULT_ERROR.
        b.putInt(EXTRA_FILTER_TYPE, filterType);
        if (list.size() > 0) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle getShopDetails(int shopId) {
        Log.d(TAG, "getShopDetails");
        Processor processor = new Processor(this);
        Shop shop = processor.getShopDetails(shopId);
        Bundle b = getDefaultBundle();

        // Only a valid shop updates the cache.
        if (shop.isValid()) {
            DbMerchantHelper db = new DbMerchantHelper();
            db.updateShop(shop);
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle getShopList(Intent intent) {
        Log.d(TAG, "getShopList");
        ArrayList<Shop> list = new ArrayList<Shop>();
        int filterType = intent.getIntExtra(EXTRA_FILTER_TYPE, -1);
        Processor processor = new Processor(this);
        Bundle b = getDefaultBundle();
        int offerId, merchantId;
        DbMerchantHelper db;
        switch (filterType) {
            case NetworkService.FILTER_MERCHANT:
                merchantId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
                list = processor.getShopList(merchantId);
                db = new DbMerchantHelper();
                // For each shop stored, details are requested through NetworkServiceHelper with a
                // null callback. A list of 5 shops therefore triggers 5 further detail requests
                // from within this worker.
                for (Shop shop : list) {
                    db.insertShop(shop);
                    NetworkServiceHelper.getInstance(getApplication().getApplicationContext())
                            .requestShopDetails(null, shop.id);
                }
                break;
            case NetworkService.FILTER_OFFER:
                offerId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
                list = processor.getShopListByOffer(offerId);
                db = new DbMerchantHelper();
                for (Shop shop : list) {
                    db.insertShop(shop);
                    // Shops listed for an offer are also linked to that offer. The merchant-only
                    // branch stores shops without any offer link.
                    db.linkShopOffer(shop, offerId);
                    NetworkServiceHelper.getInstance(getApplication().getApplicationContext())
                            .requestShopDetails(null, shop.id);
                }
                break;
            case NetworkService.FILTER_OFFER_AND_MERCHANT:
                offerId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
                merchantId = intent.getIntExtra(NetworkService.EXTRA_OBJECT2, 0);

                list = processor.getShopListByOfferAndMerchant(offerId, merchantId);
                db = new DbMerchantHelper();
                for (Shop shop : list) {
                    db.insertShop(shop);
                    db.linkShopOffer(shop, offerId);
                    NetworkServiceHelper.getInstance(getApplication().getApplicationContext())
                            .requestShopDetails(null, shop.id);
                }
                break;
            // An unknown filter sends no request and reports an error.
            default:
                break;
        }
        b.putInt(EXTRA_FILTER_TYPE, filterType);
        if (list.size() > 0) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle getCard() {
        Log.d(TAG, "getCard");
        Processor processor = new Processor(this);
        Card card = processor.getCard();
        Bundle b = getDefaultBundle();
        // There are three outcomes. A locked card returns RESULT_LOCED with the card's detail text
        // under EXTRA_MESSAGE and is not saved. Any other non-null card is saved and reported OK.
        // Null sets RESULT_ERROR.
        if (card != null && card.onLocked == true) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_LOCED);
            b.putString(EXTRA_MESSAGE, card.detail);
        } else if (card != null ){
            DbHelper db = new DbHelper(this);
            db.saveCard(card);
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        } else {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_ERROR);
        }
        return b;
    }


    private Bundle merchantAddToFavorite(int id) {
        Log.d(TAG, "addMerchantToFavorite");
        Processor processor = new Processor(this);
        boolean result = processor.addMerchantToFavorite(id);
        Bundle b = getDefaultBundle();
        // The local favorite flag changes only after the server call returns true.
        if (result) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);

            DbMerchantHelper db = new DbMerchantHelper();
            db.markAsFavorite(id);
        }
        return b;
    }

    private Bundle merchantRemoveFavorite(int id) {
        Log.d(TAG, "merchantRemoveFavorite");
        Processor processor = new Processor(this);
        boolean result = processor.removeMerchantFavorite(id);
        Bundle b = getDefaultBundle();
        // The favorite is removed locally only after the server call returns true, so a failure
        // keeps the cached flag.
        if (result) {
            DbMerchantHelper db = new DbMerchantHelper();
            db.removeFavoriteMerchant(id);
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }

        return b;
    }

    private Bundle getOfferDetails(int offerId) {
        Log.d(TAG, "getOfferDetails");
        Processor processor = new Processor(this);
        Offer offer = processor.getOfferDetails(offerId);
        Bundle b = getDefaultBundle();
        // Null means failure. A non-null offer is written through updateOffer before success is
        // reported.
        if (offer != null) {
            DbOffersHelper db = new DbOffersHelper();
            db.updateOffer(offer);
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle getMerchantDetails(int merchantId) {
        Log.d(TAG, "getMerchantDetails");
        Processor processor = new Processor(this);
        Merchant merchant = processor.getMerchantDetails(merchantId);
        Bundle b = getDefaultBundle();
        // Null means failure. A non-null merchant is written through updateMerchant before success
        // is reported.
        if (merchant != null) {
            DbMerchantHelper db = new DbMerchantHelper();
            db.updateMerchant(merchant);
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle getMerchantCategories() {
        Log.d(TAG, "getMerchantCategories");
        Processor processor = new Processor(this);
        ArrayList<Category> categoryList = processor.getMerchantCategories();
        Bundle b = getDefaultBundle();
        DbMerchantHelper db = new DbMerchantHelper();
        // The cached categories are cleared before the reply is checked, so a failed or empty
        // reply leaves no merchant categories cached.
        db.clearMerchantCategories();

        if (categoryList.size() > 0) {
            for (Category category : categoryList) {
                db.insertMerchantCategory(category);
            }
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle getOfferCategories() {
        Log.d(TAG, "getOfferCategories");
        Processor processor = new Processor(this);
        ArrayList<Category> categoryList = processor.getOfferCategories();
        Bundle b = getDefaultBundle();
        DbOffersHelper db = new DbOffersHelper();
        // Offer categories are cleared before the size check, so an empty reply leaves none
        // cached.
        db.clearOfferCategories();

        if (categoryList.size() > 0) {
            for (Category category : categoryList) {
                db.insertOfferCategory(category);
            }
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }

    private Bundle getMerchantList(Intent intent) {
        Log.d(TAG, "getMerchantCatalog");
        ArrayList<Merchant> catalog = new ArrayList<Merchant>();
        int filterType = intent.getIntExtra(EXTRA_FILTER_TYPE, -1);
        Processor processor = new Processor(this);
        int searchId;
        long lSearchId;
        DbMerchantHelper db = new DbMerchantHelper();

        // The cached merchant list is cleared before the request is made, for every filter type but
        // FILTER_OFFER. A failed or empty response therefore leaves the list empty. One offer's
        // merchants are read through the merchant-offer links, so they are added to what the other
        // offer pages stored.
        if (filterType != NetworkService.FILTER_OFFER) {
            db.clearMerchantList();
        }

        Bundle b = getDefaultBundle();

        switch (filterType) {
            case NetworkService.FILTER_SEARCH:
                String text = intent.getStringExtra(NetworkService.EXTRA_OBJECT);
                // If encoding throws, the query goes out as an empty string, while the local links
                // still use the original text.
                String encodedText = "";
                try {
                    encodedText = URLEncoder.encode(text, "UTF-8");
                } catch (Exception e) {
                    Log.e(TAG, "getMerchantList(FILTER_SEARCH): can't encode text: " + text, e);
                }

                catalog = processor.getMerchantListBySearch(encodedText);
                db.insertMerchantList(catalog);
                for (Merchant merchant : catalog) {
                    // линкуем по оригинальному тексту
                    db.linkMerchantSearch(merchant.id, text);
                }
                break;
            case NetworkService.FILTER_CATEGORY:
                // The category id is read with getIntExtra here, unlike the subcategory branch,
                // which reads a long.
                searchId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
                catalog = processor.getMerchantListByCategoryId(searchId);
                db.insertMerchantList(catalog);
                for (Merchant merchant : catalog) {
                    db.linkMerchantCategory(merchant.id, searchId);
                }
                break;
            case NetworkService.FILTER_FAVORITES:
                catalog = processor.getMerchantListFavorite();
                db.insertMerchantList(catalog);
                for (Merchant merchant : catalog) {
                    // Favorites are marked on rows that were just reinserted, since the merchant
                    // list was cleared above.
                    db.markAsFavorite(merchant.id);
                }
                break;
            case NetworkService.FILTER_ONLINE:
                catalog = processor.getMerchantListOnline();
                db.insertMerchantList(catalog);
                for (Merchant merchant : catalog) {
                    // Every merchant from the online list is flagged through markAsService.
                    db.markAsService(merchant.id);
                }
                break;
            case NetworkService.FILTER_OFFER:
                searchId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
                catalog = processor.getMerchantListByOffer(searchId);
                db.insertMerchantList(catalog);
                for (Merchant merchant : catalog) {
                    db.linkMerchantOffer(merchant.id, searchId);
                }
                break;
            case NetworkService.FILTER_SUBCATEGORY:
                // Subcategory ids are read with getLongExtra, so the sender must put a long. An
                // int stored under EXTRA_OBJECT reads as the default 0 because of the type
                // mismatch.
                lSearchId = intent.getLongExtra(NetworkService.EXTRA_OBJECT, 0);
                catalog = processor.getMerchantListBySubCategoryId(lSearchId);
                db.insertMerchantList(catalog);
                for (Merchant merchant : catalog) {
                    db.linkMerchantSubcategory(merchant.id, lSearchId);
                }
                break;
            default:
                catalog = processor.getMerchantList();
                db.insertMerchantList(catalog);
                break;
        }
        // The filter is echoed back, and RESULT_OK is set only when the server returned at least
        // one merchant.
        b.putInt(EXTRA_FILTER_TYPE, filterType);
        if (catalog.size() > 0) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }
        return b;
    }


    private Bundle login(Serializable session) {
        Log.d(TAG, "login");
        Session newSession = (Session) session;
        Processor processor = new Processor(this);
        newSession = processor.login(newSession);
        Bundle b = getDefaultBundle();

        // Only a valid session is stored. Success also returns the session's location under the
        // literal key "location"; failure returns the session's ApiError.
        if (newSession.isValid()) {
            DbHelper db = new DbHelper(this);
            db.setSession(newSession);
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
            b.putString("location", newSession.location);
        } else {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_ERROR);
            b.putSerializable(NetworkService.EXTRA_OBJECT, newSession.apiError);
        }

        return b;
    }

    private Bundle getOfferList(Intent intent) {
        Log.d(TAG, "getOffers");
        ArrayList<Offer> catalog = new ArrayList<Offer>();
        int filterType = intent.getIntExtra(EXTRA_FILTER_TYPE, -1);
        Processor processor = new Processor(this);
        int searchId;
        long lSearchId;
        // Cached offers are never cleared here. Each branch inserts over what is stored and adds
        // its own links.
        DbOffersHelper db = new DbOffersHelper();
        Bundle b = getDefaultBundle();

        switch (filterType) {
            case NetworkService.FILTER_SUBCATEGORY:
                lSearchId = intent.getLongExtra(NetworkService.EXTRA_OBJECT, 0);
                catalog = processor.getOfferListBySubCategoryId(lSearchId);
                db.insertOfferList(catalog);
                for (Offer offer : catalog) {
                    db.linkOfferSubcategory(offer.id, lSearchId);
                }
                break;

            case NetworkService.FILTER_MERCHANT:
                searchId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
                catalog = processor.getOffersByMerchant(searchId);
                DbMerchantHelper dbM = new DbMerchantHelper();
                db.insertOfferList(catalog);
                for (Offer offer : catalog) {
                    // The merchant id comes first and the offer id second, the same order used by
                    // the merchant list's offer branch.
                    dbM.linkMerchantOffer(searchId, offer.id);
                }
                break;

            case NetworkService.FILTER_CATEGORY:
                searchId = intent.getIntExtra(NetworkService.EXTRA_OBJECT, 0);
                catalog = processor.getOfferListByCategoryId(searchId);
                db.insertOfferList(catalog);
                for (Offer offer : catalog) {
                    db.linkOfferCategory(offer.id, searchId);
                }
                break;

            case NetworkService.FILTER_SEARCH:
                String text = intent.getStringExtra(NetworkService.EXTRA_OBJECT);
                String encodedText = "";
                try {
                    encodedText = URLEncoder.encode(text, "UTF-8");
                } catch (Exception e) {
                    Log.e(TAG, "getOfferList(FILTER_SEARCH): can't encode text: " + text, e);
                }
                catalog = processor.getOfferListBySearch(encodedText);
                db.insertOfferList(catalog);
                for (Offer offer : catalog) {
                    // Offers are linked to the unencoded search text, even when the request used
                    // the encoded or empty form.
                    db.linkOfferSearch(offer.id, text);
                }
                break;

            case NetworkService.FILTER_RAW:
                String url = intent.getStringExtra(NetworkService.EXTRA_OBJECT);
                // Results fetched by URL are not cached. The list itself goes back under
                // EXTRA_OBJECT, and ArrayList is Serializable.
                catalog = processor.getOfferListByUrl(url);
                b.putSerializable(NetworkService.EXTRA_OBJECT, catalog);
                break;
            default:
                catalog = processor.getOfferList();
                db.insertOfferList(catalog);
                break;
        }
        // The filter is echoed back, and RESULT_OK is set only for a non-empty list.
        b.putInt(EXTRA_FILTER_TYPE, filterType);
        if (catalog.size() > 0) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        }

        return b;
    }

    private Bundle getProfile() {
        Log.d(TAG, "getProfile");
        Processor processor = new Processor(this);
        Profile profile = processor.getProfile();
        Bundle b = getDefaultBundle();


        // Only a valid profile is saved locally. An invalid one returns its ApiError.
        if (profile.isValid()) {
            DbProfileHelper db = new DbProfileHelper();
            db.saveProfile(profile);
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        } else {
            b.putSerializable(NetworkService.EXTRA_OBJECT, profile.apiError);
        }
        return b;
    }

    private Bundle saveProfile(Serializable profileExtra) {
        Log.d(TAG, "saveProfile");
        Profile profile = (Profile) profileExtra;
        Processor processor = new Processor(this);
        com.dm.dmbook5.model.ApiResponse response = processor.saveProfile(profile);
        Bundle b = getDefaultBundle();

        // clearDatabase(false) runs only after the server accepts the profile with 204, so a
        // failed save leaves local data as it was.
        if (response.httpStatus == 204) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
            DbHelper db = new DbHelper(this);
            db.clearDatabase(false);
        }
        return b;
    }

    private Bundle uploadPhoto(Uri selectedImageUri) {
        Log.d(TAG, "uploadPhoto");
        Processor processor = new Processor(this);
        processor.uploadPhoto(selectedImageUri);
        Bundle b = getDefaultBundle();

        // Success is reported whatever the upload outcome, because the processor's result is not
        // read.
        b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        return b;
    }

    private Bundle registerUser(Serializable userData) {
        Log.d(TAG, "registerUser");
        RegistrationForm user = (RegistrationForm) userData;
        Processor processor = new Processor(this);
        Session session = processor.registerUser(user);
        Bundle b = getDefaultBundle();
        // The session goes back in both cases, so the caller can read its details on failure.
        if (session.isValid()) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        } else {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_ERROR);
        }
        b.putSerializable(NetworkService.EXTRA_OBJECT, session);

        return b;
    }

    private Bundle requestPhoneActivation(Serializable userData) {
        Log.d(TAG, "requestPhoneActivation");
        PhoneForm phone = (PhoneForm) userData;

        Processor processor = new Processor(this);
        ApiError response = processor.requestPhoneActivation(phone);
        // EXTRA_RESULT stays at RESULT_ERROR. The caller judges the outcome from the returned
        // ApiError.
        Bundle b = getDefaultBundle();
        b.putSerializable(NetworkService.EXTRA_OBJECT, response);

        return b;
    }

    private Bundle requestPhoneValidation(Serializable userData) {
        Log.d(TAG, "requestPhoneActivation");
        VerifyForm code = (VerifyForm) userData;

        Processor processor = new Processor(this);
        ApiError response = processor.requestPhoneValidation(code);
        // As with activation, the result code stays at error, and the outcome is carried only by
        // the ApiError.
        Bundle b = getDefaultBundle();
        b.putSerializable(NetworkService.EXTRA_OBJECT, response);

        return b;
    }

    private Bundle requestMerchandByUrl(String userData) {
        Log.d(TAG, "requestMerchandByUrl");
        Processor processor = new Processor(this);
        Merchant response = processor.getMerchandByUrl(userData);
        Bundle b = getDefaultBundle();
        // The merchant, possibly null, is the whole answer; EXTRA_RESULT stays at RESULT_ERROR.
        b.putSerializable(NetworkService.EXTRA_OBJECT, response);

        return b;
    }

    private Bundle validateUser(Serializable userData) {
        Log.d(TAG, "validateUser");
        RegistrationForm user = (RegistrationForm) userData;

        DbRegistrationHelper db = new DbRegistrationHelper();
        // The form is stored locally before the server check, so it is kept even if the request
        // fails.
        db.saveRegistrationForm(user);

        Processor processor = new Processor(this);
        Session session = processor.validateFields(user);
        Bundle b = getDefaultBundle();
        b.putSerializable(NetworkService.EXTRA_OBJECT, session);
        // RESULT_OK is set whatever the server said. The returned session holds the validation
        // outcome.
        b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);

        return b;
    }

    private Bundle getCityList(int id) {
        Log.d(TAG, "getCityList");
        Processor processor = new Processor(this);
        ArrayList<City> cityList = processor.getCityList(id);

        DbLocationHelper db = new DbLocationHelper();
        for (City city : cityList) {
            // Each city is linked to the requested region id. Success is reported even for an
            // empty list.
            db.insertCity(city);
            db.linkCityRegion(city.id, id);
        }

        Bundle b = getDefaultBundle();
        b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);

        return b;
    }

    private Bundle getRegionList(int id) {
        Log.d(TAG, "getRegionList");
        Processor processor = new Processor(this);
        ArrayList<Region> regionList = processor.getRegionList(id);

        DbLocationHelper db = new DbLocationHelper();
        for (Region region : regionList) {
            // Each region is linked to the requested country id, and success is reported even when
            // no regions arrive.
            db.insertRegion(region);
            db.linkRegionCountry(region.id, id);
        }

        Bundle b = getDefaultBundle();
        b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);

        return b;

    }

    private Bundle getCountryList() {
        Log.d(TAG, "getCountryList");
        Processor processor = new Processor(this);
        ArrayList<Country> countryList = processor.getCountryList();

        DbLocationHelper db = new DbLocationHelper();
        for (Country country : countryList) {
            // Countries are inserted over the cache without clearing, and success is reported even
            // for an empty list.
            db.insertCountry(country);
        }

        Bundle b = getDefaultBundle();
        b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);

        return b;
    }

    private Bundle getCitySearchList(String key, float lat, float lon){
        Log.d(TAG, "getCitySearchList");
        Processor processor = new Processor(this);
        ArrayList<City> cityList = processor.getCitySearchList(key, lat, lon);

        // Пока ничего не делаем с city list, только передаем его на экран для использования

        Bundle b = getDefaultBundle();
        // The key is echoed back so the screen can match a reply to its query. Searches run on
        // separate workers and can finish out of order.
        b.putString(EXTRA_KEY_WORD, key);
        b.putSerializable(NetworkService.EXTRA_OBJECT, cityList);
        b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);

        return b;
    }

    private Bundle setProfile(Serializable userData){
        Log.d(TAG, "setProfile");
        Profile profile = (Profile) userData;
        Processor processor = new Processor(this);
        Session session = processor.setProfile(profile);
        Bundle b = getDefaultBundle();
        // The session goes back whether or not it is valid, so the caller can inspect its details.
        if (session.isValid()) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        } else {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_ERROR);
        }
        b.putSerializable(NetworkService.EXTRA_OBJECT, session);
        return b;
    }

    private Bundle changePassword(Serializable userData){
        Log.d(TAG, "setProfile");
        ChangePasswordForm pswd = (ChangePasswordForm) userData;
        Processor processor = new Processor(this);
        Session session = processor.changePassword(pswd);
        Bundle b = getDefaultBundle();
        // The session is returned in both cases, and only validity decides the result code.
        if (session.isValid()) {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_OK);
        } else {
            b.putInt(EXTRA_RESULT, NetworkService.RESULT_ERROR);
        }
        b.putSerializable(NetworkService.EXTRA_OBJECT, session);
        return b;
    }

    private Bundle requestEmail(boolean onDelete){
        Log.d(TAG, "requestEmail");
        Processor processor = new Processor(this);
        EmailForm emailForm = processor.requestEmail(onDelete);
        Bundle b = getDefaultBundle();
        // EXTRA_RESULT stays at RESULT_ERROR. The returned EmailForm is the only answer.
        b.putSerializable(NetworkService.EXTRA_OBJECT, emailForm);
        return b;
    }

    private Bundle requestOnNewEmail(Serializable email){
        Log.d(TAG, "requestEmail");
        Processor processor = new Processor(this);
        EmailForm emailForm = processor.setNewEmail((EmailForm) email);
        Bundle b = getDefaultBundle();
        // EXTRA_RESULT stays at RESULT_ERROR, and the caller reads the returned EmailForm.
        b.putSerializable(NetworkService.EXTRA_OBJECT, emailForm);
        return b;
    }

    /**
     * Every handler starts from this bundle, so a reply reports failure unless the handler sets
     * RESULT_OK or RESULT_LOCED explicitly.
     */
    private Bundle getDefaultBundle() {
	Bundle b = new Bundle();
	b.putInt(EXTRA_RESULT, NetworkService.RESULT_ERROR);
	return b;
    }

}
