package es.lannerio.after;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import classes.LanguageSingleton;
import classes.NetworkSingleton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Music Fragment
 */
public class MusicFragment extends Fragment {

    // Fragment debugging tag
    private static final String TAG = MusicFragment.class.getSimpleName();
    // Spotify intent
    private static final String SPOTIFY_INTENT = "spotify:user:sampleuser";
    // List View
    private ListView mListView = null;
    // Launch Spotify Intent
    private Intent launchSpotify = null;
    // Array of Urls: Open in Browser
    private ArrayList<String> mUrls = null;
    // Array of Uris: Open in APP
    private ArrayList<String> mUris = null;
    // Array of Names
    private ArrayList<String> mNames = null;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MusicFragment() {
        // initialize Application intent
        launchSpotify = new Intent(Intent.ACTION_VIEW, Uri.parse(SPOTIFY_INTENT));
    }

    /*
    * Use this factory method to create a new instance of
    * this fragment.
    *
    * @return A new instance of fragment MusicFragment.
    */
    public static MusicFragment newInstance() {
        // Takes no arguments, so every instance starts with empty lists and gets its playlists
        // only from the request made in onResume.
        return new MusicFragment();
    }

    /**
     * Applies the stored language here, before onCreateView inflates the layout, so the inflated
     * strings already use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set language of fragment
        LanguageSingleton.getInstance(getActivity().getApplicationContext()).setViewLanguage(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_music, container, false);
        // Is Spotify available in your phone?
        Boolean mIsSpotifyInstalled = LoginActivity.isIntentAvailable(getActivity().getBaseContext(),
                launchSpotify);
        // Prepare data structures
        Button mButton = (Button) view.findViewById(R.id.music_button);
        TextView mSubtitle = (TextView) view.findViewById(R.id.txtSub1);
        mListView = (ListView) view.findViewById(R.id.listView);
        // These lists are replaced again in onResume. The adapter set below keeps this first,
        // empty mNames until the response sets a new adapter.
        mNames = new ArrayList<>();
        mUris = new ArrayList<>();
        mUrls = new ArrayList<>();
        // Has Spotify installed, show playlists
        if (mIsSpotifyInstalled) {
            // With Spotify present only the playlist list shows; otherwise only the download
            // button and subtitle show. The request in onResume runs in both cases.
            mButton.setVisibility(View.GONE);
            mSubtitle.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            // Set adapter
            mListView.setAdapter(new CustomListAdapter(getActivity().getApplicationContext(), mNames));
            // Choose Listener
            mListView.setOnItemClickListener(goToSpotify);
        } else {
            mButton.setOnClickListener(downloadSpotify);
            mButton.setText(R.string.music_button_download);
            mButton.setVisibility(View.VISIBLE);
            mSubtitle.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
        // return view
        return view;
    }

    /**
     * Go to Spotify listener
     */
    private final AdapterView.OnItemClickListener goToSpotify = new AdapterView.OnItemClickListener() {
        // position counts rows of mNames and indexes mUris; the response adds a name and its
        // code only together, so the two line up. The size check keeps a row past the end of
        // mUris from throwing.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Open playlist in Spotify
            if (position < mUris.size()) {
                String uri = mUris.get(position);
                // Only uris with the Spotify scheme are opened; anything else is ignored without
                // feedback.
                if (!isSpotifyUri(uri)) {
                    return;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                // Log music click
                Map<String, String> params = new HashMap<>();
                // The "list_number" value holds the playlist uri, not a position.
                params.put("list_number", uri);
                FlurryAgent.logEvent("music_spotify", params);
            }
        }
    };

    /**
     * Whether the given uri uses the Spotify scheme
     */
    private static boolean isSpotifyUri(String uri) {
        if (uri == null) {
            return false;
        }
        String scheme = Uri.parse(uri).getScheme();
        return scheme != null && scheme.equalsIgnoreCase(Uri.parse(SPOTIFY_INTENT).getScheme());
    }

    /**
     * Download Spotify listener
     */
    private final View.OnClickListener downloadSpotify = new View.OnClickListener() {
        // Reachable only when the Spotify check failed, since the button gets this listener only
        // in that branch.
        @Override
        public void onClick(View v) {
            // Open Google Play link
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.music")));
            // Log music click
            FlurryAgent.logEvent("music_download");
        }
    };

