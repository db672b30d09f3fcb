/*
 * Binds one clue cell to a Question, choosing its picture, number and "new" label, and wiring what
 * a tap opens. The constructor caches the button and two labels from a row view, and
 * fillQuestionViewHolder may then be called many times on the same holder as rows are recycled.
 * Resolved questions get their image loaded asynchronously through the shared Volley queue, while
 * unresolved ones get a local drawable. The button's tag holds the bound position. The image
 * callbacks read it to drop results meant for an earlier binding, and the click handler reads it
 * as the clue number.
 */
package es.lannerio.after;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import classes.NetworkSingleton;
import classes.Question;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.crashlytics.android.Crashlytics;

import es.lannerio.after.es.perceptio.after.words.SecretWordClueFragment;

public class QuestionViewHolder {
    private static final String TAG = QuestionViewHolder.class.getSimpleName();

    private Activity mActivity = null;
    private ImageButton button = null;
    private TextView txtNumber = null;
    private TextView txtNew = null;

    /**
     * activity is kept for fragment transactions, for starting WebActivity, and for the
     * application context the request queue needs; convertView must contain imageButton, txtNumber
     * and txtNew.
     */
    public QuestionViewHolder(Activity activity, View convertView) {
        mActivity = activity;
        button = (ImageButton) convertView.findViewById(R.id.imageButton);
        button.setScaleType(ImageView.ScaleType.CENTER_CROP);
        txtNumber = (TextView) convertView.findViewById(R.id.txtNumber);
        txtNew = (TextView) convertView.findViewById(R.id.txtNew);
    }

    /**
     * position becomes the button tag and the clue number passed on tap, while mBookNumber is only
     * forwarded to the fragment or WebActivity; a null question leaves the views as the previous
     * binding set them.
     */
    public void fillQuestionViewHolder(final Question question, final int position,
                                       final Integer mBookNumber) {
        if (question != null) {
            txtNumber.setText(question.getNumber());
            txtNumber.setVisibility(View.VISIBLE);
            if (question.getResolved()) {
                txtNew.setVisibility(View.GONE);
                // Max width and height of 0 ask Volley for the bitmap without downscaling.
                ImageRequest request = new ImageRequest(question.getImageUrl(),
                        new Response.Listener<Bitmap>() {
                            // Volley delivers this later on the main thread, after the tag below
                            // has been set, so a holder rebound from position 3 to 7 has tag 7 and
                            // the late bitmap for 3 is discarded.
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                // Solo si el botón no se ha reciclado para otra posición
                                if (Integer.valueOf(position).equals(button.getTag()))
                                    button.setImageBitmap(bitmap);
                            }
                        },
                        0, 0,
                        null,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // En caso de no poder realizar la petición del Bitmap, se rellena el
                                // componente con el mismo Drawable que para las pistas por resolver.
                                Crashlytics.logException(error);
                                if (Integer.valueOf(position).equals(button.getTag()))
                                    button.setImageResource(R.drawable.secret_word);
                            }
                        });
                // Access the RequestQueue through singleton class.
                NetworkSingleton.getInstance(mActivity.getApplicationContext()).addToRequestQueue(request);
                // The number label is hidden again for resolved clues, so only the image shows.
                txtNumber.setVisibility(View.GONE);
            } else {
                // Las pistas nuevas llevan su propio Drawable y la etiqueta de nueva.
                if(question.getNewQuestion()) {
                    button.setImageResource(R.drawable.secret_word_new);
                    txtNew.setVisibility(View.VISIBLE);
                    txtNew.setText("¡nueva!");
                } else {
                    button.setImageResource(R.drawable.secret_word);
                    txtNew.setVisibility(View.GONE);
                }
            }

            // The tag must be refreshed on every binding, because the image callbacks compare
            // against it and the click handler reads it.
            button.setTag(position);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is read at tap time, so the clue number is the position of the
                    // latest binding.
                    Integer clueNumber = (Integer) v.getTag();
                    SecretWordClueFragment newFragment = SecretWordClueFragment.newInstance(mBookNumber, clueNumber);
                    FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
                    ft.add(R.id.container, newFragment, "ClueFragment");
                    // Putting the transaction on the back stack lets Back remove the clue fragment
                    // and return to this view.
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });

            // Exclusividad
            if (question.getContent() != null) {
                // This replaces the listener set just above, so clues with content open the page
                // instead of the clue fragment.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No token extra is sent, so WebActivity takes its content branch with a
                        // signed URL, and without KEY_SHOWSHAREBUTTON its share item stays hidden.
                        Intent intent = new Intent(mActivity, WebActivity.class);
                        intent.putExtra(WebActivity.URL_KEY, question.getContent());
                        intent.putExtra("bookNumber", mBookNumber);
                        intent.putExtra("clueNumber", position);
                        // Start the new activity
                        mActivity.startActivity(intent);
                    }
                });
            }

        }
    }

}
