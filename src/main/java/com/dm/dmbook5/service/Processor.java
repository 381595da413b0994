/*
 * Connects the NetworkService workers to RestClient. Each public method builds a URL from ROOT
 * plus a path, sends it through one of the get, post, put or delete helpers, and turns the answer
 * into a model with the parse helpers. The helpers never throw: a failed request comes back as an
 * empty ApiResponse, which isSuccess rejects and parseError turns into a readable ApiError. The
 * only shared state is the optional Context, which supplies the stored session, the filter city
 * and the local GCM id. Without a context, getSession gives null and catalogue lists are not
 * filtered. List answers are objects whose "results" array getItems walks with a Parser for each
 * type.
 */
package com.dm.dmbook5.service;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dm.dmbook5.BuildConfig;
import com.dm.dmbook5.db.DbHelper;
import com.dm.dmbook5.model.ApiError;
import com.dm.dmbook5.model.ApiResponse;
import com.dm.dmbook5.model.Balance;
import com.dm.dmbook5.model.BaseModel;
import com.dm.dmbook5.model.Captcha;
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
import com.dm.dmbook5.utils.LocationHelper;
import com.dm.dmbook5.utils.Utils;
import com.google.android.gcm.GCMRegistrar;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * REST logic of the app: builds the API URLs, calls RestClient and turns the JSON answers into
 * models. Every public method catches its own failures, so a NetworkService worker always gets an
 * answer: lists come back empty, single objects as documented per method.
 */
public class Processor {

    /**
     * Class.toString yields "class " followed by the full class name, and that string is used as
     * the log tag.
     */
    private static final String TAG = Processor.class.toString();

    /**
     * System property that points the app at an API server, e.g. "http://127.0.0.1:8080".
     */
    private static final String ROOT_PROPERTY = "dmbook5.api.root";

    /**
     * Used when the system property is missing or blank.
     */
    private static final String DEFAULT_ROOT = "http://m-api.appsrv.example";

    /**
     * Scheme and host of the API, without a trailing slash. Every API path hangs off it.
     */
    public static final String ROOT = readRoot();

    /**
     * Sent by RestClient as "DM-Authorization: dmapptoken <token>"; the server checks the same
     * constant.
     */
    private static final String APP_TOKEN = "dm-android-5f2c9e71";

    /**
     * Each pattern captures the digits after its resource segment anywhere in the URL, because
     * find is used instead of matches. For example, ".../merchants/42/offers/" gives 42 for
     * MERCHANT_ID.
     */
    private static final Pattern MERCHANT_ID = Pattern.compile("/merchants/(\\d+)");
    private static final Pattern OFFER_ID = Pattern.compile("/offers/(\\d+)");
    private static final Pattern CERTIFICATE_ID = Pattern.compile("/certificates/(\\d+)");
    private static final Pattern SHOP_ID = Pattern.compile("/shops/(\\d+)");

    /** Locked card: the server answers 423 Locked with a detail text. */
    private static final int SC_LOCKED = 423;

    // Keys without a FIELD_ constant in the models
    private static final String KEY_URL = "url";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TEXT = "text";
    private static final String KEY_PHONE_PREFIX = "phone_prefix";
    private static final String KEY_PHOTO_URLS = "photo_urls";
    private static final String KEY_PHOTO = "photo";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_PASSWORD = "password";
    /**
     * List answers wrap their items in an array under this key; see items().
     */
    private static final String KEY_LIST_ROOT = "results";
    private static final String KEY_DESCRIPTION = "description";

    /**
     * Null when built with the no-argument constructor. Every helper that needs it checks for that
     * and falls back: no session, city 0, no GCM id, or a RestClient without a context.
     */
    private Context context;

    public Processor(Context context) {
        this.context = context;
    }

    /**
     * Context-free and cheap: RestClient creates one per request only to read the app token.
     */
    public Processor() { }

    /**
     * Returns the same constant for every instance, with or without a context.
     */
    public String getAppToken() {
        return APP_TOKEN;
    }

    /**
     * Logs and returns the build mode ("DEBUG" or "RELEASE") together with the API root.
     */
    public static String getBuildMode() {
        // BuildConfig.DEBUG is fixed when the app is built, so the result never changes at run
        // time.
        String mode = BuildConfig.DEBUG ? "DEBUG" : "RELEASE";
        Log.d(TAG, "Build mode: " + mode + ", API root: " + ROOT);
        return mode;
    }

    /**
     * Returns 0 when the URL is null, has no merchants segment, or its number does not fit an int;
     * see idFromUrl.
     */
    public static int getMerchantIdFromShortUrl(String url) {
        return idFromUrl(MERCHANT_ID, url);
    }

    public static int getOfferIdFromShortUrl(String url) {
        return idFromUrl(OFFER_ID, url);
    }

    public static int getCertificateIdFromShortUrl(String url) {
        return idFromUrl(CERTIFICATE_ID, url);
    }

    public static int getShopIdFromShortUrl(String url) {
        return idFromUrl(SHOP_ID, url);
    }

    // ---------------------------------------------------------------------------------------
    // Registration and session
    // ---------------------------------------------------------------------------------------

    /**
     * Sends the registration form. The returned session always carries an ApiError (empty on
     * success) because the registration screen reads apiError.captcha unconditionally; success
     * is a non-null message.
     */
    public Session validateFields(RegistrationForm form) {
        // withCode is false, so form.code is never sent from here even when it is set.
        Session session = postRegistration(form, false);
        if (session.apiError == null) {
            // An empty error instead of null lets the screen read apiError.captcha without
            // failing. Its fieldErrors map is empty as well.
            session.apiError = emptyError();
        }
        return session;
    }

    /**
     * Same request as validateFields, plus the SMS code when set. Valid on 2xx.
     */
    public Session registerUser(RegistrationForm form) {
        // Unlike validateFields, apiError stays null on success, so isValid() is true.
        return postRegistration(form, true);
    }

