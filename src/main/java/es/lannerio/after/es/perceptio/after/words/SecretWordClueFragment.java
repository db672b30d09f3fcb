/*
 * Shows one clue of a book, sends the word the player types to the server, and on a correct answer
 * updates the shared Game state and opens the unlock screen. onCreateView reads the book and clue
 * numbers from the arguments and looks up the Question in the Game singleton; only when that
 * lookup succeeds does the unlock button get its listener and stay enabled, so checkAnswer always
 * has a question to send. The click listener filters out empty input before calling checkAnswer,
 * which shows a progress dialog and queues a signed Volley request. Its two callbacks dismiss that
 * dialog, then either update the levels and start the unlock screen or show the wrong-answer text
 * or a connection toast. A Flurry session is opened in onStart and closed in onStop.
 */
package es.lannerio.after.es.perceptio.after.words;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import classes.Answer;
import classes.Game;
import classes.LanguageSingleton;
import classes.Level;
import classes.NetworkSingleton;
import classes.Question;
import classes.User;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import es.lannerio.after.NavigationActivity;
import es.lannerio.after.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONObject;

public class SecretWordClueFragment extends Fragment {

    /**
     * These keys name the fragment arguments and are also reused as the extra names for the book
     * and clue on the intent sent to the unlock screen.
     */
    private static final String ARG_BOOK_NUMBER = "bookNumber";
    private static final String ARG_CLUE_NUMBER = "clueNumber";
    /**
     * Boxed so that null means the arguments were never read; onResume checks this before using
     * the book number.
     */
    private Integer mBookNumber;
    private Integer mClueNumber;

    private Activity mActivity;

    private EditText editWord;
    private TextView txtWrong;

