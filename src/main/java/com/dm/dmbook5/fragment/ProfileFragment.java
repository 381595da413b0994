/*
 * Shows the user's profile and lets it be edited and saved. Fields are loaded from the local
 * profile database, and edits turn on a Save menu item. The avatar goes from the gallery or the
 * camera into a crop activity that writes a temp file; a successful crop sets avatarCropped. After
 * the profile is saved, that file is uploaded and then the profile is requested again. One
 * ResultReceiver takes every network answer and starts the next step: set profile, upload or
 * request profile, card check, unlock. Logout runs request logout, then GCM unregistration, then
 * the activity's listener.
 */
package com.dm.dmbook5.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dm.dmbook5.R;
import com.dm.dmbook5.activity.CitySearchActivity;
import com.dm.dmbook5.db.DbCacheHelper;
import com.dm.dmbook5.db.DbMerchantHelper;
import com.dm.dmbook5.db.DbOffersHelper;
import com.dm.dmbook5.db.DbProfileHelper;
import com.dm.dmbook5.fragment.interfaces.EditCallback;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.fragment.interfaces.LockListener;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.fragment.interfaces.ProfileListener;
import com.dm.dmbook5.model.City;
import com.dm.dmbook5.model.Profile;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;
import com.google.android.gcm.GCMRegistrar;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Passes itself as the EditCallback to the edit screens, so onEdit runs when one of them calls
 * back. It listens for clicks on every clickable row and for text changes in first name, last name
 * and zip.
 */
