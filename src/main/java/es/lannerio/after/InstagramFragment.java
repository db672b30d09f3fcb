/*
 * Lets the user share a photo to Instagram tagged with a hashtag fetched from the server, and
 * reports each finished share so the server can award points. onCreateView checks whether the
 * Instagram app can open a profile URL, then shows either the camera and gallery controls or a
 * store download button, and calls retrieveHashtag, which stores the hashtag in the Game singleton
 * and displays it. Camera and gallery results are handled in onActivityResult under codes 1 and 2.
 * Both end in createInstagramIntent, whose share is started with code 122, and that code's result
 * calls addSharePoints. Flurry sessions open in onStart and close in onStop.
 */
package es.lannerio.after;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import classes.Game;
import classes.LanguageSingleton;
import classes.NetworkSingleton;
import classes.User;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import es.lannerio.after.es.perceptio.after.words.SecretWordUnlockFragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramFragment extends Fragment {
    private static final String TAG = InstagramFragment.class.getSimpleName();
    /**
     * Request codes matched in onActivityResult; the share screen uses the literal 122 instead of
     * a named constant.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int IMAGE_PICKER_SELECT = 2;

    /**
     * Starts false and is only assigned in onCreateView when the package manager returns a launch
     * intent; its value decides which set of controls onCreateView shows.
     */
    private Boolean mIsInstagramInstalled = false;
    /**
     * Shows "#" plus the server hashtag; it is hidden when the app is missing, but retrieveHashtag
     * still writes its text.
     */
    private TextView mHashTag;

    /**
     * Set on the shared button only when the app is not found, sending the user to the store
     * listing through a market: URI.
     */
    private final OnClickListener downloadInstagram = new OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.instagram.android")));
            FlurryAgent.logEvent("photo_download");
        }
    };

    private final OnClickListener goToInstagram = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Null until retrieveHashtag has stored a value, so an early click does nothing;
            // afterwards WebActivity opens the tag page for that hashtag.
            String hashtag = Game.getInstance().getHashtag();

            if (hashtag != null) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra(WebActivity.URL_KEY, "http://iconosquare.com/tag/" + hashtag);
                startActivity(intent);
            }
        }
    };

    private final OnClickListener takePicture = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The camera choice is logged even when dispatchTakePictureIntent finds no camera app
            // and starts nothing.
            dispatchTakePictureIntent();
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", "camera");
            FlurryAgent.logEvent("photo_instagram", params);
        }
    };

    private final OnClickListener choosePicture = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent pickIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Started on the activity with IMAGE_PICKER_SELECT, so its result is told apart by
            // that code in onActivityResult.
            getActivity().startActivityForResult(pickIntent, IMAGE_PICKER_SELECT);
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", "gallery");
            FlurryAgent.logEvent("photo_instagram", params);
        }
    };

    public static InstagramFragment newInstance() {
        return new InstagramFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_instagram, container, false);

        TextView mSubHeader = (TextView) view.findViewById(R.id.txtSubHeader);
        mHashTag = (TextView) view.findViewById(R.id.editText);
        TextView mSubPhoto1 = (TextView) view.findViewById(R.id.txtSub1);
        TextView mSubPhoto2 = (TextView) view.findViewById(R.id.txtSub2);
        TextView mNoInstagram = (TextView) view.findViewById(R.id.txtNoInstagram);
        Button mBtnCamera = (Button) view.findViewById(R.id.btnCamera);
        Button mBtnPictures = (Button) view.findViewById(R.id.btnPictures);
        Button mBtnSeePicturesUsers = (Button) view.findViewById(R.id.btnInstagram);

        // A launch intent exists only if the package is installed; it is then retargeted to the
        // app's URL handler activity with a profile URL, and LoginActivity.isIntentAvailable
        // decides whether that resolves.
        Intent launchInstagram = getActivity().getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage("com.instagram.android");
        if (launchInstagram != null) {
            launchInstagram.setComponent(new ComponentName("com.instagram.android",
                    "com.instagram.android.activity.UrlHandlerActivity"));
            launchInstagram.setData(Uri.parse("http://instagram.com/_u/exampleaccount"));
            mIsInstagramInstalled = LoginActivity.isIntentAvailable(getActivity().getBaseContext(), launchInstagram);
        }

        mBtnCamera.setOnClickListener(takePicture);
        mBtnPictures.setOnClickListener(choosePicture);

        // IF INSTAGRAM NOT INSTALLED, BUTTON TO DOWNLOAD
        if (mIsInstagramInstalled) {
            mSubHeader.setVisibility(View.VISIBLE);
            mHashTag.setVisibility(View.VISIBLE);
            mBtnCamera.setVisibility(View.VISIBLE);
            mBtnPictures.setVisibility(View.VISIBLE);
            mSubPhoto1.setVisibility(View.VISIBLE);
            mSubPhoto2.setVisibility(View.VISIBLE);
            mNoInstagram.setVisibility(View.GONE);
            // One button serves both cases: here it opens the tag gallery, in the else branch it
            // opens the store page.
            mBtnSeePicturesUsers.setText(R.string.instagram_show_photos);
            mBtnSeePicturesUsers.setOnClickListener(goToInstagram);
            mBtnSeePicturesUsers.setVisibility(View.VISIBLE);
        } else {
            mSubHeader.setVisibility(View.GONE);
            mHashTag.setVisibility(View.GONE);
            mBtnCamera.setVisibility(View.GONE);
            mBtnPictures.setVisibility(View.GONE);
            mSubPhoto1.setVisibility(View.GONE);
            mSubPhoto2.setVisibility(View.GONE);
            mNoInstagram.setVisibility(View.VISIBLE);
            mBtnSeePicturesUsers.setText(R.string.instagram_button_download);
            mBtnSeePicturesUsers.setOnClickListener(downloadInstagram);
            mBtnSeePicturesUsers.setVisibility(View.VISIBLE);
        }

        // GET INFO
        retrieveHashtag();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Flurry's own uncaught-exception capture is switched off before the session starts; each
        // session started here is ended in onStop.
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.onStartSession(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.flurry_id));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity().getApplicationContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (data != null) {
                Bundle extras = data.getExtras();

                if (extras != null) {
                    // With no output URI set on the capture intent, the camera returns a small
                    // Bitmap in the "data" extra, and that bitmap is what gets saved.
                    Bitmap imageBitmap = (Bitmap) extras.get("data");

                    // new file and directory at storage path
                    String iconsStoragePath = Environment.getExternalStorageDirectory() + "/after/myImages/";
                    File sdIconStorageDir = new File(iconsStoragePath);

                    // mkdirs returns false when the folder already exists, so isDirectory lets an
                    // existing folder through as well.
                    if (sdIconStorageDir.mkdirs() || sdIconStorageDir.isDirectory()) {
                        // Create a name for the saved image
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", new Locale("es")).format(new Date());
                        // The name is "JPEG_" followed by 15 characters (an 8-digit date, an
                        // underscore, a 6-digit time), with no file extension.
                        String filename = "JPEG_" + timeStamp;

                        // Create a new file name
                        String filePath = sdIconStorageDir.toString() + File.separator + filename;

                        try {
                            // Create new out stream
                            FileOutputStream fileOutputStream = new FileOutputStream(filePath);

                            // Buffered output stream - may not be necessary
                            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

                            if (imageBitmap != null) {
                                // Quality 100 is the top of the 0 to 100 JPEG scale.
                                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            }

                            // Closing the buffered stream also closes the FileOutputStream beneath
                            // it.
                            bos.flush();
                            bos.close();

                        } catch (IOException e) {
                            Log.w("TAG", "Error saving image file: " + e.getMessage());
                        }

                        // default values
                        String type = "image/jpeg";
                        // Null if retrieveHashtag has not yet stored a value, in which case the
                        // share carries a null caption.
                        String captionText = Game.getInstance().getHashtag();

                        // check if file was saved correctly
                        if (new File(filePath).exists()) {
                            // The share is only offered when a file exists at the path, so a
                            // failed folder or stream step ends the flow here.
                            createInstagramIntent(type, filePath, captionText);
                        }
                    }
                }
            }

        } else if (requestCode == IMAGE_PICKER_SELECT) {
            // Only a result that carries no data is checked here, and the error toast appears only
            // when the user did not cancel.
            if (data == null) {
                // Closing the picker without a choice is no error
                if (resultCode != Activity.RESULT_CANCELED)
                    Toast.makeText(getActivity(), R.string.alert_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }

            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(
                    selectedImage, filePathColumn, null, null, null);

            if (cursor != null) {
                // The first row's DATA column holds the image's local file path; a null path makes
                // createInstagramIntent start nothing.
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String mediaPath = cursor.getString(columnIndex);

                String type = "image/jpeg";
                String captionText = Game.getInstance().getHashtag();

                createInstagramIntent(type, mediaPath, captionText);

                // The cursor is closed only after the share has been started.
                cursor.close();
            }

        } else if (requestCode == 122) {
            // Code 122 is the one createInstagramIntent uses, so any return from the share screen,
            // whatever its resultCode, reports the share and logs completion.
            addSharePoints();
            FlurryAgent.logEvent("photo_instagram_completed");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches the hashtag for the current language. The request is signed by appending the
     * sign_key resource to the millisecond timestamp and passing that string through
     * NetworkSingleton.sha1, while st carries the same timestamp; for example st=1700000000000
     * pairs with the hash of "1700000000000" followed by the key.
     */
    private void retrieveHashtag() {
        long timestamp = System.currentTimeMillis();
        String sign_key = getResources().getString(R.string.sign_key);
        String sign_hash = timestamp + sign_key;

        String sign = NetworkSingleton.sha1(sign_hash);

        String url = "https://api.books-publisher.example/api/hashtag?" +
                "&idioma=" + LanguageSingleton.getInstance(getActivity().getApplicationContext()).getLanguage() +
                "&st=" + timestamp +
                "&s=" + sign;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                null, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());

                // A missing or JSON-null hashtag leaves the stored value unchanged; a value that
                // cannot be read as a string is stored as the empty string.
                if (!jsonObject.isNull("hashtag")) {
                    String hashtag = "";

                    try {
                        hashtag = jsonObject.getString("hashtag");

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage() + e.getClass().getSimpleName() + " - " +
                                Arrays.asList(e.getStackTrace()).toString());
                    }

                    Game.getInstance().setHashtag(hashtag);
                    // The text is read back from Game, so the view shows exactly what was stored.
                    mHashTag.setText(String.format("#%s", Game.getInstance().getHashtag()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Crashlytics.logException(volleyError);
                Log.d(TAG, "" + volleyError.getMessage());

                // The fragment may be detached by the time the error arrives, so the toast is
                // skipped in that case.
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.alert_connection_error, Toast.LENGTH_LONG).show();
                }
            }
        });

        // 10 * 1000 gives a 10000 ms initial timeout, with Volley's default retry count and
        // backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkSingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Builds an ACTION_SEND share of a local file, attached as EXTRA_STREAM, with the caption as
     * EXTRA_TEXT, and starts it with code 122. No package is set, so the system picks the
     * receiving app, and nothing is started when mediaPath is null.
     */
    private void createInstagramIntent(String type, String mediaPath, String caption) {

        // Create the new Intent using the 'Send' action.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // Set the MIME type
        shareIntent.setType(type);

        if (mediaPath != null) {
            // Create the URI from the media
            File media = new File(mediaPath);
            Uri uri = Uri.fromFile(media);

            // Add the URI to the Intent.
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            shareIntent.putExtra(Intent.EXTRA_TEXT, caption);
            getActivity().startActivityForResult(shareIntent, 122);
        }
    }


    private void dispatchTakePictureIntent() {
        // open camera
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // resolveActivity is checked first because starting an intent that no app handles throws
        // ActivityNotFoundException.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Reports an Instagram share for the current user, signed the same way as retrieveHashtag,
     * with FBid taken from User and codi fixed to instagram.
     */
    private void addSharePoints() {
        long timestamp = System.currentTimeMillis();

        String sign_key = getResources().getString(R.string.sign_key);
        String sign_hash = timestamp + sign_key;

        String sign = NetworkSingleton.sha1(sign_hash);

        String url = "https://api.books-publisher.example/api/compartir?" +
                "&st=" + timestamp +
                "&s=" + sign +
                "&FBid=" + User.getInstance().getFbid() +
                "&codi=instagram";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                null, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());

                // Only a non-null punts value with the fragment still attached leads to
                // SecretWordUnlockFragment, which receives the points and a flag marking an
                // Instagram share.
                if (!jsonObject.isNull("punts") && getActivity() != null) {

                    try {
                        Integer punts = jsonObject.getInt("punts");

                        Intent intent = new Intent(getActivity(), SecretWordUnlockFragment.class);

                        intent.putExtra(SecretWordUnlockFragment.ARG_POINTS, punts);
                        intent.putExtra(SecretWordUnlockFragment.ARG_SHARE_INSTAGRAM, true);
                        startActivity(intent);

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage() + e.getClass().getSimpleName() + " - " +
                                Arrays.asList(e.getStackTrace()).toString());
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Crashlytics.logException(volleyError);

                // Crashlytics has already been given the error at this point; the null check only
                // guards the log line.
                if (volleyError != null) {
                    Log.d(TAG, "" + volleyError.getMessage());
                }

                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.alert_connection_error, Toast.LENGTH_LONG).show();
                }
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkSingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }
}
