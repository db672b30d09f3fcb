package classes;

import org.json.JSONObject;

/**
 * Una pista de un nivel. El número es un String: setText(int) lo tomaría por un id de recurso.
 */
public class Question {
    private final String mId;
    private final String mNumber;
    private final Boolean mResolved;
    private final String mImageUrl;
    private final Boolean mNewQuestion;
    private final String mContent;
    private final JSONObject mQuestions;

    public Question(JSONObject json) {
        mId = json.optString("id");
        mNumber = json.optString("numero");
        mResolved = json.optBoolean("resolta");
        mImageUrl = json.optString("imatge");
        mNewQuestion = json.optBoolean("nova");
        mContent = json.isNull("contingut") ? null : json.optString("contingut");
        mQuestions = json.optJSONObject("pregunta");
    }

    public String getId() {
        return mId;
    }

    public String getNumber() {
        return mNumber;
    }

    public Boolean getResolved() {
        return mResolved;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public Boolean getNewQuestion() {
        return mNewQuestion;
    }

    public String getContent() {
        return mContent;
    }

    /** El texto de la pista en el idioma dado ("es" o "ca"). */
    public String getLanguageQuestion(String language) {
        return mQuestions == null ? "" : mQuestions.optString(language);
    }
}
