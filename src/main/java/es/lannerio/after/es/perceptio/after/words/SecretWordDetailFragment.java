/*
 * Shows the grid of clue buttons for one book and, when that level is resolved in Game, reveals
 * the share button and its container. Sharing goes through Facebook's share dialog:
 * callbackManager must receive onActivityResult so the registered callback fires, and a successful
 * share calls addLevelPoints. addLevelPoints asks the server for the share points and opens the
 * unlock screen with them. A local broadcast receiver, registered in onAttach and unregistered in
 * onDetach, rebuilds the grid and header on BROADCAST_RELOAD_VIEW. The book number is read in
 * onCreateView, and onResume, the menu and the listeners all rely on it having been set there.
 */
package es.lannerio.after.es.perceptio.after.words;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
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

import es.lannerio.after.ButtonsAdapter;
import es.lannerio.after.NavigationActivity;
import es.lannerio.after.R;
import es.lannerio.after.WebActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment que muestra las pistas de un libro y, si el nivel está completado,
 * el acceso al contenido extra y el botón de compartir.
 */

public class SecretWordDetailFragment extends Fragment {

    /**
     * This argument key differs from the ones in the clue fragment, so the two argument bundles
     * are not interchangeable.
     */
    private static final String ARG_BOOK_NUMBER = "es.lannerio.after.book_number";
    private static final String TAG = SecretWordDetailFragment.class.getSimpleName();
    /**
     * The action this fragment listens for through LocalBroadcastManager. Any in-process sender of
     * it triggers mMessageReceiver.
     */
    public static final String BROADCAST_RELOAD_VIEW = "es.lannerio.after.reload_view";

    //Grid con las pistas del libro.
    private GridView mGridView = null;

    //Recoge el número del libro pasado por parámetro.
    private Integer mBookNumber = null;

    /**
     * Set in onAttach, then cast to NavigationActivity in onResume and used for the language
     * lookup in the buy link.
     */
    private Activity mActivity = null;

    //Numero de preguntas para el libro mostrado.
    private Integer mNumberOfQuestion = 0;

    //Botón para compartir el contenido de la palabra secreta.
    private Button mButton = null;

    //Contenedor del texto y del botón de compartir.
    private RelativeLayout mRelativeLayout = null;

    // Progress dialog
    private ProgressDialog progressDialog;

    //Parámetros para compartir el contenido en Facebook.
    private Bundle params = null;

    ShareDialog shareDialog;

    /**
     * Created in onCreateView only when arguments exist. onActivityResult forwards every result to
     * it.
     */
    CallbackManager callbackManager;

    /**
     * Usar esta factoría para crear una nueva instancia de un fragmento.
     *
     * @param bookNumber Numero del libro.
     *
     * @return A new instance of fragment SecretWordDetailFragment.
     */
    public static SecretWordDetailFragment newInstance(int bookNumber) {
        SecretWordDetailFragment fragment = new SecretWordDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_BOOK_NUMBER, bookNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public SecretWordDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The chosen language is applied to the host before any view is inflated, as in the clue
        // fragment.
        LanguageSingleton.getInstance(getActivity().getApplicationContext()).setViewLanguage(getActivity());

        //Inicialización de valores que se utilizan para compartir el contenido en Facebook.
        params = new Bundle();
        params.putString("name", "Serie AFTER");
        params.putString("caption", "");
        params.putString("description", "¡Nivel completado! He desbloqueado todas las pistas. ¡Descarga la App AFTER, consigue contenidos extra y gana premios!");
        params.putString("link", "https://share.reader-game.example/app");
        params.putString("picture", "http://api.reader-game.example/share-after.jpg");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_secret_word_detail, container, false);

        if (getArguments() != null) {
            // If the key is missing from the arguments, book 1 is used.
            mBookNumber = getArguments().getInt(ARG_BOOK_NUMBER, 1);
            mNumberOfQuestion = 0;
            if (Game.getInstance().getLevels() != null) {
                mNumberOfQuestion = Game.getInstance().getLevels().get(mBookNumber).getQuestions().size();
            }

            mGridView = (GridView) view.findViewById(R.id.gridView);

            // The adapter builds one button per question of this book, using the count just
            // computed.
            mGridView.setAdapter(new ButtonsAdapter(getActivity(), mNumberOfQuestion, mBookNumber));

            mButton = (Button) view.findViewById(R.id.btnShare);
            Button mExtraContent = (Button) view.findViewById(R.id.btnExtraContent);

            mRelativeLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);

            mButton.setOnClickListener(shareCompletion);
            mExtraContent.setOnClickListener(goToExtraContent);

            // setHeader runs only after mButton and mRelativeLayout are assigned, since it changes
            // the visibility of both.
            setHeader();

            // The Facebook SDK is initialised before the CallbackManager and ShareDialog are
            // created, because both depend on it.
            FacebookSdk.sdkInitialize(getContext());