    /**
     * Logs in by DIN/promo login or by phone, with the password and an optional captcha answer.
     * Fills in and returns the same session object.
     */
    public Session login(Session session) {
        if (session == null) {
            // A null argument gets a fresh session so that a result always comes back; it then
            // carries only what the answer supplies.
            session = new Session();
        }
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The login wins over the phone and only one of them is sent. When the login is empty,
            // the phone goes out as it is, even if it is null.
            if (!Utils.isEmpty(session.login)) {
                params.add(new BasicNameValuePair(Session.FIELD_LOGIN, session.login));
            } else {
                params.add(new BasicNameValuePair(Session.FIELD_PHONE, session.phone));
            }
            params.add(new BasicNameValuePair(Session.FIELD_PASSWORD, session.password));
            // The captcha pair is added only when the session holds a captcha id, such as one from
            // an earlier failed attempt.
            addCaptcha(params, session.captcha);

            // No stored session is attached, since this request is the one that creates a session.
            ApiResponse response = post("/session/", params, false);
            JSONObject json = isSuccess(response) ? object(response.body) : null;
            // Success needs both a 2xx status and a non-empty token; a 2xx answer without a token
            // is handled as an error.
            String token = (json != null) ? str(json, Session.FIELD_TOKEN) : null;
            if (!Utils.isEmpty(token)) {
                session.token = token;
                session.message = str(json, Session.FIELD_MESSAGE);
                session.location = str(json, Session.FIELD_LOCATION);
                // The answer's login field, or else its din field, replaces the login the user
                // typed. When both are empty the typed login is kept.
                String login = str(json, Session.FIELD_LOGIN);
                if (Utils.isEmpty(login)) {
                    login = str(json, Session.FIELD_DIN);
                }
                if (!Utils.isEmpty(login)) {
                    session.login = login;
                }
                String phone = str(json, Session.FIELD_PHONE);
                if (!Utils.isEmpty(phone)) {
                    session.phone = phone;
                }
                // Clears any error left from an earlier attempt with the same session object.
                session.apiError = null;
            } else {
                session.apiError = parseError(response);
            }
        } catch (Exception e) {
            Log.e(TAG, "login failed", e);
            // failure sets only detail, for example "Request failed: JSONException".
            session.apiError = failure(e);
        }
        return session;
    }

    /**
     * Deletes the current session on the server. 204 on success.
     */
    public ApiResponse logout() {
        // The stored session goes with the request, so the server can tell which session to drop.
        // A failed request gives an empty response.
        return delete("/session/", true);
    }

    /**
     * URL of the web page where a forgotten password is recovered, or null.
     */
    public String recover() {
        try {
            ApiResponse response = get(url("/session/recover/"), false);
            if (isSuccess(response)) {
                // A 2xx answer without a url key still gives null, because str returns null for
                // missing keys.
                return str(object(response.body), KEY_URL);
            }
        } catch (Exception e) {
            Log.e(TAG, "recover failed", e);
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Places
    // ---------------------------------------------------------------------------------------

    public ArrayList<Country> getCountryList() {
        ArrayList<Country> list = new ArrayList<Country>();
        // getItems' result is ignored, so a failed request and an empty answer both give an empty
        // list. Place lists are all fetched without a session.
        getItems(url("/countries/"), false, list, new Parser<Country>() {
            public Country parse(JSONObject o) {
                return parseCountry(o);
            }
        });
        return list;
    }

    public ArrayList<Region> getRegionList(int countryId) {
        ArrayList<Region> list = new ArrayList<Region>();
        // The country id goes straight into the path; the region's cities are fetched the same way
        // below.
        getItems(url("/countries/" + countryId + "/regions/"), false, list, new Parser<Region>() {
            public Region parse(JSONObject o) {
                return parseRegion(o);
            }
        });
        return list;
    }

    public ArrayList<City> getCityList(int regionId) {
        return getCities(url("/regions/" + regionId + "/cities/"));
    }

    /**
     * Searches cities by name when key is set, otherwise by distance from lat/lon (nearest
     * first).
     */
    public ArrayList<City> getCitySearchList(String key, float lat, float lon) {
        String url;
        // A non-empty key wins and lat/lon are ignored. The key is URL-encoded here, unlike the
        // catalogue searches, whose callers encode it.
        if (!Utils.isEmpty(key)) {
            url = url("/cities/?search=" + encode(key));
        } else {
            // Float.toString always writes a dot as the decimal separator, whatever the device
            // locale, for example "55.75".
            url = url("/cities/?lat=" + Float.toString(lat) + "&lon=" + Float.toString(lon));
        }
        return getCities(url);
    }

    public ArrayList<PhonePrefix> getPhonePrefixes() {
        ArrayList<PhonePrefix> list = new ArrayList<PhonePrefix>();
        getItems(url("/phone-prefixes/"), false, list, new Parser<PhonePrefix>() {
            public PhonePrefix parse(JSONObject o) {
                return parsePhonePrefix(o);
            }
        });
        return list;
    }

    // ---------------------------------------------------------------------------------------
    // Profile, e-mail, phone
    // ---------------------------------------------------------------------------------------

    /**
     * Never null; invalid (apiError set) when the profile could not be read.
     */
    public Profile getProfile() {
        Profile profile;
        try {
            ApiResponse response = get(url("/profile/"), true);
            if (isSuccess(response)) {
                // parseProfile works on an empty object when the body is not a JSON object. A 2xx
                // answer with an unreadable body therefore gives a valid but blank profile.
                profile = parseProfile(object(response.body));
            } else {
                profile = new Profile();
                profile.apiError = parseError(response);
            }
        } catch (Exception e) {
            Log.e(TAG, "getProfile failed", e);
            profile = new Profile();
            profile.apiError = failure(e);
        }
        return profile;
    }

    /**
     * Saves the profile fields. Valid on 2xx.
     */
    public Session setProfile(Profile profile) {
        Session session = new Session();
        try {
            // Only the status is checked; the body of the answer is not read.
            ApiResponse response = put("/profile/", profile.constructPostParams(), true);
            if (!isSuccess(response)) {
                session.apiError = parseError(response);
            }
        } catch (Exception e) {
            Log.e(TAG, "setProfile failed", e);
            session.apiError = failure(e);
        }
        return session;
    }

    /**
     * Same request as setProfile; the caller checks for 204.
     */
    public ApiResponse saveProfile(Profile profile) {
        try {
            // The raw response is returned; an exception while building the parameters gives an
            // empty ApiResponse, just as the request helpers return on failure.
            return put("/profile/", profile.constructPostParams(), true);
        } catch (Exception e) {
            Log.e(TAG, "saveProfile failed", e);
            return new ApiResponse();
        }
    }

    /**
     * Uploads the image behind the uri as the profile photo (multipart part "photo").
     */
    public void uploadPhoto(Uri uri) {
        try {
            Session session = getSession();
            // Only the path part of the uri is used as the file path.
            String path = getFilePath(uri);
            // The upload needs both a stored session and a path; without either nothing is sent,
            // and the void return gives the caller no signal.
            if (session == null || Utils.isEmpty(path)) {
                Log.e(TAG, "uploadPhoto: no session or no file for " + uri);
                return;
            }
            RestClient client = newClient(url("/profile/photo/"));
            client.setSession(session);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The part's value is the file path string, which doPhotoPost receives under the name
            // "photo".
            params.add(new BasicNameValuePair(KEY_PHOTO, path));
            client.doPhotoPost(params);
        } catch (Exception e) {
            Log.e(TAG, "uploadPhoto failed", e);
        }
    }

    /**
     * Valid on 2xx. On failure apiError.errors always holds a readable text.
     */
    public Session changePassword(ChangePasswordForm form) {
        Session session = new Session();
        try {
            ApiResponse response = post("/profile/password/", form.constructPostParams(), true);
            if (!isSuccess(response)) {
                ApiError error = parseError(response);
                // When the answer has no errors text, the joined field errors fill it, or else
                // ApiError's toString. For example, a single field error ["Too short"] gives
                // errors "Too short".
                if (Utils.isEmpty(error.errors)) {
                    String fields = joinFieldErrors(error);
                    error.errors = !Utils.isEmpty(fields) ? fields : error.toString();
                }
                session.apiError = error;
            }
        } catch (Exception e) {
            Log.e(TAG, "changePassword failed", e);
            session.apiError = failure(e);
            // failure fills only detail, so detail is copied to errors, where this method's
            // callers look for the text.
            session.apiError.errors = session.apiError.detail;
        }
        return session;
    }

    /**
     * Returns the pending (not yet confirmed) e-mail address, null if none. With onDelete the
     * pending address is cancelled first.
     */
    public EmailForm requestEmail(boolean onDelete) {
        EmailForm form = new EmailForm();
        try {
            // The delete runs before the GET, so the GET already shows the cancelled state.
            if (onDelete) {
                ApiResponse response = delete("/profile/email/", true);
                if (!isSuccess(response)) {
                    form.apiError = parseError(response);
                }
            }
            ApiResponse response = get(url("/profile/email/"), true);
            if (isSuccess(response)) {
                form.email = str(object(response.body), EmailForm.FIELD_EMAIL);
            } else if (form.apiError == null) {
                form.apiError = parseError(response);
            }
        } catch (Exception e) {
            Log.e(TAG, "requestEmail failed", e);
            form.apiError = failure(e);
        }
        return form;
    }

    /**
     * Requests a new e-mail address. Success: detail set, email = the now pending address.
     * Failure: error (and apiError) set, email = the address still pending, if any.
     */
    public EmailForm setNewEmail(EmailForm form) {
        EmailForm result = new EmailForm();
        try {
            ApiResponse response = post("/profile/email/", form.constructPostParams(), true);
            // Parsed before the status check because both branches read the body. It is null when
            // the body is not a JSON object.
            JSONObject json = object(response.body);
            if (isSuccess(response)) {
                result.detail = str(json, EmailForm.FIELD_DETAIL);
                if (result.detail == null) {
                    // "" instead of null keeps detail set, because success is recognised by detail
                    // being set.
                    result.detail = "";
                }
                result.email = str(json, EmailForm.FIELD_EMAIL);
                if (result.email == null) {
                    // Falls back to the requested address when the answer does not repeat it.
                    result.email = form.email;
                }
            } else {
                ApiError error = parseError(response);
                result.apiError = error;
                // Order of priority: the email field's own error, then all field errors joined,
                // then the general error text. An error reported only on another field still fills
                // error.
                String text = (error.fieldErrors != null)
                        ? error.fieldErrors.get(EmailForm.FIELD_EMAIL) : null;
                if (Utils.isEmpty(text)) {
                    text = joinFieldErrors(error);
                }
                if (Utils.isEmpty(text)) {
                    text = error.toString();
                }
                result.error = text;
                // The pending address comes from the error body whenever the key is present, even
                // with a JSON null (email is then null). Otherwise a second request reads it.
                if (json != null && json.has(EmailForm.FIELD_EMAIL)) {
                    result.email = str(json, EmailForm.FIELD_EMAIL);
                } else {
                    result.email = requestEmail(false).email;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setNewEmail failed", e);
            result.apiError = failure(e);
            // The exception text lands in error, where the caller reads failures, not only in
            // apiError.detail.
            result.error = result.apiError.detail;
        }
        return result;
    }

    /**
     * Asks the server to send an SMS code to the new phone. Success is detail != null (the "code
     * sent" text); on failure detail is null and errors/fieldErrors("phone") say why.
     */
    public ApiError requestPhoneActivation(PhoneForm form) {
        ApiError error;
        try {
            ApiResponse response = post("/profile/phone/", form.constructPostParams(), true);
            // parseError runs on success too. On a 2xx answer it only reads the body, such as the
            // "code sent" detail, and skips its fallback texts.
            error = parseError(response);
            if (isSuccess(response)) {
                if (error.detail == null) {
                    // An answer without detail still counts as success, through an empty detail.
                    error.detail = "";
                }
            } else {
                // fieldErrors is always a map here because of emptyError. errors gets the general
                // text only when neither errors nor the phone field already carries a message.
                if (Utils.isEmpty(error.errors) && Utils.isEmpty(error.fieldErrors.get(PhoneForm.FIELD_PHONE))) {
                    error.errors = error.toString();
                }
                // Cleared even when parseError filled it, because callers treat any non-null
                // detail as success.
                error.detail = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "requestPhoneActivation failed", e);
            error = failure(e);
            // The exception text moves from detail to errors for the same reason, and detail is
            // then cleared.
            error.errors = error.detail;
            error.detail = null;
        }
        return error;
    }

    /**
     * Checks the SMS code. Success is detail != null; on failure detail is null and
     * error/fieldErrors("code") say why.
     */
    public ApiError requestPhoneValidation(VerifyForm form) {
        ApiError error;
        try {
            ApiResponse response = post("/profile/phone/verify/", form.constructPostParams(), true);
            // Follows requestPhoneActivation, but reports through error instead of errors and
            // checks the code field.
            error = parseError(response);
            if (isSuccess(response)) {
                if (error.detail == null) {
                    error.detail = "";
                }
            } else {
                if (Utils.isEmpty(error.error) && Utils.isEmpty(error.fieldErrors.get(VerifyForm.FIELD_CODE))) {
                    error.error = error.toString();
                }
                error.detail = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "requestPhoneValidation failed", e);
            error = failure(e);
            error.error = error.detail;
            // As on the failing-status path, detail must end up null so the call does not look
            // successful.
            error.detail = null;
        }
        return error;
    }

    // ---------------------------------------------------------------------------------------
    // Card, balance, invite, GCM
    // ---------------------------------------------------------------------------------------

    /**
     * The user's card; a locked card (423) comes back with onLocked and the detail text; null on
     * any other failure.
     */
    public Card getCard() {
        try {
            ApiResponse response = get(url("/card/"), true);
            if (isSuccess(response)) {
                JSONObject json = object(response.body);
                // A 2xx answer that is not a JSON object is treated as a failure and gives null.
                if (json == null) {
                    return null;
                }
                Card card = new Card();
                card.value = str(json, Card.FIELD_VALUE);
                card.brand = str(json, Card.FIELD_BRAND);
                card.detail = str(json, Card.FIELD_DETAIL);
                // din is read as a number; a missing or non-numeric value gives 0.
                card.din = integer(json, Card.FIELD_DIN);
                return card;
            } else if (response.httpStatus == SC_LOCKED) {
                Card card = new Card();
                card.onLocked = true;
                card.detail = parseError(response).toString();
                return card;
            }
        } catch (Exception e) {
            Log.e(TAG, "getCard failed", e);
        }
        return null;
    }

    public Balance getBalance() {
        try {
            ApiResponse response = get(url("/balance/"), true);
            // Any failure gives null, including a 2xx answer whose body is not an object.
            if (isSuccess(response)) {
                JSONObject json = object(response.body);
                if (json != null) {
                    Balance balance = new Balance();
                    // Read as text with str, so a numeric value becomes its string form; for
                    // example, 12.5 gives "12.5".
                    balance.balance = str(json, Balance.FIELD_BALANCE);
                    return balance;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getBalance failed", e);
        }
        return null;
    }

    /**
     * The text to share for inviting friends (contains the invite URL); "" on failure.
     */
    public String getInvite() {
        try {
            ApiResponse response = get(url("/invite/"), true);
            if (isSuccess(response)) {
                JSONObject json = object(response.body);
                // message is preferred, and an empty or missing message falls back to the bare
                // url. When both are null, "" is returned below.
                String message = str(json, KEY_MESSAGE);
                if (Utils.isEmpty(message)) {
                    message = str(json, KEY_URL);
                }
                if (message != null) {
                    return message;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getInvite failed", e);
        }
        return "";
    }

    /**
     * The invite URL, shown as a QR code; null on failure.
     */
    public String getInviteQrData() {
        try {
            ApiResponse response = get(url("/invite/"), true);
            if (isSuccess(response)) {
                // Same request as getInvite, but only url is read.
                return str(object(response.body), KEY_URL);
            }
        } catch (Exception e) {
            Log.e(TAG, "getInviteQrData failed", e);
        }
        return null;
    }

    /**
     * Registers the GCM id for the user. 201 on success.
     */
    public ApiResponse registerGSM(String registrationId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(KEY_REGISTRATION_ID, registrationId));
        // Needs no try block: post already catches failures and returns an empty response.
        return post("/gcm/", params, true);
    }

    /**
     * Removes this device's GCM id from the server. 204 on success.
     */
    public ApiResponse unregisterGSM() {
        String id = getLocalRegistrationId();
        // With no context or no local id nothing is sent, and an empty ApiResponse comes back.
        if (Utils.isEmpty(id)) {
            return new ApiResponse();
        }
        // The id is encoded because it becomes a segment of the path.
        return delete("/gcm/" + encode(id) + "/", true);
    }

    /**
     * The GCM id the server has for the user; the local id when the server cannot tell.
     */
    public String getGcmInfo() {
        try {
            ApiResponse response = get(url("/gcm/"), true);
            if (isSuccess(response)) {
                String id = str(object(response.body), KEY_REGISTRATION_ID);
                if (!Utils.isEmpty(id)) {
                    return id;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getGcmInfo failed", e);
        }
        // Reached on any failure and when the server's id is empty.
        return getLocalRegistrationId();
    }

    // ---------------------------------------------------------------------------------------
    // Categories and merchants
    // ---------------------------------------------------------------------------------------

    public ArrayList<Category> getMerchantCategories() {
        // Catalogue lists go through catalogueUrl, which narrows them to the chosen filter city.
        // Favourites and per-offer or per-merchant lists use url and are never filtered.
        return getCategories(catalogueUrl("/categories/merchants/", null));
    }

    public ArrayList<Category> getOfferCategories() {
        return getCategories(catalogueUrl("/categories/offers/", null));
    }

    public ArrayList<Merchant> getMerchantList() {
        return getMerchants(catalogueUrl("/merchants/", null));
    }

    public ArrayList<Merchant> getMerchantListByCategoryId(int categoryId) {
        // Example: category 5 with filter city 12 gives ROOT + "/merchants/?category=5&city=12".
        return getMerchants(catalogueUrl("/merchants/", "category=" + categoryId));
    }

    public ArrayList<Merchant> getMerchantListBySubCategoryId(long subCategoryId) {
        return getMerchants(catalogueUrl("/merchants/", "subcategory=" + subCategoryId));
    }

    /**
     * Merchants that offer online services ("service" merchants, which take orders).
     */
    public ArrayList<Merchant> getMerchantListOnline() {
        return getMerchants(catalogueUrl("/merchants/", "service=1"));
    }

    /**
     * @param encodedText the search word, already URL-encoded by the caller
     */
    public ArrayList<Merchant> getMerchantListBySearch(String encodedText) {
        // encodedText is added unchanged, so it must already be encoded.
        return getMerchants(catalogueUrl("/merchants/", "search=" + encodedText));
    }

    public ArrayList<Merchant> getMerchantListFavorite() {
        return getMerchants(url("/favorites/"));
    }

    /**
     * Merchants where the offer is honoured.
     */
    public ArrayList<Merchant> getMerchantListByOffer(int offerId) {
        return getMerchants(url("/offers/" + offerId + "/merchants/"));
    }

    /**
     * Null when the merchant could not be read.
     */
    public Merchant getMerchantDetails(int merchantId) {
        return getMerchant(url("/merchants/" + merchantId + "/"));
    }

    /**
     * Reads a merchant from its resource URL as given by the server (e.g. referrer_brand,
     * merchant_url). Null on failure.
     */
    public Merchant getMerchandByUrl(String merchantUrl) {
        if (Utils.isEmpty(merchantUrl)) {
            return null;
        }
        // absolute accepts either a full URL or a server path; "/merchants/7/" becomes ROOT +
        // "/merchants/7/".
        return getMerchant(absolute(merchantUrl));
    }

    public boolean addMerchantToFavorite(int merchantId) {
        // True only for 2xx; a failed request comes back with status 0 and gives false. The body
        // is empty because params is null.
        return isSuccess(post("/favorites/" + merchantId + "/", null, true));
    }

    public boolean removeMerchantFavorite(int merchantId) {
        return isSuccess(delete("/favorites/" + merchantId + "/", true));
    }

    // ---------------------------------------------------------------------------------------
    // Offers
    // ---------------------------------------------------------------------------------------

    public ArrayList<Offer> getOfferList() {
        return getOffers(catalogueUrl("/offers/", null));
    }

    public ArrayList<Offer> getOfferListByCategoryId(int categoryId) {
        return getOffers(catalogueUrl("/offers/", "category=" + categoryId));
    }

    public ArrayList<Offer> getOfferListBySubCategoryId(long subCategoryId) {
        return getOffers(catalogueUrl("/offers/", "subcategory=" + subCategoryId));
    }

    /**
     * @param encodedText the search word, already URL-encoded by the caller
     */
    public ArrayList<Offer> getOfferListBySearch(String encodedText) {
        return getOffers(catalogueUrl("/offers/", "search=" + encodedText));
    }

    /**
     * Offers of a merchant (the merchant's offers_url).
     */
    public ArrayList<Offer> getOffersByMerchant(int merchantId) {
        return getOffers(url("/merchants/" + merchantId + "/offers/"));
    }

    /**
     * Offers of a list URL given by the server (push or login location), fetched as is.
     */
    public ArrayList<Offer> getOfferListByUrl(String listUrl) {
        if (Utils.isEmpty(listUrl)) {
            return new ArrayList<Offer>();
        }
        // A full URL is used unchanged and a path is resolved against ROOT; catalogue city
        // filtering is never added.
        return getOffers(absolute(listUrl));
    }

    /**
     * Null when the offer could not be read.
     */
    public Offer getOfferDetails(int offerId) {
        try {
            ApiResponse response = get(url("/offers/" + offerId + "/"), true);
            if (isSuccess(response)) {
                JSONObject json = object(response.body);
                if (json != null) {
                    // Unlike the list helpers, a non-object body gives null here instead of an
                    // empty model.
                    return parseOffer(json);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getOfferDetails failed", e);
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Shops
    // ---------------------------------------------------------------------------------------

    public ArrayList<Shop> getShopList(int merchantId) {
        // The merchant id is the fallback for shops whose own merchant URL yields no id.
        return getShops(url("/merchants/" + merchantId + "/shops/"), merchantId, false);
    }

    /**
     * Shops where the offer is honoured.
     */
    public ArrayList<Shop> getShopListByOffer(int offerId) {
        // 0 means each shop's merchant comes only from its own merchant URL.
        return getShops(url("/offers/" + offerId + "/shops/"), 0, false);
    }

    public ArrayList<Shop> getShopListByOfferAndMerchant(int offerId, int merchantId) {
        // forceMerchant makes every shop carry merchantId, even when its own URL names a different
        // merchant.
        return getShops(url("/offers/" + offerId + "/shops/?merchant=" + merchantId), merchantId, true);
    }

    /**
     * Never null; invalid (apiError set) when the shop could not be read.
     */
    public Shop getShopDetails(int shopId) {
        Shop shop;
        try {
            ApiResponse response = get(url("/shops/" + shopId + "/"), true);
            JSONObject json = isSuccess(response) ? object(response.body) : null;
            if (json != null) {
                // Default merchant 0, so merchantId comes only from the answer.
                shop = parseShop(json, 0);
            } else {
                shop = new Shop();
                // The requested id is kept on failure so the caller still knows which shop failed.
                shop.id = shopId;
                shop.apiError = parseError(response);
            }
        } catch (Exception e) {
            Log.e(TAG, "getShopDetails failed", e);
            shop = new Shop();
            shop.id = shopId;
            shop.apiError = failure(e);
        }
        return shop;
    }

    // ---------------------------------------------------------------------------------------
    // Coupons (certificates)
    // ---------------------------------------------------------------------------------------

    /**
     * Buys a coupon of the offer. Valid on 2xx; location is the new coupon's URL (Location
     * header). On failure apiError is set.
     */
    public BaseModel buyCertificate(int offerId) {
        BaseModel result = new BaseModel();
        try {
            ApiResponse response = post("/offers/" + offerId + "/certificates/", null, true);
            if (isSuccess(response)) {
                // Only the Location header is used; the body of the answer is not read.
                result.location = response.location;
            } else {
                result.apiError = parseError(response);
            }
        } catch (Exception e) {
            Log.e(TAG, "buyCertificate failed", e);
            result.apiError = failure(e);
        }
        return result;
    }

    public ArrayList<Certificate> getCertificateListByOffer(int offerId) {
        // A null result from getCertificates becomes an empty list, so this method and
        // getCertificateList cannot tell a failure from having no coupons.
        ArrayList<Certificate> list = getCertificates(url("/offers/" + offerId + "/certificates/"), offerId);
        return list != null ? list : new ArrayList<Certificate>();
    }

    public ArrayList<Certificate> getCertificateList() {
        ArrayList<Certificate> list = getCertificates(url("/certificates/"), 0);
        return list != null ? list : new ArrayList<Certificate>();
    }

    /**
     * The status lists below are null when the request failed, so that an empty answer can be told
     * from a failure.
     */

    public ArrayList<Certificate> getCertificateListCurrent() {
        // The null from getCertificates is passed through unchanged, unlike in the two methods
        // above.
        return getCertificates(url("/certificates/?status=current"), 0);
    }

    public ArrayList<Certificate> getCertificateListExpired() {
        return getCertificates(url("/certificates/?status=expired"), 0);
    }

    public ArrayList<Certificate> getCertificateListUsed() {
        return getCertificates(url("/certificates/?status=used"), 0);
    }

    /**
     * Null when the coupon could not be read.
     */
    public Certificate getCertificateDetails(int certificateId) {
        try {
            ApiResponse response = get(url("/certificates/" + certificateId + "/"), true);
            if (isSuccess(response)) {
                JSONObject json = object(response.body);
                if (json != null) {
                    return parseCertificate(json, 0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getCertificateDetails failed", e);
        }
        return null;
    }

    /**
     * How many coupons of the offer the user owns. Never null; invalid on failure.
     */
    public CertificateStats getCertificateStats(int offerId) {
        CertificateStats stats = new CertificateStats();
        stats.offerId = offerId;
        try {
            ApiResponse response = get(url("/offers/" + offerId + "/certificates/stats/"), true);
            JSONObject json = isSuccess(response) ? object(response.body) : null;
            if (json != null) {
                // A missing or non-numeric count reads as 0.
                stats.userOwned = integer(json, CertificateStats.FIELD_USER_OWNED);
            } else {
                stats.apiError = parseError(response);
            }
        } catch (Exception e) {
            Log.e(TAG, "getCertificateStats failed", e);
            stats.apiError = failure(e);
        }
        return stats;
    }

    // ---------------------------------------------------------------------------------------
    // Orders (service merchants)
    // ---------------------------------------------------------------------------------------

    /**
     * Orders the service of a merchant. The order is keyed by the merchant id. Never null;
     * invalid (apiError set) on failure.
     */
    public Order makeOrder(int merchantId) {
        Order order = new Order();
        // The id is set before the request, so even a failed order shows which merchant it was
        // for.
        order.id = merchantId;
        try {
            ApiResponse response = post("/merchants/" + merchantId + "/order/", null, true);
            if (isSuccess(response)) {
                JSONObject json = object(response.body);
                if (json != null) {
                    order.details = str(json, Order.FIELD_DETAILS);
                    order.url = str(json, Order.FIELD_URL);
                    // Fields are read at the top level first, and from the nested object only
                    // where they are still missing. For example, a nested object with only a url
                    // gives that url and null details.
                    JSONObject inner = json.optJSONObject(Order.FIELD_ORDER);
                    if (inner != null) {
                        if (order.details == null) {
                            order.details = str(inner, Order.FIELD_DETAILS);
                        }
                        if (order.url == null) {
                            order.url = str(inner, Order.FIELD_URL);
                        }
                    }
                }
            } else {
                order.apiError = parseError(response);
            }
        } catch (Exception e) {
            Log.e(TAG, "makeOrder failed", e);
            order.apiError = failure(e);
        }
        return order;
    }

    /**
     * True when the user has an active order with the merchant.
     */
    public boolean getOrder(int merchantId) {
        try {
            ApiResponse response = get(url("/merchants/" + merchantId + "/order/"), true);
            // Only 200 counts; any other 2xx status, a 404 or a failed request (status 0) gives
            // false.
            return response.httpStatus == 200;
        } catch (Exception e) {
            Log.e(TAG, "getOrder failed", e);
        }
        return false;
    }

    public ApiResponse removeOrder(int merchantId) {
        return delete("/merchants/" + merchantId + "/order/", true);
    }

    // ---------------------------------------------------------------------------------------
    // Custom (third-party) cards
    // ---------------------------------------------------------------------------------------

    public ArrayList<CustomCard> getCustomCardList() {
        ArrayList<CustomCard> list = new ArrayList<CustomCard>();
        // Custom cards and brands are fetched with the session, unlike the place lists.
        getItems(url("/custom-cards/"), true, list, new Parser<CustomCard>() {
            public CustomCard parse(JSONObject o) {
                return parseCustomCard(o);
            }
        });
        return list;
    }

    public ArrayList<CustomBrand> getCustomBrandList() {
        ArrayList<CustomBrand> list = new ArrayList<CustomBrand>();
        getItems(url("/custom-cards/brands/"), true, list, new Parser<CustomBrand>() {
            public CustomBrand parse(JSONObject o) {
                return parseCustomBrand(o);
            }
        });
        return list;
    }

    public ApiResponse addCustomCard(CustomCard card) {
        try {
            // constructPostParams runs inside the try, so a failure while building the form also
            // gives an empty response.
            return post("/custom-cards/", card.constructPostParams(), true);
        } catch (Exception e) {
            Log.e(TAG, "addCustomCard failed", e);
            return new ApiResponse();
        }
    }

    public ApiResponse saveCustomCard(CustomCard card) {
        try {
            // card.id goes into the path and constructPutParams builds the body.
            return put("/custom-cards/" + card.id + "/", card.constructPutParams(), true);
        } catch (Exception e) {
            Log.e(TAG, "saveCustomCard failed", e);
            return new ApiResponse();
        }
    }

    public ApiResponse deleteCustomCard(int id) {
        return delete("/custom-cards/" + id + "/", true);
    }

    // ---------------------------------------------------------------------------------------
    // Requests
    // ---------------------------------------------------------------------------------------

    private static String readRoot() {
        // Runs once, in the static initialiser of ROOT; any failure while reading the property
        // keeps the default.
        String root = null;
        try {
            root = System.getProperty(ROOT_PROPERTY);
        } catch (Exception e) {
            // no access to system properties: keep the default
        }
        if (root == null || root.trim().length() == 0) {
            root = DEFAULT_ROOT;
        }
        root = root.trim();
        // Trailing slashes are removed because every path begins with one. A root ending in "//"
        // is cut back so that root + "/card/" has exactly one slash.
        while (root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        return root;
    }

    private static String url(String path) {
        return ROOT + path;
    }

    /**
     * A server URL as is when absolute, otherwise relative to ROOT.
     */
    private static String absolute(String url) {
        // A null url would throw here; the public callers check isEmpty first.
        String u = url.trim();
        if (u.startsWith("http://") || u.startsWith("https://")) {
            return u;
        }
        // Both "offers/3/" and "/offers/3/" become ROOT + "/offers/3/".
        return ROOT + (u.startsWith("/") ? u : "/" + u);
    }

    /**
     * URL of a catalogue list: the extra query plus the filter city, when one is chosen.
     */
    private String catalogueUrl(String path, String query) {
        StringBuilder sb = new StringBuilder(url(path));
        String separator = "?";
        // The first parameter gets "?" and later ones "&". No query with city 9 gives path?city=9;
        // query "search=x" with city 9 gives path?search=x&city=9; city 0 adds nothing.
        if (!Utils.isEmpty(query)) {
            sb.append(separator).append(query);
            separator = "&";
        }
        int cityId = getFilterCityId();
        if (cityId > 0) {
            sb.append(separator).append("city=").append(cityId);
        }
        return sb.toString();
    }

    /**
     * 0 means no filter: there is no context, no city was chosen, or reading it failed.
     */
    private int getFilterCityId() {
        if (context == null) {
            return 0;
        }
        try {
            City city = LocationHelper.getFilterCity(context);
            return (city != null) ? city.id : 0;
        } catch (Exception e) {
            Log.e(TAG, "Can't read the filter city", e);
            return 0;
        }
    }

    private Session getSession() {
        if (context == null) {
            return null;
        }
        try {
            // A new DbHelper is created on each call, and any failure counts as no session.
            return new DbHelper(context).getSession();
        } catch (Exception e) {
            Log.e(TAG, "Can't read the session", e);
            return null;
        }
    }

    private String getLocalRegistrationId() {
        if (context == null) {
            return null;
        }
        try {
            return GCMRegistrar.getRegistrationId(context);
        } catch (Exception e) {
            Log.e(TAG, "Can't read the GCM registration id", e);
            return null;
        }
    }

    private RestClient newClient(String url) {
        // Without a context, RestClient's no-argument constructor is used.
        RestClient client = (context != null) ? new RestClient(context) : new RestClient();
        client.setUrl(url);
        return client;
    }

    private RestClient newClient(String url, boolean withSession) {
        RestClient client = newClient(url);
        if (withSession) {
            // getSession can give null, and the null is passed to the client unchanged.
            client.setSession(getSession());
        }
        return client;
    }

    /**
     * GET of an absolute URL. Never throws; status 0 when the request failed.
     */
    private ApiResponse get(String url, boolean withSession) {
        // Takes a full URL, unlike post, put and delete, which take a path and add ROOT
        // themselves. That is how absolute() server URLs are fetched.
        try {
            return newClient(url, withSession).doGet();
        } catch (Exception e) {
            Log.e(TAG, "GET " + url + " failed", e);
            // An empty ApiResponse marks the failure; isSuccess rejects it and parseError reports
            // it as no connection.
            return new ApiResponse();
        }
    }

    private ApiResponse post(String path, List<NameValuePair> params, boolean withSession) {
        String url = url(path);
        try {
            return newClient(url, withSession).doPost(params);
        } catch (Exception e) {
            Log.e(TAG, "POST " + url + " failed", e);
            return new ApiResponse();
        }
    }

    private ApiResponse put(String path, List<NameValuePair> params, boolean withSession) {
        String url = url(path);
        try {
            return newClient(url, withSession).doPut(params);
        } catch (Exception e) {
            Log.e(TAG, "PUT " + url + " failed", e);
            return new ApiResponse();
        }
    }

    private ApiResponse delete(String path, boolean withSession) {
        String url = url(path);
        try {
            return newClient(url, withSession).doDelete();
        } catch (Exception e) {
            Log.e(TAG, "DELETE " + url + " failed", e);
            return new ApiResponse();
        }
    }

    /** Turns one item of a list answer into a model. */
    private interface Parser<T> {
        T parse(JSONObject o);
    }

    /**
     * Adds the items of a list answer to list, parsed; items that are not objects are skipped.
     * False when the request failed or an item could not be parsed (list keeps the items before
     * it).
     */
    private <T> boolean getItems(String url, boolean withSession, ArrayList<T> list,
            Parser<T> parser) {
        // Items are appended to the caller's list, so a failure partway through leaves the earlier
        // items in place. An answer without a results array gives an empty array and still counts
        // as success.
        try {
            ApiResponse response = get(url, withSession);
            if (!isSuccess(response)) {
                return false;
            }
            JSONArray array = items(response.body);
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for JSON nulls, numbers and strings, and those entries
                // are skipped.
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    list.add(parser.parse(o));
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "List " + url + " failed", e);
            return false;
        }
    }

    private static boolean isSuccess(ApiResponse response) {
        // A null response and status 0 from a failed request both fail, and 3xx statuses count as
        // failures too.
        return response != null && response.httpStatus >= 200 && response.httpStatus < 300;
    }

    private Session postRegistration(RegistrationForm form, boolean withCode) {
        Session session = new Session();
        try {
            List<NameValuePair> params = form.constructPostParams();
            // The code is added to the form's own parameters only on the registerUser path, and
            // only when it is set.
            if (withCode && form.code != null) {
                params.add(new BasicNameValuePair(RegistrationForm.FIELD_CODE, form.code));
            }
            // Registration goes out without a session.
            ApiResponse response = post("/registration/", params, false);
            if (isSuccess(response)) {
                String message = str(object(response.body), Session.FIELD_MESSAGE);
                // On success an empty message keeps message non-null, which is how the
                // registration result shows success.
                session.message = (message != null) ? message : "";
            } else {
                session.apiError = parseError(response);
            }
        } catch (Exception e) {
            Log.e(TAG, "registration failed", e);
            session.apiError = failure(e);
        }
        return session;
    }

    private static void addCaptcha(List<NameValuePair> params, Captcha captcha) {
        // Nothing is added without an id. A missing answer is sent as "", so both fields always go
        // out together.
        if (captcha != null && captcha.id != null) {
            params.add(new BasicNameValuePair(Captcha.FIELD_ID_REQUEST, captcha.id));
            params.add(new BasicNameValuePair(Captcha.FIELD_RESPONSE,
                    captcha.response != null ? captcha.response : ""));
        }
    }

    private String getFilePath(Uri uri) {
        if (uri == null) {
            return null;
        }
        return uri.getPath();
    }

    private ArrayList<City> getCities(String url) {
        ArrayList<City> list = new ArrayList<City>();
        getItems(url, false, list, new Parser<City>() {
            public City parse(JSONObject o) {
                return parseCity(o);
            }
        });
        return list;
    }

    private ArrayList<Category> getCategories(String url) {
        ArrayList<Category> list = new ArrayList<Category>();
        getItems(url, true, list, new Parser<Category>() {
            public Category parse(JSONObject o) {
                return parseCategory(o);
            }
        });
        return list;
    }

    private ArrayList<Merchant> getMerchants(String url) {
        ArrayList<Merchant> list = new ArrayList<Merchant>();
        getItems(url, true, list, new Parser<Merchant>() {
            public Merchant parse(JSONObject o) {
                return parseMerchant(o);
            }
        });
        return list;
    }

    private Merchant getMerchant(String url) {
        try {
            ApiResponse response = get(url, true);
            if (isSuccess(response)) {
                JSONObject json = object(response.body);
                if (json != null) {
                    return parseMerchant(json);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getMerchant failed", e);
        }
        return null;
    }

    private ArrayList<Offer> getOffers(String url) {
        ArrayList<Offer> list = new ArrayList<Offer>();
        getItems(url, true, list, new Parser<Offer>() {
            public Offer parse(JSONObject o) {
                return parseOffer(o);
            }
        });
        return list;
    }

    /**
     * @param merchantId owner merchant when the list belongs to one (0: only from merchant_url)
     * @param forceMerchant use merchantId even when merchant_url names another merchant
     */
    private ArrayList<Shop> getShops(String url, final int merchantId,
            final boolean forceMerchant) {
        ArrayList<Shop> list = new ArrayList<Shop>();
        getItems(url, true, list, new Parser<Shop>() {
            public Shop parse(JSONObject o) {
                Shop shop = parseShop(o, merchantId);
                // Applied after parseShop, so it overrides the merchant id taken from the shop's
                // own URL.
                if (forceMerchant && merchantId > 0) {
                    shop.merchantId = merchantId;
                }
                return shop;
            }
        });
        return list;
    }

    /**
     * Null when the request or its parse failed.
     */
    private ArrayList<Certificate> getCertificates(String url, final int offerId) {
        ArrayList<Certificate> list = new ArrayList<Certificate>();
        boolean done = getItems(url, true, list, new Parser<Certificate>() {
            public Certificate parse(JSONObject o) {
                return parseCertificate(o, offerId);
            }
        });
        // Returns null instead of a partial list when the request or any item failed.
        return done ? list : null;
    }

    // ---------------------------------------------------------------------------------------
    // JSON to models
    // ---------------------------------------------------------------------------------------

    private static Merchant parseMerchant(JSONObject o) {
        Merchant m = new Merchant();
        m.id = integer(o, Merchant.FIELD_ID);
        m.name = str(o, Merchant.FIELD_NAME);
        m.discount = str(o, Merchant.FIELD_DISCOUNT);
        m.discountType = str(o, Merchant.FIELD_DISCOUNT_TYPE);
        m.discountVal = str(o, Merchant.FIELD_DISCOUNT_VALUE);
        m.discountCur = str(o, Offer.FIELD_DISCOUNT_CUR);
        m.info = str(o, Merchant.FIELD_INFO);
        m.web = str(o, Merchant.FIELD_WEB);
        m.email = str(o, Merchant.FIELD_EMAIL);
        m.phone = str(o, Merchant.FIELD_PHONE);
        m.phoneOrders = str(o, Merchant.FIELD_ORDERS_PHONE);
        m.offersCount = integer(o, Merchant.FIELD_OFFERS_COUNT);
        m.shopsCount = integer(o, Merchant.FIELD_SHOPS_COUNT);
        // Map of logo size to URL; it is empty when the key is missing.
        m.bannerList = map(o, Merchant.FIELD_LOGO_ROOT);
        m.service = bool(o, Merchant.FIELD_SERVICE);
        m.favorite = bool(o, Merchant.FIELD_FAVORITE);
        m.recent = bool(o, Merchant.FIELD_RECENT);
        m.greeting = str(o, Merchant.FIELD_GREETING);
        m.bonus = str(o, Merchant.FIELD_BONUS);
        // Derived from the count, so a missing count means no offers.
        m.hasOffers = m.offersCount > 0;
        return m;
    }

    private static Offer parseOffer(JSONObject o) {
        Offer offer = new Offer();
        offer.id = integer(o, Offer.FIELD_ID);
        offer.buttonText = str(o, Offer.FIELD_BUTTON_TEXT);
        offer.saleStartDate = str(o, Offer.FIELD_SALE_START_DATE);
        offer.saleStopDate = str(o, Offer.FIELD_SALE_STOP_DATE);
        offer.startDate = str(o, Offer.FIELD_START_DATE);
        offer.stopDate = str(o, Offer.FIELD_STOP_DATE);
        offer.discount = str(o, Offer.FIELD_DISCOUNT);
        offer.shortDescription = str(o, Offer.FIELD_SHORT_DESCRIPTION);
        offer.longDescription = str(o, Offer.FIELD_LONG_DESCRIPTION);
        offer.legal = str(o, Offer.FIELD_LEGAL);
        offer.bannerList = map(o, Offer.FIELD_BANNER_URLS);
        offer.oldPrice = dbl(o, Offer.FIELD_OLD_PRICE);
        offer.couponZeroCost = bool(o, Offer.FIELD_COUPON_ZERO_COST);
        offer.haveCoupons = bool(o, Offer.FIELD_HAVE_COUPONS);
        offer.creatorBrandName = str(o, Offer.FIELD_CREATOR_BRAND_NAME);
        offer.mayToBuy = bool(o, Offer.FIELD_MAY_TO_BUY);
        offer.creatorMerchantUrl = str(o, Offer.FIELD_CREATOR_MERCHANT_URL);
        offer.merchantUrl = str(o, Offer.FIELD_MERCHANT_URL);
        offer.certificateUrl = str(o, Offer.FIELD_CERTIFICATE_URL);
        offer.shareUrl = str(o, Offer.FIELD_SHARE_URL);
        offer.discountType = str(o, Offer.FIELD_DISCOUNT_VALUE_TYPE);
        offer.discountVal = str(o, Offer.FIELD_DISCOUNT_VALUE);
        offer.discountCur = str(o, Offer.FIELD_DISCOUNT_CUR);
        // Only the small logo size is kept. map never returns null, so a missing logo gives null
        // here instead of an exception.
        offer.merchantLogoUrlSmall = map(o, Offer.FIELD_MERCHANT_LOGO_ROOT).get(Offer.SIZE_MERCHANT_LQ);
        offer.shopCount = integer(o, Offer.FIELD_SHOP_COUNT);
        offer.merchantCount = integer(o, Offer.FIELD_MERCHANT_COUNT);
        offer.recent = bool(o, Offer.FIELD_RECENT);
        // The creator's merchant id comes first. When that URL is missing or has no id, the
        // offer's own merchant URL is tried, and 0 remains if neither has one.
        offer.creatorMerchantid = getMerchantIdFromShortUrl(offer.creatorMerchantUrl);
        if (offer.creatorMerchantid == 0) {
            offer.creatorMerchantid = getMerchantIdFromShortUrl(offer.merchantUrl);
        }
        return offer;
    }

    private static Certificate parseCertificate(JSONObject o, int defaultOfferId) {
        Certificate c = new Certificate();
        c.id = integer(o, Certificate.FIELD_ID);
        c.number = str(o, Certificate.FIELD_NUMBER);
        c.code = str(o, Certificate.FIELD_CODE);
        c.discount = str(o, Certificate.FIELD_DISCOUNT);
        c.discountVal = str(o, Certificate.FIELD_DISCOUNT_VALUE);
        c.discountType = str(o, Certificate.FIELD_DISCOUNT_TYPE);
        c.discountCur = str(o, Certificate.FIELD_DISCOUNT_CUR);
        c.dateStart = str(o, Certificate.FIELD_START_DATE);
        c.dateStop = str(o, Certificate.FIELD_STOP_DATE);
        c.merchantCount = integer(o, Certificate.FIELD_MERCHANT_COUNT);
        c.shopCount = integer(o, Certificate.FIELD_SHOP_COUNT);
        c.merchantName = str(o, Certificate.FIELD_MERCHANT_NAME);
        c.merchantId = getMerchantIdFromShortUrl(str(o, Certificate.FIELD_MERCHANT_URL));
        // The id from the coupon's own offer URL wins. The list's offer id fills in when it is
        // absent, which is 0 for the general lists.
        c.offerId = getOfferIdFromShortUrl(str(o, Certificate.FIELD_OFFER_URL));
        if (c.offerId == 0) {
            c.offerId = defaultOfferId;
        }
        c.shortDescription = str(o, Certificate.FIELD_SHORT_DESCRIPTION);
        c.longDescription = str(o, Certificate.FIELD_LONG_DESCRIPTION);
        c.legals = str(o, Certificate.FIELD_LEGAL);
        c.bannerList = map(o, Certificate.FIELD_BANNERS_ROOT);
        return c;
    }

    /**
     * Coordinates come as [longitude, latitude].
     */
    private static Shop parseShop(JSONObject o, int defaultMerchantId) {
        Shop shop = new Shop();
        shop.id = integer(o, Shop.FIELD_ID);
        shop.name = str(o, Shop.FIELD_NAME);
        shop.info = str(o, Shop.FIELD_INFO);
        shop.address = str(o, Shop.FIELD_ADDRESS);
        JSONArray coordinates = o.optJSONArray(Shop.FIELD_COORDINATES);
        // At least two entries are required: index 0 is longitude and index 1 latitude, so [37.6,
        // 55.7] gives lon 37.6 and lat 55.7. Fewer entries leave both unset.
        if (coordinates != null && coordinates.length() >= 2) {
            shop.lon = coordinates.optDouble(0, 0);
            shop.lat = coordinates.optDouble(1, 0);
        }
        // Always a list, even when there are no phones. Null entries are skipped and everything
        // else is taken as text.
        shop.phoneList = new ArrayList<String>();
        JSONArray phones = o.optJSONArray(Shop.FIELD_PHONE_LIST);
        if (phones != null) {
            for (int i = 0; i < phones.length(); i++) {
                if (!phones.isNull(i)) {
                    shop.phoneList.add(phones.optString(i));
                }
            }
        }
        shop.bannerList = map(o, Shop.FIELD_BANNER_URLS);
        shop.merchantPhone = str(o, Shop.FIELD_MERCHANT_PHONE);
        shop.schedule = str(o, Shop.FIELD_SCHEDULE);
        shop.place = str(o, Shop.FIELD_PLACE);
        // Reads the merchant URL with Offer's key; a shop without one falls back to
        // defaultMerchantId.
        shop.merchantId = getMerchantIdFromShortUrl(str(o, Offer.FIELD_MERCHANT_URL));
        if (shop.merchantId == 0) {
            shop.merchantId = defaultMerchantId;
        }
        return shop;
    }

    private static Category parseCategory(JSONObject o) {
        Category category = new Category();
        category.id = integer(o, Category.FIELD_ID);
        category.name = str(o, Category.FIELD_NAME);
        category.imageUrl = str(o, Category.FIELD_IMAGE_URL);
        category.total = integer(o, Category.FIELD_TOTAL);
        category.recent = bool(o, Category.FIELD_RECENT);
        category.subCategoryList = new ArrayList<Category>();
        // Subcategories go through this same method, so nesting of any depth is kept.
        JSONArray subcategories = o.optJSONArray(Category.FIELD_SUBCATEGORIES);
        if (subcategories != null) {
            for (int i = 0; i < subcategories.length(); i++) {
                JSONObject sub = subcategories.optJSONObject(i);
                if (sub != null) {
                    category.subCategoryList.add(parseCategory(sub));
                }
            }
        }
        return category;
    }

    private static Country parseCountry(JSONObject o) {
        Country country = new Country();
        country.id = integer(o, Country.FIELD_ID);
        country.name = str(o, Country.FIELD_NAME);
        country.phonePrefix = str(o, KEY_PHONE_PREFIX);
        country.faqUrl = str(o, Country.FIELD_FAQ_URL);
        country.legalUrl = str(o, Country.FIELD_LEGAL_URL);
        country.locale = str(o, Country.FIELD_LOCALE);
        country.videoUrl = str(o, Country.FIELD_VIDEO_URL);
        country.inviteMessage = str(o, Country.FIELD_INVITE_MESSAGE);
        country.zipUrl = str(o, Country.FIELD_ZIP_URL);
        // The points message can be an object with title and text, or a plain string; the string
        // form fills only the title. The how-to message below is handled the same way.
        JSONObject points = o.optJSONObject(Country.FIELD_POINTS_MESSAGE);
        if (points != null) {
            country.pointsMessage = str(points, KEY_TITLE);
            country.pointsMessageText = str(points, KEY_TEXT);
        } else {
            country.pointsMessage = str(o, Country.FIELD_POINTS_MESSAGE);
        }
        JSONObject howto = o.optJSONObject(Country.FIELD_HOWTO_MESSAGE);
        if (howto != null) {
            country.howtoMessageTitle = str(howto, KEY_TITLE);
            country.howtoMessageText = str(howto, KEY_TEXT);
        } else {
            country.howtoMessageTitle = str(o, Country.FIELD_HOWTO_MESSAGE);
        }
        return country;
    }

    private static Region parseRegion(JSONObject o) {
        Region region = new Region();
        region.id = integer(o, Region.FIELD_ID);
        region.name = str(o, Region.FIELD_NAME);
        return region;
    }

    private static City parseCity(JSONObject o) {
        City city = new City();
        city.id = integer(o, City.FIELD_ID);
        city.name = str(o, City.FIELD_NAME);
        city.distance = str(o, City.FIELD_DISTANCE);
        // Narrowed to float, the type the city search sends its coordinates in.
        city.lat = (float) dbl(o, City.FIELD_LAT);
        city.lon = (float) dbl(o, City.FIELD_LON);
        return city;
    }

    private static PhonePrefix parsePhonePrefix(JSONObject o) {
        PhonePrefix prefix = new PhonePrefix();
        prefix.id = integer(o, PhonePrefix.FIELD_ID);
        prefix.countryList = new ArrayList<PhonePrefix.PrefixCountry>();
        JSONArray countries = o.optJSONArray(PhonePrefix.FIELD_COUNTRIES_ROOT);
        if (countries != null) {
            for (int i = 0; i < countries.length(); i++) {
                JSONObject c = countries.optJSONObject(i);
                if (c != null) {
                    PhonePrefix.PrefixCountry country = new PhonePrefix.PrefixCountry();
                    // Missing or non-numeric ids read as 0.
                    country.countryId = integer(c, PhonePrefix.FIELD_COUNRY_ID);
                    country.name = str(c, PhonePrefix.FIELD_NAME);
                    country.locale = str(c, PhonePrefix.FIELD_LOCALE);
                    country.iso = str(c, PhonePrefix.FIELD_ISO);
                    prefix.countryList.add(country);
                }
            }
        }
        return prefix;
    }

    /**
     * city, region and country are never null (the profile cache dereferences them). Region and
     * country come nested in the city, or at top level.
     */
    private static Profile parseProfile(JSONObject o) {
        Profile profile = new Profile();
        if (o == null) {
            // An empty object replaces a missing body, so every field reads as null or 0 instead
            // of throwing.
            o = new JSONObject();
        }
        profile.firstName = str(o, Profile.FIELD_FIRST_NAME);
        profile.lastName = str(o, Profile.FIELD_LAST_NAME);
        profile.gender = str(o, Profile.FIELD_GENDER);
        profile.zip = str(o, Profile.FIELD_ZIP);
        profile.setBDay(str(o, Profile.FIELD_BIRTH_DAY));
        profile.email = str(o, Profile.FIELD_EMAIL);
        profile.support = str(o, Profile.FIELD_SUPPORT);
        profile.setExpiration(str(o, Profile.FIELD_EXPIRATION));
        profile.expirationText = str(o, Profile.FIELD_EXPIRATION_TEXT);
        profile.phone = str(o, Profile.FIELD_PHONE);
        profile.defaultAvatar = str(o, Profile.FIELD_DEFAULT_AVATAR);
        HashMap<String, String> photos = map(o, KEY_PHOTO_URLS);
        profile.photoUrlSmall = photos.get(Profile.FIELD_PHOTO_SMALL);
        profile.photoUrlLarge = photos.get(Profile.FIELD_PHOTO_LARGE);

        JSONObject city = o.optJSONObject(Profile.FIELD_CITY);
        JSONObject region = o.optJSONObject(Region.FIELD_ROOT);
        JSONObject country = o.optJSONObject(Country.FIELD_ROOT);
        // Lookup order: region and country at the top level first, then inside the city, and
        // country also inside the region. A city that nests a region, which nests a country, fills
        // all three.
        if (city != null) {
            profile.city = parseCity(city);
            if (region == null) {
                region = city.optJSONObject(Region.FIELD_ROOT);
            }
            if (country == null) {
                country = city.optJSONObject(Country.FIELD_ROOT);
            }
        } else {
            profile.city = new City();
            // When city is not an object it is read as a bare id; 12 gives a City with id 12 and
            // no name.
            profile.city.id = integer(o, Profile.FIELD_CITY);
        }
        if (region != null) {
            profile.region = parseRegion(region);
            if (country == null) {
                country = region.optJSONObject(Country.FIELD_ROOT);
            }
        } else {
            profile.region = new Region();
        }
        // Like city and region, country is always set, as a blank model when nothing was found.
        profile.country = (country != null) ? parseCountry(country) : new Country();
        return profile;
    }

    private static CustomCard parseCustomCard(JSONObject o) {
        CustomCard card = new CustomCard();
        card.id = integer(o, CustomCard.FIELD_ID);
        JSONObject brand = o.optJSONObject(CustomCard.FIELD_BRAND);
        // brand can be a nested object or a bare id; the id form gives a brand with only the id
        // set.
        if (brand != null) {
            card.customBrand = parseCustomBrand(brand);
        } else {
            card.customBrand = new CustomBrand();
            card.customBrand.id = integer(o, CustomCard.FIELD_BRAND);
        }
        card.brandOther = str(o, CustomCard.FIELD_BRAND_OTHER);
        card.description = str(o, CustomCard.FIELD_DESCRIPTION);
        card.format = str(o, CustomCard.FIELD_FORMAT);
        card.value = str(o, CustomCard.FIELD_VALUE);
        card.discount = integer(o, CustomCard.FIELD_DISCOUNT);
        return card;
    }

    private static CustomBrand parseCustomBrand(JSONObject o) {
        CustomBrand brand = new CustomBrand();
        // Reuses CustomCard's id key and Category's name key to read the brand.
        brand.id = integer(o, CustomCard.FIELD_ID);
        brand.name = str(o, Category.FIELD_NAME);
        brand.description = str(o, KEY_DESCRIPTION);
        return brand;
    }

    // ---------------------------------------------------------------------------------------
    // Errors
    // ---------------------------------------------------------------------------------------

    /**
     * Error body to ApiError. fieldErrors is never null; a field's list of messages is joined.
     * When the body has no message at all, detail gets the field errors or a generic text, so an
     * alert is never blank.
     */
    private static ApiError parseError(ApiResponse response) {
        ApiError error = emptyError();
        String body = (response != null) ? response.body : null;
        // The raw body is kept whatever it contains, even when it is not JSON.
        error.raw = body;
        JSONObject json = object(body);
        if (json != null) {
            error.error = str(json, ApiError.FIELD_ERROR);
            error.errors = str(json, ApiError.FIELD_ERRORS);
            error.detail = str(json, ApiError.FIELD_DETAIL);
            error.details = str(json, ApiError.FIELD_DETAILS);
            JSONObject fields = json.optJSONObject(ApiError.FIELD_INVALID_FIELDS_ROOT);
            if (fields != null) {
                Iterator<String> keys = fields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A field's value can be a string or a nested list, and messages flattens it;
                    // ["Too short", "No digits"] becomes "Too short No digits". Fields with no
                    // text are left out.
                    String text = messages(fields.opt(key));
                    if (text != null) {
                        error.fieldErrors.put(key, text);
                    }
                }
            }
            JSONObject captcha = json.optJSONObject(ApiError.FIELD_CAPTCHA);
            if (captcha != null) {
                Captcha c = new Captcha();
                c.id = str(captcha, Captcha.FIELD_ID);
                c.url = str(captcha, Captcha.FIELD_URL);
                error.captcha = c;
            }
        }
        // On 2xx the parsed fields come back without fallbacks. The phone methods rely on this to
        // read a success detail.
        if (response != null && isSuccess(response)) {
            return error;
        }
        // Fallback order when the error has no text: the joined field errors, then "no connection"
        // for a null response or status 0, then the status. An empty 500 answer gives "Server
        // error (HTTP 500)".
        if (Utils.isEmpty(error.toString())) {
            String fields = joinFieldErrors(error);
            if (!Utils.isEmpty(fields)) {
                error.detail = fields;
            } else if (response == null || response.httpStatus == 0) {
                error.detail = "No connection to the server";
            } else {
                error.detail = "Server error (HTTP " + response.httpStatus + ")";
            }
        }
        return error;
    }

    private static ApiError emptyError() {
        ApiError error = new ApiError();
        // fieldErrors starts as an empty map, so callers can call get on it without a null check.
        error.fieldErrors = new HashMap<String, String>();
        return error;
    }

    private static ApiError failure(Exception e) {
        ApiError error = emptyError();
        // Only the exception's class name is included, for example "Request failed: IOException";
        // its message is left out.
        error.detail = "Request failed: " + e.getClass().getSimpleName();
        return error;
    }

    private static String joinFieldErrors(ApiError error) {
        // Returns null when there are no entries; entries holding only empty texts give "".
        if (error.fieldErrors == null || error.fieldErrors.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Values come in HashMap order, so lines do not follow the server's field order.
        for (String text : error.fieldErrors.values()) {
            if (!Utils.isEmpty(text)) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(text);
            }
        }
        return sb.toString();
    }

    /**
     * One message, or a list of messages joined by a space.
     */
    private static String messages(Object value) {
        // JSONObject.NULL is the JSON null value, which is a different object from Java null.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
                // Recursive, so nested lists flatten as well: [["a"], "b"] gives "a b".
                String text = messages(array.opt(i));
                if (!Utils.isEmpty(text)) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(text);
                }
            }
            return sb.toString();
        }
        // Any other value, such as a number or an object, becomes its text through toString.
        return value.toString();
    }

    // ---------------------------------------------------------------------------------------
    // JSON helpers
    // ---------------------------------------------------------------------------------------

    private static JSONObject object(String body) {
        if (body == null || body.trim().length() == 0) {
            return null;
        }
        try {
            // nextValue reads only the first value, so an array answer gives null instead of
            // throwing.
            Object value = new JSONTokener(body).nextValue();
            return (value instanceof JSONObject) ? (JSONObject) value : null;
        } catch (Exception e) {
            Log.e(TAG, "Not a JSON object: " + body);
            return null;
        }
    }

    private static JSONArray items(String body) {
        if (body == null || body.trim().length() == 0) {
            return new JSONArray();
        }
        try {
            Object value = new JSONTokener(body).nextValue();
            if (value instanceof JSONObject) {
                // Only an object holding a results array yields items; a bare top-level array
                // gives an empty list.
                JSONArray array = ((JSONObject) value).optJSONArray(KEY_LIST_ROOT);
                if (array != null) {
                    return array;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Not a JSON list: " + body);
        }
        return new JSONArray();
    }

    /**
     * JSON null and missing keys give null (optString would give the text "null").
     */
    private static String str(JSONObject o, String key) {
        if (o == null || key == null || !o.has(key) || o.isNull(key)) {
            return null;
        }
        Object value = o.opt(key);
        // Non-string values become text: 5 gives "5" and true gives "true".
        return (value instanceof String) ? (String) value : String.valueOf(value);
    }

    private static int integer(JSONObject o, String key) {
        // The cast truncates toward zero, so 3.9 gives 3 and "-2.5" gives -2. Values beyond the
        // int range clamp to its limits, and a missing or non-numeric value gives 0.
        return (int) dbl(o, key);
    }

    private static double dbl(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) {
            return 0;
        }
        Object value = o.opt(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            // Numeric strings are accepted too; " 12.5 " gives 12.5.
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean bool(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) {
            return false;
        }
        Object value = o.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // A number counts as true when its int part is non-zero, so 0.5 is false. A string
            // counts only when it is "true" in any case, or "1".
            return ((Number) value).intValue() != 0;
        }
        String text = String.valueOf(value).trim();
        return text.equalsIgnoreCase("true") || text.equals("1");
    }

    /**
     * A JSON object of strings (e.g. size to image URL); never null.
     */
    private static HashMap<String, String> map(JSONObject o, String key) {
        HashMap<String, String> result = new HashMap<String, String>();
        JSONObject values = (o != null) ? o.optJSONObject(key) : null;
        if (values != null) {
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // Values go through str, so numbers become text and JSON nulls are dropped.
                String v = str(values, k);
                if (v != null) {
                    result.put(k, v);
                }
            }
        }
        return result;
    }

    private static int idFromUrl(Pattern pattern, String url) {
        if (url == null) {
            return 0;
        }
        try {
            Matcher matcher = pattern.matcher(url);
            // find takes the first match, so for ".../merchants/5/shops/8" SHOP_ID gives 8 and
            // MERCHANT_ID gives 5.
            if (matcher.find()) {
                // A run of digits too long for an int, such as 3000000000, makes parseInt fail.
                // That is caught and gives 0, the same as no match.
                return Integer.parseInt(matcher.group(1));
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't read an id from " + url);
        }
        return 0;
    }

    private static String encode(String value) {
        try {
            // Null encodes as "". Form encoding turns spaces into '+', so "New York" becomes
            // "New+York".
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (Exception e) {
            // Java requires every platform to support UTF-8, so this fallback is not expected to
            // run.
            return "";
        }
    }
}