    /**
     * Runs on every resume, so each return to the fragment starts with empty lists and fetches the
     * playlists again.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Prepare data structures
        mNames = new ArrayList<>();
        mUris = new ArrayList<>();
        mUrls = new ArrayList<>();
        // JSON INFO ABOUT MUSIC PLAYLISTS
        // --------------------------------
        // Initialize timestamp and hash
        long timestamp = System.currentTimeMillis();
        // The signature is the SHA-1 of the timestamp in milliseconds followed by the key, e.g.
        // timestamp 1500000000000 and key "k" hash "1500000000000k". The same timestamp goes in
        // st, so both must come from this one read.
        String sign_key = getResources().getString(R.string.sign_key);
        String sign_hash = timestamp + sign_key;
        String sign  = NetworkSingleton.sha1(sign_hash);
        // concat URL
        final String url = "https://api.example/api/musica?" +
                "&idioma=" + LanguageSingleton.getInstance(getActivity().getApplicationContext()).getLanguage() +
                "&st=" + timestamp +
                "&s=" + sign;
        // Create request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,  // data
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.d(TAG, jsonObject.toString());
                        // Fetch info
                        try {
                            // check there are playlists
                            if (jsonObject.isNull("llistes")==false) {
                                // A missing or null "llistes" leaves the lists empty and keeps the
                                // adapter already set.
                                JSONArray jsonArray = jsonObject.getJSONArray("llistes");
                                // New lists for each response, so a second response (two resumes
                                // before the first answered) doesn't add its rows to the first's.
                                mNames = new ArrayList<>();
                                mUris = new ArrayList<>();
                                mUrls = new ArrayList<>();
                                // Each field is added only when present and non-null; a name and
                                // its code only together, so mNames and mUris line up.
                                for (int i=0; i < jsonArray.length(); i++) {
                                    // row
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    // url
                                    if (object.isNull("url") == false) {
                                        mUrls.add(object.getString("url"));
                                    }
                                    // code
                                    if (object.isNull("codi") == false && object.isNull("name") == false) {
                                        mUris.add(object.getString("codi"));
                                    }
                                    // names
                                    if (object.isNull("name") == false && object.isNull("codi") == false) {
                                        mNames.add(object.getString("name"));
                                    }
                                }
                                // Update list view
                                if (getActivity() != null && mNames != null) {
                                    // mNames now holds a list created for this response, not the
                                    // one the current adapter holds, so a new adapter is needed to
                                    // show it. The getActivity check covers a response that
                                    // arrives after the fragment was detached.
                                    mListView.setAdapter(null);
                                    mListView.setAdapter(new CustomListAdapter(getActivity().getApplicationContext(),
                                            mNames));
                                }
                            }
                        }
                        catch (JSONException e) {
                            // A parse error stops the loop; entries read before it stay in the
                            // lists, but no adapter is set.
                            Log.e(TAG, e.getMessage() + e.getClass().getSimpleName() + " - " +
                                    Arrays.asList(e.getStackTrace()).toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // log exception
                        Crashlytics.logException(volleyError);
                        // log error
                        if (volleyError != null) {
                            // Concatenating with "" turns a null message into the text "null" for
                            // Log.d.
                            Log.d(TAG, "" + volleyError.getMessage());
                        }
                        // Toast alert
                        if (getActivity() != null) {
                            // Skipped when the fragment has no activity any more.
                            Toast.makeText(getActivity().getApplicationContext(), R.string.alert_connection_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
        // Set "retry policy"
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Start request
        NetworkSingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Starts a Flurry session with uncaught-exception capture turned off; onStop ends it on the
     * same application context, so each start pairs with one end.
     */
    @Override
    public void onStart() {
        super.onStart();
        // startSession
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.onStartSession(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.flurry_id));
    }

    @Override
    public void onStop() {
        super.onStop();
        // end session
        FlurryAgent.onEndSession(getActivity().getApplicationContext());
    }

    /**
     * CUSTOM ADAPTER
     */
    private class CustomListAdapter extends BaseAdapter {
        /**
         * Holds the list passed in, not a copy. The list it reads is fixed at construction, so
         * reassigning mNames later does not reach this adapter.
         */
        private final Context context;
        private final ArrayList<String> names;

        /**
         * Constructor
         */
        public CustomListAdapter(Context context, ArrayList<String> names) {
            this.context = context;
            this.names = names;
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(int position) {
            return names.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change when rows shift.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled row is given; a reused row gets its text and color
            // set again below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // inflate layout
                convertView = inflater.inflate(R.layout.list_item, parent, false);
            }
            // Get title
            TextView txtTitle = (TextView) convertView.findViewById(R.id.txtNew);
            // Set name
            txtTitle.setText(names.get(position));
            txtTitle.setTextColor(ContextCompat.getColor(context, R.color.tyrian_purple));
            // return view
            return convertView;
        }
    }
}