    /**
     * Stays null when the lookup in onCreateView fails, and in that case the unlock button is
     * disabled.
     */
    private Question mQuestion;
    /**
     * Set by checkAnswer and cleared by dismissProgressDialog once a response or error arrives.
     */
    private ProgressDialog progressDialog;
    private static final String TAG = SecretWordClueFragment.class.getSimpleName();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param bookNumber Numero del llibre.
     * @param clueNumber Numero de la pista
     *
     * @return A new instance of fragment SecretWordClueFragment.
     */
    public static SecretWordClueFragment newInstance(int bookNumber, int clueNumber) {
        SecretWordClueFragment fragment = new SecretWordClueFragment();
        Bundle args = new Bundle();
        // The values are stored in the arguments bundle rather than in fields because the
        // framework re-creates fragments through the empty constructor; onCreateView copies them
        // into the fields.
        args.putInt(ARG_BOOK_NUMBER, bookNumber);
        args.putInt(ARG_CLUE_NUMBER, clueNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public SecretWordClueFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The stored language is applied to the host activity before the layout is inflated, so
        // the strings resolve in the chosen language.
        LanguageSingleton.getInstance(getActivity().getApplicationContext()).setViewLanguage(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments both numbers stay null, and the lookup below then fails and falls into
        // the null-question branch.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            this.mBookNumber = bundle.getInt(ARG_BOOK_NUMBER);
            this.mClueNumber = bundle.getInt(ARG_CLUE_NUMBER);
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_secret_word_clue, container, false);

        try{
            // A null anywhere in this chain, including a missing book number, throws
            // NullPointerException and is caught. No other exception is caught, so an out-of-range
            // clue number is not handled here.
            mQuestion = Game.getInstance().getLevels().get(mBookNumber).getQuestions().get(mClueNumber);
        }
        catch (NullPointerException e){
            mQuestion = null;
        }

        txtWrong = (TextView) view.findViewById(R.id.txtWrong);
        TextView txtHint = (TextView) view.findViewById(R.id.txtHint);
        editWord = (EditText) view.findViewById(R.id.clueEditTxt);
        Button btnUnlock = (Button) view.findViewById(R.id.clueButton);
        TextView mTxtNumber  = (TextView) view.findViewById(R.id.txtPoints);

        if (mQuestion != null){
            mTxtNumber.setText(mQuestion.getNumber());
            txtHint.setText(mQuestion.getLanguageQuestion(LanguageSingleton.getInstance(getActivity()
                    .getApplicationContext()).getLanguage()));
            // The error text stays hidden until the server rejects an answer.
            txtWrong.setVisibility(View.GONE);
            btnUnlock.setOnClickListener(buttonClick);
            btnUnlock.setEnabled(true);
        }
        else{
            // In this branch no click listener is attached and the button is disabled, so
            // checkAnswer cannot run without a question.
            txtHint.setText(getResources().getString(R.string.question_null_error));
            btnUnlock.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host is kept so that onResume can cast it to NavigationActivity. This assumes the
        // fragment is always attached to an Activity.
        mActivity = (Activity) activity;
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
        // The section passed is the book number plus 7, so book 2 reports section 9.
        if (mActivity != null && mBookNumber != null)
            ((NavigationActivity) mActivity).onSectionAttached(mBookNumber + 7);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity().getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_buy:
                // Opens the purchase page in the browser, with the book number and the platform as
                // query parameters.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.reader-game.example/comprar.php?" + "nivell="
                        + mBookNumber + "&device=android"));
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Listener per al click al botó "Desbloqueja".
     */
    private final View.OnClickListener buttonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Any error shown by an earlier attempt is hidden at the start of each click.
            txtWrong.setVisibility(View.GONE);

            // Empty input sends no request and only changes the field's hint to the retry text.
            if (editWord.getText().toString().isEmpty()){
                editWord.setHint(R.string.header_wrong_try_again);
            }
            else {
                checkAnswer();
            }
        }
    };

    /**
     *  Envía la respuesta escrita al servidor y, si es correcta, muestra la palabra
     *  desbloqueada; si no, muestra el mensaje de error.
     */
    private void checkAnswer(){
        // The signature is the SHA-1 of the timestamp followed by the key from resources. For a
        // timestamp of 1000, the hash input is "1000" followed by the key. The timestamp and the
        // hash go into the query as st and s.
        long timestamp = System.currentTimeMillis();
        String sign_key = getResources().getString(R.string.sign_key);
        String sign_hash = timestamp + sign_key;
        String sign = NetworkSingleton.sha1(sign_hash);

        String resposta = editWord.getText().toString();
        // An answer of exactly "0" is sent as "0_"; every other input is sent as typed.
        if (resposta.equalsIgnoreCase("0")){
            resposta = "0_";
        }

        try {
            // If encoding fails, the error is logged and the raw text is used. UTF-8 is always
            // available on Java, though, so this catch does not run in practice.
            resposta = URLEncoder.encode(resposta, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage() + e.getClass().getSimpleName() + " - " + Arrays.asList(e.getStackTrace()).toString());
        }

        // The query carries language, timestamp, signature, the user's Facebook id, the question
        // id and the encoded answer. mQuestion is non-null here because only an enabled button
        // leads to this method.
        String url = String.format("https://api.reader-game.example/api/pregunta?"
                        + "&idioma=%s"
                        + "&st=%d"
                        + "&s=%s"
                        + "&FBid=%s"
                        + "&p=%s"
                        + "&resposta=%s",
                LanguageSingleton.getInstance(getActivity().getApplicationContext()).getLanguage(),
                timestamp, sign, User.getInstance().getFbid(), mQuestion.getId(), resposta);

        // This indeterminate, non-cancellable dialog stays up until one of the two callbacks
        // dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), null, null, true);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        dismissProgressDialog();

                        // A null result from parsing takes the same path as a wrong answer.
                        Answer answer = Answer.answerFromJSON(response);

                        if (answer != null && answer.getCorrect()) {
                            //Actualizamos el nivel y la pregunta
                            Level level = Game.getInstance().getLevels().get(mBookNumber);
                            // When the answer ends the level, the level returned by the server is
                            // passed as the new level. Otherwise the current level is passed for
                            // both.
                            if (answer.getEnd_level()) {
                                Game.getInstance().updateQuestion(level, answer.getQuestion(), answer.getLevel());
                            } else {
                                Game.getInstance().updateQuestion(level, answer.getQuestion(), level);
                            }

                            //Mostramos la palabra desbloqueada, si el fragment sigue en su actividad
                            if (getActivity() == null) return;
                            Intent intent = new Intent(getActivity().getApplicationContext(), SecretWordUnlockFragment.class);
                            intent.putExtra(ARG_BOOK_NUMBER, mBookNumber);
                            intent.putExtra(ARG_CLUE_NUMBER, mClueNumber);
                            intent.putExtra(SecretWordUnlockFragment.ARG_POINTS, answer.getPoints());
                            intent.putExtra(SecretWordUnlockFragment.ARG_LEVEL_ENDED, answer.getEnd_level());
                            intent.putExtra(SecretWordUnlockFragment.ARG_UNLOCK, answer.getCorrect());
                            // Because the intent is started through the host activity, request
                            // code 101 is delivered to the activity's onActivityResult and not to
                            // this fragment's.
                            getActivity().startActivityForResult(intent, 101);

                        } else {
                            // On a wrong or unparsable answer, the error is shown and the field is
                            // cleared for a new try.
                            txtWrong.setVisibility(View.VISIBLE); //Mostrar el mensaje de error
                            editWord.getText().clear();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Crashlytics.logException(error);
                        dismissProgressDialog();
                        if (error != null) Log.d(TAG, "" + error.getMessage());
                        // The toast is shown only while the fragment is still attached, since it
                        // needs the activity's context.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.alert_connection_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

        //Timeout y número de reintentos
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Añadir la petición a la cola
        NetworkSingleton.getInstance(getActivity()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Cerrar el diálogo de progreso
     */
    private void dismissProgressDialog(){
        // Dismissal is skipped when the activity is gone or finishing. In that case the field
        // keeps its reference to the dialog.
        if (getActivity() != null && !getActivity().isFinishing() && progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
