/*
 * A level built from its JSON object, with its clues read in array order into one list that
 * callers edit in place. After construction, only the resolved flag and the content can change,
 * through setState.
 */
package classes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Un nivel (libro) con sus pistas.
 */
public class Level {
    private final String mId;
    private final String mImageUrl;
    private Boolean mResolved;
    private String mContent;
    private final ArrayList<Question> mQuestions = new ArrayList<>();

    public Level(JSONObject json) {
        mId = json.optString("id");
        mImageUrl = json.optString("imatge");
        mResolved = json.optBoolean("resolt");
        // A JSON null stays a real null, and the tests expect that for an unresolved level.
        mContent = json.isNull("contingut") ? null : json.optString("contingut");
        JSONArray questions = json.optJSONArray("preguntes");
        // A missing clue array leaves the list empty.
        for (int i = 0; questions != null && i < questions.length(); i++) {
            mQuestions.add(new Question(questions.optJSONObject(i)));
        }
    }

    public String getId() {
        return mId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public Boolean getResolved() {
        return mResolved;
    }

    public String getContent() {
        return mContent;
    }

    public ArrayList<Question> getQuestions() {
        // Returns the live list, and Game.updateQuestion replaces clues in it directly.
        return mQuestions;
    }

    /** Toma el estado (resuelto y contenido) de otra copia del mismo nivel. */
    void setState(Level level) {
        // Id, image and clues are kept; only these two fields are copied.
        mResolved = level.mResolved;
        mContent = level.mContent;
    }
}
