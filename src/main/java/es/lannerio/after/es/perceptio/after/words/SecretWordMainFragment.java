/*
 * Shows the user's levels as a grid of image buttons and opens a detail screen for the tapped one.
 * Each time the fragment resumes, it sends a signed GET request. The reply is stored in the Game
 * singleton, and a ButtonsAdapter is built over the stored level list if the fragment still has an
 * activity and a grid. The adapter tags each button with its position, so the shared click
 * listener can turn that tag into a book number for SecretWordDetailFragment. The header text gets
 * an inline icon, and a separate button opens a page in WebActivity.
 */
package es.lannerio.after.es.perceptio.after.words;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import classes.Game;
import classes.LanguageSingleton;
import classes.Level;
import classes.NetworkSingleton;
import classes.User;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import es.lannerio.after.NavigationActivity;
import es.lannerio.after.R;
import es.lannerio.after.WebActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class SecretWordMainFragment extends Fragment {

    private static final String TAG = SecretWordMainFragment.class.getSimpleName();
    public static final String BROADCAST_RELOAD = "es.lannerio.after.FinishFragment";

    /**
     * Stays null until onCreateView runs; the network callback checks for null so that a reply
     * arriving before the view exists does nothing.
     */
    private GridView mGridView = null;
    /**
     * Set in onAttach and used in onResume, so that call needs the fragment to be attached first.
     */
    private NavigationActivity mActivity = null;

    public SecretWordMainFragment() {
        // Required empty public constructor
    }

    public static SecretWordMainFragment newInstance() {
        return new SecretWordMainFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the view is inflated, so the layout and strings come out in the language
        // that was just chosen.
        LanguageSingleton.getInstance(getActivity().getApplicationContext()).setViewLanguage(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_secret_word_main, container, false);

        mGridView = (GridView) view.findViewById(R.id.gridView);

        TextView mHeaderText = (TextView) view.findViewById(R.id.txtWrong);

        Button mBtnShowVideo = (Button) view.findViewById(R.id.btnShowVideo);
        mBtnShowVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity().getApplicationContext(), WebActivity.class);
                i.putExtra(WebActivity.URL_KEY, getResources().getString(R.string.booktrailer_url));
                startActivity(i);
                FlurryAgent.logEvent("content_booktrailer");
            }
        });

        SpannableStringBuilder ssb = new SpannableStringBuilder(getResources().getString(R.string.secret_words_main_message));
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_infinit_selected);
        // Replaces the single character at index 21 of the message with the bitmap, so the message
        // must be at least 22 characters long or setSpan throws.
        ssb.setSpan(new ImageSpan(getContext(), icon), 21, 22, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        mHeaderText.setText(ssb, TextView.BufferType.SPANNABLE);

        return view;
    }

    private final View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was set by the adapter as the cell's Integer position, so the book number is
            // the grid position: the third cell gives 2.
            Integer bookNumber = Integer.parseInt(v.getTag().toString());

            SecretWordDetailFragment newFragment = SecretWordDetailFragment.newInstance(bookNumber);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            transaction.replace(R.id.container, newFragment);
            // Adding to the back stack lets Back return to this grid, which resumes it and fetches
            // the levels again.
            transaction.addToBackStack(null);

            // Commit the transaction
            transaction.commit();
        }
    };

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a NavigationActivity.
        mActivity = (NavigationActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        mActivity.onSectionAttached(0);

        // Called on every resume, so the grid is rebuilt from fresh server data each time, for
        // example after returning from the detail screen.
        retrieveUserLevels();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The session opened here is closed in onStop, so the two calls pair up once per visible
        // period.
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.onStartSession(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.flurry_id));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity().getApplicationContext());
    }

    /********** JSON PARSING **********/
    private void retrieveUserLevels() {
        long timestamp = System.currentTimeMillis();
        String sign_key = getResources().getString(R.string.sign_key);

        // The signature is the SHA-1 of the timestamp text followed by the key, so timestamp 1000
        // hashes the string "1000" plus the key. The same timestamp is sent as st, which lets the
        // receiver recompute the hash.
        String sign_hash = timestamp + sign_key;
        String sign = NetworkSingleton.sha1(sign_hash);

        String url = "https://api.example/api/nivells?&idioma=es&st=" + timestamp + "&s=" + sign + "&FBid=" + User.getInstance().getFbid();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());

                //Parsear y guardar
                Game.getInstance().setGameFromJSON(jsonObject);

                // The reply can arrive after the fragment has been detached, and then
                // getActivity() returns null, so the grid is left alone.
                if (SecretWordMainFragment.this.getActivity() != null) {
                    Context context = SecretWordMainFragment.this.getActivity().getApplicationContext();
                    if (mGridView != null && (Game.getInstance().getLevels() != null) && (context != null)) {
                        // With a single level, one column keeps the lone button from sitting in
                        // only part of a multi-column row.
                        if (Game.getInstance().getLevels().size() == 1) {
                            mGridView.setNumColumns(1);
                        }
                        // A new adapter is set on every successful reply, so the cells are rebuilt
                        // with each fetch.
                        mGridView.setAdapter(new ButtonsAdapter(context, Game.getInstance().getLevels()));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Logged before the null check, so a null error is still passed to Crashlytics.
                Crashlytics.logException(volleyError);
                if (volleyError != null) {
                    Log.d(TAG, "" + volleyError.getMessage());
                }

                if (SecretWordMainFragment.this.getActivity() != null) {
                    Toast.makeText(SecretWordMainFragment.this.getActivity().getApplicationContext(), R.string.alert_connection_error, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Each try waits up to 10 seconds; the number of retries and the backoff multiplier keep
        // Volley's defaults.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000, //10 segundos de timeout
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        NetworkSingleton.getInstance(getActivity()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Adapter para el grid
     */
    public class ButtonsAdapter extends BaseAdapter {
        private final Context mContext;
        private final ArrayList<Level> mList;
        /**
         * The number of cells. It falls back to 1 when there is no list, so one cell is still
         * drawn and can trigger a new fetch.
         */
        private final Integer mNumber;

        public ButtonsAdapter(Context c, ArrayList<Level> list) {
            mContext = c;
            mList = list;
            if (list != null) {
                mNumber = list.size();
            } else {
                mNumber = 1;
            }
        }

        /**
         * Uses mNumber, fixed at construction, so later changes to the list's size are not
         * reflected.
         */
        public int getCount() {
            return mNumber;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Inflates only when there is no recycled view, so one cell layout may serve several
            // positions over time.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cell_item, parent, false);
            }

            final ImageButton button = (ImageButton) view.findViewById(R.id.imageButton);

            // Without a list, drawing the cell starts the level request again instead of showing a
            // level.
            if (mList == null) {
                retrieveUserLevels();
            } else {
                Level level = mList.get(position);

                // The position tag does two jobs: the click listener reads it as the book number,
                // and the image callbacks compare against it to detect recycling.
                button.setTag(position);
                button.setOnClickListener(buttonClick);

                // Width and height of 0 request the image at full size. The null decode config
                // leaves the choice to Volley's defaults.
                ImageRequest imgRequest = new ImageRequest(level.getImageUrl(), new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // Solo si la celda no se ha reciclado para otra posición
                        if (Integer.valueOf(position).equals(button.getTag()))
                            button.setImageBitmap(bitmap);
                    }
                }, 0, 0, ImageView.ScaleType.FIT_XY, null, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Crashlytics.logException(volleyError);
                        // On failure the placeholder is shown, but only if the button still
                        // belongs to this position.
                        if (Integer.valueOf(position).equals(button.getTag()))
                            button.setImageResource(R.drawable.book_placeholder);
                    }
                });

                // Uses the application context for the shared queue. It still calls getActivity(),
                // so a cell drawn while detached would throw.
                NetworkSingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(imgRequest);
            }

            return view;
        }
    }
}
