package classes;

import org.json.JSONObject;

/**
 * La respuesta de la API a una palabra: si es correcta, si acaba el nivel, los puntos, y la
 * pista y el nivel actualizados.
 */
public class Answer {
    private final boolean mCorrect;
    private final boolean mEndLevel;
    private final int mPoints;
    private final Question mQuestion;
    private final Level mLevel;

    private Answer(JSONObject json) {
        mCorrect = json.optBoolean("correcta");
        mEndLevel = json.optBoolean("fi_nivell");
        mPoints = json.optInt("punts");
        mQuestion = json.isNull("pregunta") ? null : new Question(json.optJSONObject("pregunta"));
        mLevel = json.isNull("nivell") ? null : new Level(json.optJSONObject("nivell"));
    }

    /** null si el JSON no es una respuesta. */
    public static Answer answerFromJSON(JSONObject json) {
        if (json == null || json.isNull("correcta")) {
            return null;
        }
        return new Answer(json);
    }

    public boolean getCorrect() {
        return mCorrect;
    }

    public boolean getEnd_level() {
        return mEndLevel;
    }

    public int getPoints() {
        return mPoints;
    }

    public Question getQuestion() {
        return mQuestion;
    }

    public Level getLevel() {
        return mLevel;
    }
}
