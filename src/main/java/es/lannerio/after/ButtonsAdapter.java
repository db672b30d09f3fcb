/*
 * Feeds a grid with the clues of one level. Each call reads them from Game's level list by index,
 * so clues replaced by updateQuestion show up when the grid redraws. The count is fixed at
 * construction and must not exceed that level's number of clues, or getItem fails with an index
 * error.
 */
package es.lannerio.after;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import classes.Game;
import classes.Question;

/**
 * Adapter para el grid de las pistas de un nivel: cada celda muestra la pista de su posición.
 */
public class ButtonsAdapter extends BaseAdapter {
    private final Activity mActivity;
    private final Integer mNumberOfQuestions;
    private final Integer mBookNumber;

    public ButtonsAdapter(Activity activity, Integer numberOfQuestions, Integer bookNumber) {
        mActivity = activity;
        mNumberOfQuestions = numberOfQuestions;
        mBookNumber = bookNumber;
    }

    public int getCount() {
        return mNumberOfQuestions;
    }

    public Object getItem(int position) {
        // bookNumber is a position in Game's level list, not a level id.
        return Game.getInstance().getLevels().get(mBookNumber).getQuestions().get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled cell is reused when one is given, and a new holder fills it for this position
     * every time.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.cell_item, parent, false);
        }
        new QuestionViewHolder(mActivity, view).fillQuestionViewHolder((Question) getItem(position), position, mBookNumber);
        return view;
    }
}