public class ProfileFragment extends ThreadSafeFragment implements
        View.OnClickListener, Entitled, MenuUpdater, EditCallback, TextWatcher {

    public static final String TAG = "ProfileFragment";

    /**
     * -GENDER ITEMS INDEXES-
     */
    private static final int GENDER_FEMALE_INDEX = 0;
    private static final int GENDER_MALE_INDEX = 1;

    /**
     * Used as a position in menu.getItem, not as an item id, so the save item must be the first
     * item of menu_profile.
     */
    private static final int MENU_SAVE_ITEM_ID = 0;
    private TextView bdateText;
    private String[] genderItems;

    private EditText firstNameInput;
    private EditText lastNameInput;
    private TextView genderText;
    private TextView emailText;
    private TextView phoneText;
    private TextView changePassword;
    private TextView cityInput;
    private EditText zipInput;

    /**
     * Each required marker is shown while its field is empty: by a RequiredWatcher for text
     * fields, or directly in fillProfileData for city, phone and email.
     */
    private View requiredFirstName;
    private View requiredLastName;
    private View requiredZip;
    private View requiredPhone;
    private View requiredEmail;
    private View requiredCity;

    private View itemPhone;
    private View itemEmail;
    private View itemPswd;
    private View itemBdate;
    private View itemGender;
    private View itemCity;

    private LinearLayout logout;

    private ImageView userPhoto;

    /**
     * Set only in onAttach when the activity implements ProfileListener, so finishLogout checks it
     * for null; onClick casts the activity directly instead.
     */
    private ProfileListener profileListener;
    private LockListener lockListener;

    /**
     * The last profile read from the database, or one created on demand by the gender dialog or
     * saveProfile; saveProfile writes the edited fields into it before sending.
     */
    private Profile profile;
    /**
     * Read only by onPrepareOptionsMenu; change it through setOptionSaveVisibility so the menu is
     * rebuilt.
     */
    private boolean canSave;
    /**
     * Set by lock() and read only in onCreateView, where it decides whether the logout row is
     * visible.
     */
    private boolean onLocked;
    private String lockMessage;

    /**
     * Kept in a field so the choice listener, which is built before the dialog exists, can cancel
     * it.
     */
    private AlertDialog genderDialog;

    /**
     * The pattern gives day-month-year with zero padding, for example 5 March 1990 as
     * "05-03-1990". It is a shared static formatter, used here only from UI callbacks.
     */
    private static final SimpleDateFormat showDateFormat = new SimpleDateFormat(
            "dd-MM-yyyy");
    /**
     * Holds the birthday being edited. Whether a birthday counts as set is decided by whether
     * bdateText is empty, not by this Calendar, because a cleared Calendar still returns values.
     */
    private Calendar bDate;

    /**
     * After fillProfileData this is the same object as profile.city, so the city result in
     * onActivityResult changes the profile's city in place.
     */
    private City city;

    /**
     * Request code 0, used for the city search, is handled separately at the top of
     * onActivityResult.
     */
    public final static int REQUEST_CODE_CROP_IMAGE = 3;
    private static final int REQUEST_CODE_FROM_CAMERA = 2;
    private static final int REQUEST_CODE_FROM_GALLERY = 1;
    public static final String TEMP_PHOTO_FILE_NAME = "dinect_avatar.jpg";
    /**
     * Output of the camera and of the crop, and the file uploaded after a save; assigned only by
     * initTempFile.
     */
    private File mFileTemp;
    private boolean avatarCropped = false;

    /**
     * Input of the crop: the gallery file's path, or the temp file on the camera path.
     */
    private File mFromFile;

	private Uri selectedImageUri;

    /**
     * Save starts hidden, and the progress indicator is switched off before anything else runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        super.onCreate(savedInstanceState);
        canSave = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        setHasOptionsMenu(true);

        genderItems = getActivity().getResources().getStringArray(
                R.array.sex_array);

        // Order matters here. findViews creates bDate and the RequiredWatchers before
        // fillProfileData sets text, so the markers follow the loaded values. This fragment is
        // added as a watcher only after the fill, so loading the data does not show Save.
        View root = inflater.inflate(R.layout.fragment_profile, container,
                false);
        findViews(root);

        // A crop from an earlier view of this fragment is not uploaded by a later save.
        avatarCropped = false;

        if (onLocked) {
            logout.setVisibility(View.VISIBLE);
        } else {
            logout.setVisibility(View.GONE);
        }

        fillProfileData();
        firstNameInput.addTextChangedListener(this);
        lastNameInput.addTextChangedListener(this);
        zipInput.addTextChangedListener(this);

        return root;
    }

    /**
     * The temp file goes to external storage when it is mounted, otherwise to app-private storage.
     * It is recomputed before the camera and the crop write it. The crop's result computes it
     * again only when this instance has none, and the upload sends the file that result read.
     */
    public void initTempFile(){
    	String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mFileTemp = new File(android.os.Environment
					.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);
		} else {
			mFileTemp = new File(getActivity().getFilesDir(),
					TEMP_PHOTO_FILE_NAME);
		}
    }
    
    /**
     * Reads the listener before the superclass call; an activity that does not implement
     * ProfileListener leaves it null.
     */
    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof ProfileListener) {
            profileListener = (ProfileListener) activity;
        }
        super.onAttach(activity);
    }

    /**
     * Reloads every field from the profile database and asks the server for the card state, which
     * may end the lock through lockListener.
     */
    @Override
    public void onEdit() {
        fillProfileData();
        checkCard();
    }

    /**
     * Call before the view is created: the logout row's visibility is chosen only in onCreateView.
     * The listener is later called to unlock when a card check does not return RESULT_LOCED.
     */
    public void lock(LockListener listener, String message) {
        onLocked = true;
        lockListener = listener;
        lockMessage = message;
    }

    /**
     * A failed database read is only logged and leaves profile as it was; when it is still null,
     * no field is touched.
     */
    private void fillProfileData() {
        try {
            DbProfileHelper db = new DbProfileHelper();
            profile = db.getProfile();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        if (profile != null) {
            firstNameInput.setText(profile.firstName);
            lastNameInput.setText(profile.lastName);
            zipInput.setText(profile.zip);
            fillDateField(profile.bDay);
            this.city = profile.city;
            if (profile.city != null) {
                cityInput.setText(profile.city.name);
                requiredCity.setVisibility(View.GONE);
            } else {
                cityInput.setText("");
                requiredCity.setVisibility(View.VISIBLE);
            }

            // The avatar comes first from a bitmap saved locally under the hash of "user_photo",
            // watermarked when the profile uses the default avatar. Only without a local bitmap is
            // photoUrlLarge downloaded, after its cache entry is removed so a fresh copy is
            // fetched.
            Bitmap bm = Utils.loadBitmap(Utils.toHash("user_photo"));
            if (bm != null && profile.getDefaultAvatar()) {
                userPhoto.setImageBitmap(Utils
                        .waterMark(getActivity(), bm));
            } else if (bm != null) {
                userPhoto.setImageBitmap(bm);
            } else {
                String url = profile.photoUrlLarge;
                // The callback compares this tag with its URL, so a late download for an older URL
                // does not replace a newer picture.
                userPhoto.setTag(url);
                DbCacheHelper cache = new DbCacheHelper();
                cache.removeFromCache(url);
                BitmapDownloader.getInstance().download(url,
                        new BitmapDownloader.OnProcessedListener() {
                            @Override
                            public void onProcessed(String url, Bitmap bitmap) {
                                if (url.equals(userPhoto.getTag())) {
                                    if (bitmap != null
                                            && profile.getDefaultAvatar()) {
                                        userPhoto.setImageBitmap(Utils
                                                .waterMark(getActivity(),
                                                        bitmap));
                                    } else if (bitmap != null) {
                                        userPhoto.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        });
            }

            // A profile that is neither male nor female gets empty text, which makes the gender
            // RequiredWatcher show its marker.
            if (profile.isMale()) {
                genderText.setText(genderItems[GENDER_MALE_INDEX]);
            } else if (profile.isFemale()) {
                genderText.setText(genderItems[GENDER_FEMALE_INDEX]);
            } else {
                genderText.setText("");
            }

            if (profile.email != null) {
                emailText.setText(profile.email);
                requiredEmail.setVisibility(View.GONE);
            } else {
                requiredEmail.setVisibility(View.VISIBLE);
                emailText.setText("");
            }

            if (profile.phone != null) {
                // The stored phone has no plus sign; it is added for display, so "123" shows as
                // "+123".
                phoneText.setText("+" + profile.phone);
                requiredPhone.setVisibility(View.GONE);
            } else {
                requiredPhone.setVisibility(View.VISIBLE);
                phoneText.setText("");
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so items left by an earlier inflation are not duplicated.
        menu.clear();
        inflater.inflate(R.menu.menu_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.getItem(MENU_SAVE_ITEM_ID);
        item.setVisible(canSave);
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again, which applies the new canSave.
     */
    private void setOptionSaveVisibility(boolean visible) {
        this.canSave = visible;
        getSherlockActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        switch (menuItem.getItemId()) {
        case R.id.menu_profile_save:
            saveProfile();
            break;
        default:
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    @Override
    protected void initHandler() {
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages that arrive while paused are kept and sent again on resume. Message ERROR
                // shows the connection error and stops the progress indicator.
                if (!isPaused) {
                    switch (msg.what) {
                    case ERROR:
                        UiUtils.showAlert(getActivity(),
                                R.string.common_error_title,
                                R.string.error_connection);
                        getSherlockActivity()
                                .setSupportProgressBarIndeterminateVisibility(
                                        false);
                        break;
                    default:
                        return false;
                    }
                    return true;
                } else {
                    // messages arriving while paused wait for resume
                    return keepUntilResume(msg);
                }
            }
        });
    }

    /**
     * Binds the views, attaches the required-field watchers, routes the rows and the photo to
     * onClick, and resets bDate and Save visibility. It must run before fillProfileData, which
     * uses these fields.
     */
    private void findViews(View root) {
        changePassword = ((TextView) root
                .findViewById(R.id.profile_change_password));
        genderText = ((TextView) root
                .findViewById(R.id.profile_gender_spinner));
        emailText = ((TextView) root.findViewById(R.id.profile_change_email));
        firstNameInput = ((EditText) root
                .findViewById(R.id.profile_first_name_input));
        lastNameInput = ((EditText) root
                .findViewById(R.id.profile_last_name_input));
        zipInput = ((EditText) root.findViewById(R.id.profile_zip));
        userPhoto = ((ImageView) root
                .findViewById(R.id.profile_user_photo_imageview));
        phoneText = ((TextView) root.findViewById(R.id.profile_change_phone));
        bdateText = ((TextView) root.findViewById(R.id.profile_bdate_value));
        cityInput = ((TextView) root.findViewById(R.id.profile_city));
        logout = ((LinearLayout) root.findViewById(R.id.profile_account_exit));

        requiredFirstName = root.findViewById(R.id.required_profile_first_name);
        requiredLastName = root.findViewById(R.id.required_profile_last_name);
        requiredZip = root.findViewById(R.id.required_profile_zip);
        requiredPhone = root.findViewById(R.id.required_profile_phone);
        requiredEmail = root.findViewById(R.id.required_profile_email);
        requiredCity = root.findViewById(R.id.required_profile_city);

        itemPhone = root.findViewById(R.id.profile_item_phone);
        itemEmail = root.findViewById(R.id.profile_item_email);
        itemPswd = root.findViewById(R.id.profile_item_password);
        itemBdate = root.findViewById(R.id.profile_item_bdate);
        itemGender = root.findViewById(R.id.profile_item_gender);
        itemCity = root.findViewById(R.id.profile_item_city);

        firstNameInput.addTextChangedListener(new RequiredWatcher(
                requiredFirstName));
        lastNameInput.addTextChangedListener(new RequiredWatcher(
                requiredLastName));
        // Gender and birthday are plain TextViews; their watchers react to the setText calls made
        // by the dialogs and by fillProfileData.
        genderText.addTextChangedListener(new RequiredWatcher(root
                .findViewById(R.id.required_profile_gender)));
        bdateText.addTextChangedListener(new RequiredWatcher(root
                .findViewById(R.id.required_profile_bdate)));
        zipInput.addTextChangedListener(new RequiredWatcher(requiredZip));

        userPhoto.setOnClickListener(this);
        logout.setOnClickListener(this);

        itemPhone.setOnClickListener(this);
        itemEmail.setOnClickListener(this);
        itemPswd.setOnClickListener(this);
        changePassword.setOnClickListener(this);
        itemBdate.setOnClickListener(this);
        itemGender.setOnClickListener(this);
        itemCity.setOnClickListener(this);

        // After clear() the Calendar sits at the epoch default of 1 January 1970, which is where
        // the date picker opens when no birthday is stored.
        bDate = Calendar.getInstance();
        bDate.clear();

        setOptionSaveVisibility(false);
    }

    /**
     * A null date empties the text but leaves bDate unchanged; saveProfile reads the empty text as
     * no birthday.
     */
    private void fillDateField(Date d) {
        if (d == null) {
            bdateText.setText("");
        } else {
            bDate.setTime(d);
            bdateText.setText(showDateFormat.format(bDate.getTime()));
        }
    }

    /**
     * The month is 0-based, as DatePicker gives it, so (1990, 2, 5) shows as "05-03-1990".
     */
    private void fillDateField(int year, int monthOfYear, int dayOfMonth) {
        bDate.set(year, monthOfYear, dayOfMonth);
        bdateText.setText(showDateFormat.format(bDate.getTime()));
    }

    /**
     * The phone, email and password rows hand this fragment to the activity so onEdit can run
     * afterwards. The city row clears the stored offer and merchant lists before the city search
     * starts with request code 0.
     */
    @Override
    public void onClick(View v) {
        ProfileListener listener = (ProfileListener) getActivity();
        switch (v.getId()) {
        case R.id.profile_user_photo_imageview:
            chooseImage();
            break;
        case R.id.profile_item_phone:
            listener.showFragmentEdit(ProfileListener.FRAGMENT_EDIT_PHONE, this);
            break;
        case R.id.profile_item_email:
            listener.showFragmentEdit(ProfileListener.FRAGMENT_EDIT_EMAIL, this);
            break;
        case R.id.profile_item_password:
        case R.id.profile_change_password:
            listener.showFragmentEdit(ProfileListener.FRAGMENT_EDIT_PASSWORD,
                    this);
            break;
        case R.id.profile_item_bdate:
            openDateDialog();
            break;
        case R.id.profile_item_gender:
            openGenderDialog();
            break;
        case R.id.profile_item_city:
            DbOffersHelper db = new DbOffersHelper();
            db.clearOfferList();
            DbMerchantHelper dbm = new DbMerchantHelper();
            dbm.clearMerchantList();
            Intent intent = new Intent(getActivity(),
                    CitySearchActivity.class);
            startActivityForResult(intent, 0);
            break;
        case R.id.profile_account_exit:
            requestLogout();
            break;
        default:
            break;
        }
    }

    private void openGenderDialog() {
        // Without a stored profile the choices start a new one.
        if (profile == null) {
            profile = new Profile();
        }
        // -1 opens the dialog with no choice checked.
        int selectedItem = -1;
        if (profile.isMale()) {
            selectedItem = GENDER_MALE_INDEX;
        } else if (profile.isFemale()) {
            selectedItem = GENDER_FEMALE_INDEX;
        }
        genderDialog = new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(genderItems, selectedItem,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Picking the gender already shown only closes the dialog;
                                // otherwise index 1 stores "M", index 0 stores "F", and Save is
                                // shown.
                                if (!genderItems[which].equals(genderText
                                        .getText().toString())) {
                                    profile.gender = (which == GENDER_MALE_INDEX) ? "M"
                                            : "F";
                                    genderText.setText(genderItems[which]);
                                    setOptionSaveVisibility(true);
                                }
                                genderDialog.cancel();
                            }
                        })
                .setNegativeButton(R.string.cancel, null).create();
        genderDialog.show();
    }

    /**
     * Needs mFromFile and mFileTemp set. The crop reads the first, writes a 3:4 result into the
     * second, and answers with REQUEST_CODE_CROP_IMAGE. On the camera path both are the same file.
     */
    private void startCropImage() {

        Intent intent = new Intent(getActivity(), CropImage.class);
        intent.putExtra("image-path", mFromFile.getPath());
        intent.putExtra("save-image-path", mFileTemp.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 4);

        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The city branch runs for request code 0 whenever data is present, whatever the result
        // code. For example, with current id 5, a returned id of 7 updates id and name and shows
        // Save, while 5 changes nothing; a missing "id" extra reads as 0.
        if (data != null && requestCode == 0) {
            int newId = data.getIntExtra("id", 0);
            // With no stored profile there is no city yet; the picked one starts it.
            if (city == null) {
                city = new City();
            }
            if (city.id != newId) {
                setOptionSaveVisibility(true);
                city.id = newId;
                city.name = data.getStringExtra("name");
                cityInput.setText(data.getStringExtra("name"));
            }
        }
        if (resultCode == Activity.RESULT_OK) {

            // The content URI is turned into a file path; when no path can be read, the crop is
            // not started and only a log line is written.
            if (requestCode == REQUEST_CODE_FROM_GALLERY && data != null) {
				avatarCropped = false;
                selectedImageUri = data.getData();
               
                String path = getRealPathFromURI(selectedImageUri);
                mFromFile = path == null ? null : new File(path);
                initTempFile();
				if (mFromFile != null) {
					startCropImage();
				} else {
					Log.e(TAG, "Error load file");
				}

            } else if (requestCode == REQUEST_CODE_FROM_CAMERA) {
                avatarCropped = false;
                // The temp file is computed again from the current storage state before it is used
                // as the crop's source; the camera was told to write to the path computed in
                // chooseImage.
                initTempFile();
                mFromFile = mFileTemp;
				if (mFromFile != null) {
					startCropImage();
				} else {
					Log.e(TAG, "Error load file");
				}

            } else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
            	// mFileTemp is the file the crop wrote; it is computed again only when this
            	// instance has none. avatarCropped becomes true only when the cropped file decodes,
            	// and that flag decides whether the photo is uploaded later.
            	if (mFileTemp == null) {
            		initTempFile();
            	}
                Bitmap photo = BitmapFactory.decodeFile(mFileTemp.getPath());
                if (photo != null) {
                    avatarCropped = true;
                    userPhoto.setImageBitmap(photo);
                    setOptionSaveVisibility(true);
                }
            }
        }

        // Forwarded to the superclass after all request codes are handled here.
        super.onActivityResult(requestCode, resultCode, data);

    }
    
    /**
     * Reads the DATA column of the first row; null when the provider gives no cursor, no such
     * column or no row.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null, null);
        // A negative index covers both a missing cursor and a missing column, so the return line
        // never touches a null cursor.
        int column_index = cursor == null ? -1 : cursor
                .getColumnIndex(MediaStore.Images.Media.DATA);
        return column_index < 0 || !cursor.moveToFirst() ? null : cursor.getString(column_index);
    }
    /**
     * The picker opens at bDate. Save is shown when no date was set yet or the picked date
     * differs. fillDateField runs after the comparison because it overwrites bDate.
     */
    private void openDateDialog() {
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {

                if (bdateText.getText() == null || bdateText.getText().length() == 0) {
                    setOptionSaveVisibility(true);
                } else {
                    int curY = bDate.get(Calendar.YEAR);
                    int curM = bDate.get(Calendar.MONTH);
                    int curD = bDate.get(Calendar.DAY_OF_MONTH);

                    if (curY != year || curM != monthOfYear
                            || curD != dayOfMonth) {
                        setOptionSaveVisibility(true);
                    }
                }
                fillDateField(year, monthOfYear, dayOfMonth);
            }
        }, bDate.get(Calendar.YEAR), bDate.get(Calendar.MONTH), bDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Choice 0 opens the gallery and choice 1 the camera; their labels come from
     * R.array.image_from in that order. Any other index does nothing.
     */
    private void chooseImage() {
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setItems(R.array.image_from, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int choice) {
                switch (choice) {
                case 0:
					Intent i = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i,
                            REQUEST_CODE_FROM_GALLERY);
                    break;
                case 1:
                	Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                	
            		{
            			// The camera is given the temp file through EXTRA_OUTPUT, so it writes the
            			// full picture there and the camera result reads it from that path.
            			initTempFile();
                		imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                		        Uri.fromFile(mFileTemp));
            		}
                	startActivityForResult(Intent.createChooser(imageCaptureIntent, "Select Picture"), REQUEST_CODE_FROM_CAMERA);
                    break;
                default:
                    break;
                }
            }
        });
        ab.show();
    }

    /**
     * Copies the edited fields into the profile. An empty birthday text sends a null bDay, and
     * city may be null when none was ever set. Without a connection only an alert is shown, though
     * the fields are already copied. The server's answer comes back as ACTION_SET_PROFILE.
     */
    private void saveProfile() {
        if (profile == null) {
            profile = new Profile();
        }
        profile.firstName = firstNameInput.getText().toString();
        profile.lastName = lastNameInput.getText().toString();

        if (bdateText.getText() == null || bdateText.getText().length() <= 0) {
            profile.bDay = null;
        } else {
            profile.bDay = bDate.getTime();
        }

        profile.city = city;
        profile.zip = zipInput.getText().toString();

        if (Utils.isConnectionAvailable(getActivity())) {
            showWaitDialog();
            NetworkServiceHelper.getInstance(getActivity()).requestSetProfile(
                    onServiceResult, profile);
        } else {
            UiUtils.showAlert(getActivity(), R.string.common_error_title,
                    R.string.error_connection);
        }

    }

    /**
     * The answer arrives as ACTION_REQUEST_CARD, where it decides whether to unlock.
     */
    private void checkCard() {
        NetworkServiceHelper.getInstance(getActivity()).requestCard(
                onServiceResult);
    }

    private void finishLogout() {
        if (profileListener != null) {
            profileListener.onLogout();
        }
    }

    @Override
    public int getMenuItemTitleResId() {
        return R.string.menu_profile;
    }

    @Override
    public int getActionBarTitle() {
        return R.string.profile_title;
    }

    /**
     * Only OK sends the request and starts the progress indicator; the answer comes back as
     * ACTION_REQUEST_LOGOUT.
     */
    private void requestLogout() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.logout);
        alertDialogBuilder.setMessage(R.string.alarm_delete);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
                NetworkServiceHelper.getInstance(getActivity()).requestLogout(
                        onServiceResult);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.show();
    }

    /**
     * Drops the lock listener and the receiver field. A result that reaches the receiver after the
     * fragment has left its activity returns at the getActivity check.
     */
    @Override
    public void onDestroy() {
        lockListener = null;
        onServiceResult = null;
        super.onDestroy();
    }

    /**
     * Built with a null Handler, so onReceiveResult runs on the thread that sends the result. For
     * that reason UI work here goes through runOnUiThread or uiHandler.
     */
    ResultReceiver onServiceResult = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            Log.d(TAG, "onServiceResult");
            // The user may have left the screen before the answer came; there is nothing to show then.
            if (getActivity() == null) {
                return;
            }
            switch (resultCode) {
            // After the photo upload, the profile is requested again so the new photo data is
            // loaded.
            case NetworkService.ACTION_UPLOAD_PHOTO:
                NetworkServiceHelper.getInstance(getActivity())
                        .requestProfile(onServiceResult);
                break;
            // End of the save chain: hides the wait dialog opened in saveProfile, checks the card
            // again and hides Save.
            case NetworkService.ACTION_REQUEST_PROFILE:

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideWaitDialog();
                            checkCard();
                            setOptionSaveVisibility(false);
                        }
                    });
                }

                break;
            // A good logout answer goes on to GCM unregistration; any other answer posts ERROR,
            // which shows the connection alert and stops the progress indicator.
            case NetworkService.ACTION_REQUEST_LOGOUT:
                if (Utils.isResponseOk(resultData)) {
                    NetworkServiceHelper.getInstance(getActivity())
                            .unregisterGCM(onServiceResult);
                    return;
                }

                uiHandler.sendEmptyMessage(ERROR);
                break;
            case NetworkService.ACTION_UNREGISTER_GCM:
                // After the server side, the device is also unregistered from GCM, and then the
                // activity is told about the logout.
                GCMRegistrar.unregister(getActivity());
                finishLogout();
                break;
            case NetworkService.ACTION_REQUEST_CARD:{
            	// An extra_result of RESULT_LOCED keeps the lock. Any other value unlocks through
            	// lockListener, if one was given to lock().
            	if (resultData.getInt("extra_result") == NetworkService.RESULT_LOCED) {
                    Log.e(TAG, "LOCKED");
                } else {
                    Log.i(TAG, "UNLOCKED");
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (lockListener != null) {
                                    lockListener.unLock();
                                }
                            }
                        });
                    }
                }
            }
             break;
            case NetworkService.ACTION_SET_PROFILE: {
            	// upload a freshly cropped avatar (the file the crop wrote and the crop result read,
            	// whatever the storage state is now), otherwise reload the profile
            	Uri tempImg = avatarCropped ? Uri.fromFile(mFileTemp) : null;
    			if (tempImg != null && avatarCropped) {
    				DbCacheHelper cache = new DbCacheHelper();
    				// Both cached photo URLs are dropped so the old avatar is not shown from the
    				// cache after the upload.
    				cache.removeFromCache(profile.photoUrlLarge);
    				cache.removeFromCache(profile.photoUrlSmall);

    				NetworkServiceHelper.getInstance(getActivity())
    						.uploadPhoto(tempImg,
								onServiceResult);

    				// Cleared so a later save without a new crop does not upload the same file
    				// again.
    				avatarCropped = false;
    			} else {
    				NetworkServiceHelper.getInstance(getActivity()).requestProfile(
    						onServiceResult);
    			}
    		}break;
            default:
                break;
            }
        }
    };

    /**
     * Save is shown when the number of removed characters differs from the number inserted. Typing
     * one letter gives before 0 and count 1; deleting one gives 1 and 0.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (before != count) {
            setOptionSaveVisibility(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Shows its marker when the text is empty after a change and hides it otherwise; it reacts
     * only to changes, not to the text a field starts with.
     */
    private static class RequiredWatcher implements TextWatcher {

        private View required;

        public RequiredWatcher(View required) {
            this.required = required;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            required.setVisibility(s.length() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