            callbackManager = CallbackManager.Factory.create();
            // The dialog is bound to this fragment, so share results come back through this
            // fragment's onActivityResult.
            shareDialog = new ShareDialog(this);

            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.i("Activity", "Success!");
                    // A successful share is what triggers the server request for the level's share
                    // points.
                    addLevelPoints();
                }

                @Override
                public void onCancel() {
                    dismissProgressDialog();
                    FlurryAgent.logEvent("exclusive_share_cancelled");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.e("Activity", String.format("Error: %s", error.toString()));
                    dismissProgressDialog();
                    Crashlytics.logException(error);
                }
            });
        }

        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mActivity = (Activity) activity;

        // The receiver is registered in onAttach and must be unregistered in onDetach. Otherwise
        // the broadcast manager keeps a reference to this fragment.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter(BROADCAST_RELOAD_VIEW));
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.onStartSession(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.flurry_id));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NavigationActivity) mActivity).onSectionAttached(mBookNumber + 7);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity().getApplicationContext());
    }

    @Override
    public void onDetach(){
        super.onDetach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the FacebookCallback registered in onCreateView would never
        // receive the share result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_buy, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_buy:
                FlurryAgent.logEvent("content_buy");
                // The level sent is the book number plus one, so book 0 is bought as nivell=1. The
                // current language is passed as idioma.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.reader-game.example/" +
                        "comprar.php?idioma=" + LanguageSingleton.getInstance(mActivity).getLanguage() + "&nivell=" + (mBookNumber + 1) + "&device=android"));
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Este método muestra el título y el botón de compartir el contenido del nivel solo
     * si se ha completado.
     */
    private void setHeader() {
        // The share button and its container are shown only for a resolved level. When the levels
        // are not loaded, both stay hidden.
        if (Game.getInstance().getLevels() != null && Game.getInstance().getLevels().get(mBookNumber).getResolved()) {
            mButton.setVisibility(View.VISIBLE);
            mRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            mButton.setVisibility(View.GONE);
            mRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds link content from the bundle's title, description, image and link, and shows the
     * share dialog on this fragment.
     */
    private void publishStory(Bundle params) {
        String name = params.getString("name");
        String description = params.getString("description");
        String picture = params.getString("picture");
        String link = params.getString("link");

        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentTitle(name)
                .setContentDescription(description)
                .setImageUrl(Uri.parse(picture))
                .setContentUrl(Uri.parse(link))
                .build();

        ShareDialog.show(this, linkContent);
    }

    /**
     * Cerrar el diálogo de progreso
     */
    private void dismissProgressDialog() {
        // Can be called more than once, because the field is cleared after the first dismissal.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Listener del botón de compartir el nivel completado.
     */
    private final View.OnClickListener shareCompletion = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FlurryAgent.logEvent("content_level_share");
            publishStory(params);
        }
    };

    /**
     * Enviar al servicio que sumen los puntos del nivel completado.
     */
    private void addLevelPoints() {
        // The request is signed the same way as an answer in the clue fragment: SHA-1 of the
        // timestamp followed by the key from resources.
        long timestamp = System.currentTimeMillis();
        String sign_key = getResources().getString(R.string.sign_key);
        String sign_hash = timestamp + sign_key;
        String sign = NetworkSingleton.sha1(sign_hash);

        // The share code is "nivell_" followed by the book number plus one, so book 2 sends
        // nivell_3.
        String url = "https://api.reader-game.example/api/compartir?"
                + "&st=" + timestamp
                + "&s=" + sign
                + "&FBid=" + User.getInstance().getFbid()
                + "&codi=nivell_" + (mBookNumber + 1);

        // This indeterminate dialog stays up until the response or error callback dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), "", null, true);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        // The points screen opens only when the response has a non-null punts
                        // value and the fragment is still attached. The ARG_SHARE_LEVEL flag marks
                        // the visit as coming from a share.
                        if (!response.isNull("punts") && getActivity() != null) {
                            try {
                                Integer punts = response.getInt("punts");
                                Intent pointsIntent = new Intent(getActivity().getApplicationContext(), SecretWordUnlockFragment.class);
                                pointsIntent.putExtra(SecretWordUnlockFragment.ARG_POINTS, punts);
                                pointsIntent.putExtra(SecretWordUnlockFragment.ARG_SHARE_LEVEL, true);
                                startActivity(pointsIntent);
                                FlurryAgent.logEvent("content_level_share_completed");
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage() + e.getClass().getSimpleName() + " - " + Arrays.asList(e.getStackTrace()).toString());
                            }
                        }
                        // The dialog is dismissed on every response path, whether or not the
                        // points screen was opened.
                        dismissProgressDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Crashlytics.logException(error);
                        dismissProgressDialog();
                        if (error != null)
                            Log.d(TAG, "" + error.getMessage());
                        if (getActivity() != null) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.alert_connection_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });

        //Timeout y número de reintentos
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Añadir la petición a la cola
        NetworkSingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Listener del botón para que vaya al contenido extra.
     */
    private final View.OnClickListener goToExtraContent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FlurryAgent.logEvent("content_level_exclusive");
            // The web screen loads the level's content URL with the share button enabled. The book
            // number is passed under the literal key bookNumber.
            Intent intent = new Intent(getActivity().getApplicationContext(), WebActivity.class);
            intent.putExtra(WebActivity.URL_KEY, Game.getInstance().getLevels().get(mBookNumber).getContent());
            intent.putExtra(WebActivity.KEY_SHOWSHAREBUTTON, true);
            intent.putExtra("bookNumber", mBookNumber);
            startActivity(intent);
        }
    };

    /**
     * Al recibir BROADCAST_RELOAD_VIEW recarga el Grid View y la cabecera del nivel.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The grid is rebuilt only when the view exists and the fragment is attached, since
            // the adapter needs the activity.
            if (mGridView != null && mNumberOfQuestion != null && getActivity() != null &&
                    getActivity().getApplicationContext() != null) {
                // Setting the adapter to null first makes the grid drop its old adapter before the
                // new one, built with the same question count, is attached.
                mGridView.setAdapter(null);
                mGridView.setAdapter(new ButtonsAdapter(getActivity(), mNumberOfQuestion, mBookNumber));
                // The header is recomputed so the share button appears once the level's resolved
                // flag is set.
                setHeader();
            }
        }
    };

}
