/*
 * Builds and launches the intents a Fragment uses to capture a photo or video, pick an image or
 * any file, and open the app's own list screens for states, insurance plans, countries, languages,
 * card types and facilities. The capture helpers first make an output URI, either a FileProvider
 * URI for a new file in the app's private files directory or a new MediaStore row. They then grant
 * read and write access on that URI to each activity that can handle the intent, pass it as
 * EXTRA_OUTPUT, and return it so the caller can find the result once the camera finishes. Every
 * launch goes through startActivityForResult with one of the REQUEST_ constants, so the result
 * comes back to the Fragment's onActivityResult with that code. The list pickers pass the current
 * selection and the data to choose from as string-keyed extras.
 */
package com.torsalia.urbani.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;

import com.torsalia.urbani.activity.CountryListActivity;
import com.torsalia.urbani.activity.CreditCardListActivity;
import com.torsalia.urbani.activity.FacilityListActivity;
import com.torsalia.urbani.activity.InsurancePlanListActivity;
import com.torsalia.urbani.activity.LanguageListActivity;
import com.torsalia.urbani.activity.StateListActivity;
import com.torsalia.urbani.model.FacilitiesModel;
import com.torsalia.urbani.model.json.Country;
import com.torsalia.urbani.model.json.LanguageEntry;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class IntentUtils {

    /**
     * File.createTempFile rejects a prefix shorter than three characters with
     * IllegalArgumentException, so these prefixes must keep at least three characters; both are
     * four.
     */
    public static final String IMAGE_FILE_PREFIX = "img_";
    public static final String VIDEO_FILE_PREFIX = "cam_";

    /**
     * Init result codes
     */
    public final static int REQUEST_IMAGE_CAPTURE = 1;
    public final static int REQUEST_VIDEO_CAPTURE = 2;
    public final static int REQUEST_PICK_FILE = 3;
    public final static int REQUEST_IMAGE_PICK = 4;
    public static final int REQUEST_COUNTRY = 5;
    public static final int REQUEST_STATE = 6;
    public static final int REQUEST_CARD = 7;
    public static final int REQUEST_LANGUAGE = 8;
    public static final int REQUEST_FILE = 9;
    public static final int REQUEST_INSURANCE = 10;
    public static final int REQUEST_FACILITIES = 10;



    /**
     * Makes an empty, uniquely named .jpg in the app's private files directory and returns a
     * content URI for it from the FileProvider whose authority is the package name plus
     * ".fileprovider". The URI is needed because a camera app cannot open the private path itself.
     * getUriForFile throws IllegalArgumentException if the file lies outside the paths configured
     * for that provider.
     */
    private static Uri createImageFile(@NonNull Context context) throws IOException {
        String timeStamp = String.valueOf(new Date().getTime());
        File dir = context.getFilesDir();
        // mkdirs also returns false when the directory already exists, so the flag is only logged
        // and is not treated as an error.
        boolean created = dir.mkdirs();
        Logger.d("Dir %s created: %s", dir.getAbsolutePath(), created);
        // createTempFile puts a random number between prefix and suffix, giving names like img_
        // plus digits plus .jpg. It creates the file empty, so repeated captures never overwrite
        // each other.
        File image = File.createTempFile(IMAGE_FILE_PREFIX, ".jpg", dir);

        Uri contentUri = FileProvider.getUriForFile(
                context, context.getPackageName() +".fileprovider", image);
        Logger.d("contentUri = " + contentUri);
        return contentUri;
    }

    /**
     * Works the same way as createImageFile(Context) but with the video prefix and a .3gp suffix.
     * dispatchTakeVideoIntent uses it for its output target.
     */
    private static Uri createVideoFile(@NonNull Context context) throws IOException {
        String timeStamp = String.valueOf(new Date().getTime());
        File dir = context.getFilesDir();
        boolean created = dir.mkdirs();
        Logger.d("Dir %s created: %s", dir.getAbsolutePath(), created);
        File video = File.createTempFile(VIDEO_FILE_PREFIX, ".3gp", dir);

        Uri contentUri = FileProvider.getUriForFile(
                context, context.getPackageName() +".fileprovider", video);
        Logger.d("createVideoFile contentUri = " + contentUri);
        return contentUri;
    }

    /**
     * Inserts a row into the external MediaStore images table with only a title set, and returns
     * the new content URI. ContentResolver.insert can return null, in which case no capture is
     * started. The title is "JPEG_" followed by the 15-character year-month-day_hour-minute-second
     * stamp formatted in the US locale.
     */
    private static Uri createImageUri(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues cv = new ContentValues();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp;
        cv.put(MediaStore.Images.Media.TITLE, imageFileName);
        return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
    }

    /**
     * Creates an empty .jpg in the public Pictures directory, named with the "JPEG_", timestamp
     * and "_" prefix plus random digits. It returns the File itself rather than a URI.
     */
    private static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        boolean created = storageDir.mkdirs();
        Logger.d("Dir %s created: %s", storageDir.getAbsolutePath(), created);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /** return uri, loaded by camera */
    public static Uri dispatchTakePictureProfileIntent(@NonNull Fragment fragment) {
        // uri stays null when no app handles ACTION_IMAGE_CAPTURE or the MediaStore insert fails,
        // so callers must check for null. A non-null URI only names where the camera will write;
        // the picture exists there only after the result arrives with REQUEST_IMAGE_CAPTURE.
        Uri uri = null;

        Context context = fragment.getContext();

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        FragmentActivity activity = fragment.getActivity();
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {

            // Create the File where the photo should go
            uri = createImageUri(context);

            if (uri != null) {
                // The user may pick any matching camera app, so every package that resolves the
                // intent gets read and write access to the URI; without the grant, the chosen app
                // could be refused when it writes the image.
                List<ResolveInfo> resInfoList = context.getPackageManager()
                                                .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // With EXTRA_OUTPUT set, the camera writes the full-size image to the URI instead
                // of returning only a small thumbnail in the result data.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                try {
                    fragment.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
                catch (android.content.ActivityNotFoundException ex)  {
                    // The failure is only logged, and the URI is still returned even though no
                    // camera activity was started.
                    Logger.e(ex);
                }
            }
        }
        return uri;
    }

    /**
     * Opens a picker over external MediaStore images. The chosen image's URI arrives in the result
     * intent's data under REQUEST_IMAGE_PICK; if no app can handle the pick, the error is only
     * logged.
     */
    public static void dispatchPickPictureIntent(@NonNull Fragment fragment) {


        Intent i = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        try {
            fragment.startActivityForResult(i, REQUEST_IMAGE_PICK);
        }
        catch (android.content.ActivityNotFoundException ex)  {
            Logger.e(ex);
        }
    }

    public static void dispatchPickFileIntent(@NonNull Fragment fragment) {

        Intent i = new Intent();
        // Below KitKat, ACTION_GET_CONTENT is used. From KitKat on, ACTION_OPEN_DOCUMENT goes
        // through the storage access framework, and CATEGORY_OPENABLE limits the choices to
        // documents that can be opened as streams.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            i.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            i.setAction(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
        }
        i.setType("*/*");

        try {
            fragment.startActivityForResult(i, REQUEST_PICK_FILE);
        }
        catch (android.content.ActivityNotFoundException ex)  {
            Logger.e(ex);
        }
    }

    /** return uri, loaded by camera */
    public static Uri dispatchTakePictureIntent(@NonNull Fragment fragment) {
        // Follows the same flow as dispatchTakePictureProfileIntent, but the target is a
        // FileProvider file in the app's private files directory rather than a MediaStore row, so
        // the photo does not appear in the shared gallery.
        Uri uri = null;

        Context context = fragment.getContext();

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {

            // Create the File where the photo should go
            try {
                // If the file cannot be created, the IOException is logged, uri stays null, and no
                // camera is launched.
                uri = createImageFile(context);
            }
            catch (IOException ex) {
                // Error occurred while creating the File
                Logger.w(ex);
            }

            if (uri != null) {
                List<ResolveInfo> resInfoList = context.getPackageManager()
                        .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                try {
                    fragment.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
                catch (android.content.ActivityNotFoundException ex)  {
                    Logger.e(ex);
                }
            }
        }
        return uri;
    }

    /** return uri, loaded by camera */
    public static Uri dispatchTakeVideoIntent(@NonNull Fragment fragment, long fileLimit) {
        // fileLimit is passed as MediaStore.EXTRA_SIZE_LIMIT, which is a long counted in bytes.
        // For example, 10485760 asks the recorder to stop at 10 MiB. The returned URI follows the
        // same null rules as the picture methods.
        Uri uri = null;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        Context context = fragment.getContext();

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {

            // Create the File where the video should go
            try {
                uri = createVideoFile(context);
            }
            catch (IOException ex) {
                // Error occurred while creating the File
                Logger.w(ex);
            }

            if (uri != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, fileLimit);

                List<ResolveInfo> resInfoList = context.getPackageManager()
                        .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                try {
                    fragment.startActivityForResult(takePictureIntent, REQUEST_VIDEO_CAPTURE);
                }
                catch (android.content.ActivityNotFoundException ex)  {
                    Logger.e(ex);
                }
            }
        }
        return uri;
    }

    /**
     * Opens StateListActivity with the country code, the current state code and the list of state
     * names. The list is passed as a Serializable ArrayList, and the selection returns under
     * REQUEST_STATE.
     */
    public static void dispatchPickStateIntent(@NonNull Fragment fragment,
                                               ArrayList<String> states,
                                               String countryIso,
                                               String stateIso) {
        Intent intent = new Intent(fragment.getActivity(), StateListActivity.class);
        // Uses the same "CURRENT_COUNTRY_NAME_EXTRA" key as dispatchPickCountryIntent; here it
        // carries countryIso.
        intent.putExtra("CURRENT_COUNTRY_NAME_EXTRA", countryIso)
                .putExtra("STATE_INFO_EXTRA", stateIso)
                .putExtra("STATES_LIST_INFO_EXTRA", states);

        fragment.startActivityForResult(intent, REQUEST_STATE);
    }

    /**
     * Sends the current plan and the plan list to InsurancePlanListActivity. The selection returns
     * under REQUEST_INSURANCE.
     */
    public static void dispatchPickInsuranceIntent(@NonNull Fragment fragment,
                                                   ArrayList<String> insurance,
                                                   String currentInsurance) {
        Intent intent = new Intent(fragment.getActivity(), InsurancePlanListActivity.class);
        intent.putExtra("CURRENT_INSURANCE_PLAN_EXTRA", currentInsurance)
                .putExtra("INSURANCE_LIST_INFO_EXTRA", insurance);

        fragment.startActivityForResult(intent, REQUEST_INSURANCE);
    }

    /**
     * putParcelableArrayListExtra accepts only Parcelable items, so Country objects travel as
     * parcels. The selection returns under REQUEST_COUNTRY.
     */
    public static void dispatchPickCountryIntent(@NonNull Fragment fragment,
                                                 ArrayList<Country> countries,
                                                 String countryIso) {
        Intent intent = new Intent(fragment.getActivity(), CountryListActivity.class);
        intent.putExtra("CURRENT_COUNTRY_NAME_EXTRA", countryIso)
                .putParcelableArrayListExtra("COUNTRIES_INFO_EXTRA", countries);

        fragment.startActivityForResult(intent, REQUEST_COUNTRY);
    }

    /**
     * LanguageEntry items travel as parcels, just as countries do above, and the selection returns
     * under REQUEST_LANGUAGE.
     */
    public static void dispatchPickLanguageIntent(@NonNull Fragment fragment,
                                                 ArrayList<LanguageEntry> languages,
                                                 String currentLanguage) {
        Intent intent = new Intent(fragment.getActivity(), LanguageListActivity.class);
        intent.putExtra("CURRENT_LANGUAGE_NAME_EXTRA", currentLanguage)
                .putParcelableArrayListExtra("LANGUAGES_INFO_EXTRA", languages);

        fragment.startActivityForResult(intent, REQUEST_LANGUAGE);
    }


    /**
     * Only the current card type is sent; CreditCardListActivity receives no list in the intent.
     */
    public static void dispatchPickCreditCardTypeIntent(@NonNull Fragment fragment,
                                               String cardType) {
        Intent intent = new Intent(fragment.getActivity(), CreditCardListActivity.class);
        intent.putExtra("CC_TYPE_INFO_EXTRA", cardType);


        fragment.startActivityForResult(intent, REQUEST_CARD);
    }


    /**
     * FacilitiesModel items travel as parcels under "FACILITIES_LIST_INFO_EXTRA", and the
     * selection returns under REQUEST_FACILITIES.
     */
    public static void dispatchPickFacilityIntent(@NonNull Fragment fragment,
                                               ArrayList<FacilitiesModel> facilities,
                                               String currentFacility) {
        Intent intent = new Intent(fragment.getActivity(), FacilityListActivity.class);
        intent.putExtra("FACILITY_INFO_EXTRA", currentFacility)
                .putParcelableArrayListExtra("FACILITIES_LIST_INFO_EXTRA", facilities);

        fragment.startActivityForResult(intent, REQUEST_FACILITIES);
    }

}
