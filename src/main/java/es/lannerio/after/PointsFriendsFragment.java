/*
 * Shows the friends ranking held by RankingSingleton in a list and lets the user share their own
 * points and position through a Facebook link dialog. The list is filled once when the view is
 * built and rebuilt each time a local broadcast on BROADCAST_RELOAD_FRIENDS arrives. While drawing
 * rows, the adapter copies the current user's points and position into fields that the share text
 * reads later. The share button shows a progress dialog and opens the share dialog. The Facebook
 * callback, fed through onActivityResult, either closes that dialog or calls addSharePoints, which
 * sends a signed request and, on a points reply, opens SecretWordUnlockFragment.
 */
package es.lannerio.after;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import classes.LanguageSingleton;
import classes.NetworkSingleton;
import classes.RankingSingleton;
import classes.User;
import classes.UserRanking;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;

import es.lannerio.after.es.perceptio.after.words.SecretWordUnlockFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class PointsFriendsFragment extends Fragment {
    private static final String TAG = PointsFriendsFragment.class.getSimpleName();
    private ProgressDialog progressDialog;
    private ListView mListView;
    /**
     * Own points quoted in the share text. It stays 0 until the adapter draws the row whose isSelf
     * is true, and then holds the value from the last time that row was drawn.
     */
    private Integer mPoints = 0;
    /**
     * Own ranking position, filled by the adapter in the same way and at the same time as mPoints.
     */
    private Integer mPosition = 0;
    /**
     * Action of the local broadcast that makes this fragment rebuild its list from the friends
     * ranking in RankingSingleton.
     */
    public static final String BROADCAST_RELOAD_FRIENDS = "es.lannerio.after.reload_friends";
    ShareDialog shareDialog;
    /**
     * Created in onCreateView; onActivityResult forwards to it, so the view must have been created
     * before a result comes back.
     */
    CallbackManager callbackManager;

    //Broadcast receiver for when friends ranking is ready
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both checks are needed: the receiver is registered in onAttach, before onCreateView
            // sets mListView, and the ranking in the singleton may still be null.
            if (mListView != null && RankingSingleton.getInstance().getFriendsRanking() != null) {
                mListView.setAdapter(null);
                // The old adapter is detached first, then a new adapter is built over the ranking
                // list the singleton holds now, so every row is drawn again from fresh data.
                mListView.setAdapter(new CustomListAdapter(getActivity(), RankingSingleton.getInstance().getFriendsRanking()));
            }
        }
    };

    public static PointsFriendsFragment newInstance() {
        PointsFriendsFragment fragment = new PointsFriendsFragment();
        Bundle args = new Bundle();
        // The arguments bundle is empty; the fragment reads no parameters.
        fragment.setArguments(args);
        return fragment;
    }

    public PointsFriendsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Applies the stored language to the activity before any view is inflated, so strings
        // loaded from resources afterwards follow it.
        LanguageSingleton.getInstance(getActivity().getApplicationContext()).setViewLanguage(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_points_friends, container, false);
        //Share with friends button
        Button mButton = (Button) view.findViewById(R.id.btnShare);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("points_friends_share");
                // Indeterminate dialog with an empty title; it stays up until
                // dismissProgressDialog runs from a share callback or from the points request.
                progressDialog = ProgressDialog.show(getActivity(), "", null, true);
                publishStory();
            }
        });

        //Friends ranking list
        mListView = (ListView) view.findViewById(R.id.listView);
        // The first list uses whatever friends ranking the singleton holds at this moment;
        // rankings that arrive later come in through mMessageReceiver.
        mListView.setAdapter(new CustomListAdapter(getActivity().getApplicationContext(), RankingSingleton.getInstance().getFriendsRanking()));


        //Facebook SDK
        FacebookSdk.sdkInitialize(getContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.i("Activity", "Success!");
                // The progress dialog stays open here; addSharePoints closes it once the server
                // answers or fails.
                addSharePoints();
            }

            @Override
            public void onCancel() {
                // A cancelled share grants no points, so only the dialog is closed and the event
                // logged.
                dismissProgressDialog();
                FlurryAgent.logEvent("exclusive_share_cancelled");
            }

            @Override
            public void onError(FacebookException e) {
                Log.e("Activity", String.format("Error: %s", e.toString()));
                dismissProgressDialog();
                Crashlytics.logException(e);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Handle messages recieved from server with friends ranking.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(BROADCAST_RELOAD_FRIENDS));
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.setCaptureUncaughtExceptions(false);
        // The analytics session follows the visible lifetime of the fragment and is closed again
        // in onStop.
        FlurryAgent.onStartSession(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.flurry_id));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity().getApplicationContext());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

    }

    /**
     * Adapter over a list of UserRanking; the row position doubles as the item id. As a side
     * effect of drawing, it writes mPoints and mPosition of the enclosing fragment.
     */
    private class CustomListAdapter extends BaseAdapter {

        private final ArrayList<UserRanking> items;
        private final Context context;

        public CustomListAdapter(Context context, ArrayList<UserRanking> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            // The list passed to the constructor must not be null, since size is read directly.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuse the recycled row view if there is one
            if (convertView == null) {
                // A new row is inflated only when the list offers none to recycle; a recycled row
                // keeps its views, and every field below is rewritten so nothing of the previous
                // user stays.
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.list_friends_ranking, parent, false);
            }

            // Get user from ArrayList
            final UserRanking user = items.get(position);

            // Current item's views
            TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
            TextView txtPoints = (TextView) convertView.findViewById(R.id.txtPoints);
            TextView txtNumber = (TextView) convertView.findViewById(R.id.txtNew);
            // Background image behind the position number; its drawable marks whether the row is
            // the current user.
            ImageView imageNumber = (ImageView) convertView.findViewById(R.id.bgLinearLayout);
            //Imageview to hold the FB image
            final ImageView imageview = (ImageView) convertView.findViewById(R.id.imageView);
            // Default image (while we retrieve real user's image)
            imageview.setImageResource(R.drawable.ic_launcher);

            txtName.setText(user.getName());
            // For 120 points the text becomes "120 " followed by the points_number string.
            txtPoints.setText(String.format("%d %s", user.getPunts(), context.getResources().getString(R.string.points_number)));
            txtNumber.setText(String.format("%d", user.getPosicio()));

            txtPoints.setTextColor(ContextCompat.getColor(context, R.color.tyrian_purple));
            txtName.setTextColor(ContextCompat.getColor(context, R.color.tyrian_purple));
            txtNumber.setTextColor(ContextCompat.getColor(context, R.color.white));

            //If self, set purple button
            if(user.isSelf()){
                imageNumber.setImageResource(R.drawable.rounded_button_purple);
                //Own points and position (used in the share text)
                mPoints = user.getPunts();
                // Written on every redraw of the own row, so the latest ranking shown wins.
                mPosition = user.getPosicio();

            }
            else{
                imageNumber.setImageResource(R.drawable.rounded_button_blue);
            }


            // Download user's FB image.
            final String avatar_url = "https://graph.facebook.com/" + user.getFbid() + "/picture?type=small";
            // The row may be recycled for another user before the image comes
            imageview.setTag(avatar_url);
            // A max width and height of 0 ask Volley for the image without downscaling. The bitmap
            // is applied only if the view's tag still equals this URL, so a row reused for another
            // user keeps that user's image.
            ImageRequest request = new ImageRequest(avatar_url,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            if (avatar_url.equals(imageview.getTag()))
                                imageview.setImageBitmap(bitmap);
                        }
                    }, 0, 0, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Crashlytics.logException(error);
                            // On a failed download the default icon is restored, again only if the
                            // row still belongs to this URL.
                            if (avatar_url.equals(imageview.getTag()))
                                imageview.setImageResource(R.drawable.ic_launcher);
                        }
                    });

            // Access the Singleton class and the RequestQueue
            NetworkSingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(request);


            // The same view that was passed in is returned whenever one was recycled.
            return convertView;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets the callbacks registered in onCreateView receive the outcome
        // of a share.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Signs the request with the current time in milliseconds and a key from resources. The string
     * hashed is the timestamp digits followed directly by the key: for a time of 1000 and a key K
     * it is "1000K". That string goes through NetworkSingleton.sha1, and the timestamp and the
     * digest are sent as st and s.
     */
    private void addSharePoints() {

        //Hash encode for request signature
        long currentTimeStamp = System.currentTimeMillis();
        String sign_key = getResources().getString(R.string.sign_key);
        String hash = currentTimeStamp + sign_key;
        String sign = NetworkSingleton.sha1(hash);

        // The user's Facebook id is read from the User singleton at call time.
        String url = "https://api.books-app.example/api/compartir?&st=" + currentTimeStamp + "&s=" + sign + "&FBid=" + User.getInstance().getFbid() + "&codi=ranking";
        //Encapsulating our request in the form of a JsonObjectRequest.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                // The dialog is closed on every reply, before the reply body is checked.
                dismissProgressDialog();
                // A reply without punts, or one that arrives after the fragment is detached, is
                // only logged and opens nothing.
                if (!response.isNull("punts") && getActivity() != null) {
                    try {
                        Integer points = response.getInt("punts");

                        //Add points to user and show word unlock page
                        Intent intent = new Intent(getActivity().getApplicationContext(), SecretWordUnlockFragment.class);
                        intent.putExtra(SecretWordUnlockFragment.ARG_POINTS, points);
                        intent.putExtra(SecretWordUnlockFragment.ARG_SHARE_RANKING, true);
                        startActivity(intent);

                        FlurryAgent.logEvent("points_friends_share_completed");

                    } catch (JSONException e) {
                        // getInt throws here when punts cannot be read as an int; the error is
                        // only logged and the user sees nothing.
                        Log.e(TAG, e.getMessage() + e.getClass().getSimpleName() + " - " + Arrays.asList(e.getStackTrace()).toString());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley Error.
                Crashlytics.logException(error);
                // On a network or server failure, the dialog is closed and a connection toast is
                // shown, but only while the fragment is still attached.
                dismissProgressDialog();
                if (error != null) {
                    Log.d(TAG, "" + error.getMessage());
                }
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.alert_connection_error, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Uses a 10 000 ms initial timeout with Volley's default retry count and backoff
        // multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //Adding the request to the queue. Access the Singleton class and the RequestQueue
        NetworkSingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    private void publishStory() {
        Bundle params = new Bundle();
        params.putString("name", "Serie AFTER");
        params.putString("caption", "");
        // The text is built when the button is clicked. With 120 points and position 3 it reads
        // "Ya tengo 120 puntos y soy nº 3 del ránking Serie After" followed by the download line.
        params.putString("description", "Ya tengo " + mPoints + " puntos y soy nº " + mPosition + " del ránking Serie After. ¡Descarga la App AFTER, consigue contenidos extra!");
        params.putString("link", "https://goo.gl/Fm5YmR");
        params.putString("picture", "http://api.books-app.example/share-after.jpg");

        // Values are read back out of the bundle under the same keys used above.
        String title = params.getString("name");
        String description = params.getString("description");
        String picture = params.getString("picture");
        String link = params.getString("link");

        ShareLinkContent linkcontent = new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentDescription(description)
                .setImageUrl(Uri.parse(picture))
                .setContentUrl(Uri.parse(link))
                .build();
        //SHOW SHARE DIALOG
        ShareDialog.show(this, linkcontent);

    }

    /**
     * The field is nulled after dismissing, so a later call from another callback does nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
