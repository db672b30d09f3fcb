package classes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * El juego del jugador: los niveles con sus pistas y el hashtag de Instagram.
 */
public class Game {
    private static Game mInstance;
    private ArrayList<Level> mLevels = null;
    private String mHashtag = null;

    public static synchronized Game getInstance() {
        if (mInstance == null) {
            mInstance = new Game();
        }
        return mInstance;
    }

    public ArrayList<Level> getLevels() {
        return mLevels;
    }

    public String getHashtag() {
        return mHashtag;
    }

    public void setHashtag(String hashtag) {
        mHashtag = hashtag;
    }

    /** Lee la respuesta de la API de niveles. */
    public void setGameFromJSON(JSONObject json) {
        JSONArray levels = json.optJSONArray("nivells");
        if (levels != null) {
            ArrayList<Level> list = new ArrayList<>();
            for (int i = 0; i < levels.length(); i++) {
                list.add(new Level(levels.optJSONObject(i)));
            }
            mLevels = list;
        }
    }

    /**
     * Pone la pista respondida en su nivel y, si la respuesta acaba el nivel, el nuevo estado del
     * nivel.
     */
    public void updateQuestion(Level level, Question question, Level newLevel) {
        ArrayList<Question> questions = level.getQuestions();
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).getId().equals(question.getId())) {
                questions.set(i, question);
            }
        }
        if (newLevel != null && newLevel != level) {
            level.setState(newLevel);
        }
    }
}
