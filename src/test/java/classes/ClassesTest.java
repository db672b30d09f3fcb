/*
 * Robolectric tests for the model classes, run with an application context. setUp clears the
 * static instances of Game, User and LanguageSingleton by reflection. Each test then starts with
 * fresh singletons, and calling setUp again inside a test mimics an app restart in which only
 * SharedPreferences keep their data. tearDown restores the default locale that the language test
 * changes. Two builders make clue and level JSON with the API's field names.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules in the package classes: signature, levels and answers, player, language, rankings. */
@RunWith(RobolectricTestRunner.class)
public class ClassesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // Only these three singletons are reset, and the tests here keep no state in the others.
        for (Class<?> singleton : new Class<?>[]{Game.class, User.class, LanguageSingleton.class}) {
            Field field = singleton.getDeclaredField("mInstance");
            field.setAccessible(true);
            // A null target sets the static field.
            field.set(null, null);
        }
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private static JSONObject question(String id, boolean solved) throws Exception {
        return new JSONObject().put("id", id).put("numero", id).put("resolta", solved)
                .put("pregunta", new JSONObject().put("es", "pista " + id).put("ca", "pista ca " + id));
    }

    private static JSONObject level(boolean resolved, JSONObject... questions) throws Exception {
        // A resolved level gets content, and an unresolved one gets JSON null, which Level must
        // read as null content.
        return new JSONObject().put("id", "1").put("resolt", resolved).put("contingut", resolved ? "http://c" : JSONObject.NULL)
                .put("preguntes", new JSONArray(java.util.Arrays.asList(questions)));
    }

    @Test
    public void signatureIsLowercaseHexSha1() {
        // The standard SHA-1 test vector for "abc".
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", NetworkSingleton.sha1("abc"));
    }

    @Test
    public void levelsAndAnswersAreReadAndAnAnswerUpdatesItsLevel() throws Exception {
        Game game = Game.getInstance();
        game.setGameFromJSON(new JSONObject().put("nivells", new JSONArray().put(level(false, question("11", false), question("12", false)))));
        Level level = game.getLevels().get(0);
        assertEquals("pista ca 12", level.getQuestions().get(1).getLanguageQuestion("ca"));
        assertNull(level.getContent());
        // an answer that is not one, or another call's JSON, changes nothing
        assertNull(Answer.answerFromJSON(new JSONObject().put("error", "signatura")));
        // JSON without "nivells" leaves the list and the same Level objects in place.
        game.setGameFromJSON(new JSONObject().put("error", "signatura"));
        assertSame(level, game.getLevels().get(0));
        assertFalse(Answer.answerFromJSON(new JSONObject().put("correcta", false)).getCorrect());

        // a right answer that does not end the level: only that clue changes
        Answer right = Answer.answerFromJSON(new JSONObject().put("correcta", true).put("fi_nivell", false).put("punts", 10)
                .put("pregunta", question("11", true)).put("nivell", level(false, question("11", true), question("12", false))));
        // Passing the level itself as the new state skips setState, so only clue "11" is replaced
        // and the level stays unresolved.
        game.updateQuestion(level, right.getQuestion(), level);
        assertTrue(level.getQuestions().get(0).getResolved());
        assertFalse(level.getQuestions().get(1).getResolved());
        assertFalse(level.getResolved());
        assertEquals(10, right.getPoints());

        // the one that ends it brings the level's new state
        Answer last = Answer.answerFromJSON(new JSONObject().put("correcta", true).put("fi_nivell", true).put("punts", 10)
                .put("pregunta", question("12", true)).put("nivell", level(true, question("11", true), question("12", true))));
        assertTrue(last.getEnd_level());
        // The ending answer's level is a different object, so setState copies resolved true and
        // the content URL.
        game.updateQuestion(level, last.getQuestion(), last.getLevel());
        assertTrue(level.getQuestions().get(1).getResolved());
        assertTrue(level.getResolved());
        assertEquals("http://c", level.getContent());
    }

    @Test
    public void userIsStoredLoadedAndDeleted() throws Exception {
        assertFalse(User.retrieveUser(context));
        User.getInstance().setUser(null, null, null, "42", "ana+b@example.es", "Ana María", "female");
        // '+' becomes %2B, '@' becomes %40, a space becomes '+', and 'í' becomes its two UTF-8
        // bytes %C3%AD. Only indexes 3 to 6 are sent, so id, points, position and channel are left
        // out.
        assertEquals("&FBid=42&email=ana%2Bb%40example.es&nom=Ana+Mar%C3%ADa&sexe=female", User.getInstance().getLoginParameters());
        // Numbers are stored as strings through optString.
        User.getInstance().setUserJSON(new JSONObject().put("id", 7).put("punts", 0).put("posicio", 3));
        User.getInstance().setSubscribedCountryChannel("peru");
        User.getInstance().storeUser(context);

        // The fresh singleton is empty, so the values checked next can only come from preferences.
        setUp();
        assertTrue(User.retrieveUser(context));
        assertEquals("42", User.getInstance().getFbid());
        assertEquals("peru", User.getInstance().getSubscribedCountryChannel());
        // deleteUser commits synchronously and returns true once the cleared preferences are
        // written.
        assertTrue(User.getInstance().deleteUser(context));
        assertNull(User.getInstance().getFbid());
        assertFalse(User.retrieveUser(context));
    }

    @Test
    public void languageDefaultsToTheDevicesCatalanOrSpanishUntilChosen() throws Exception {
        // No language is saved yet, so the device locale decides on each call: Catalan gives "ca"
        // and French falls back to "es".
        Locale.setDefault(new Locale("ca", "ES"));
        assertEquals("ca", LanguageSingleton.getInstance(context).getLanguage());
        Locale.setDefault(Locale.FRANCE);
        assertEquals("es", LanguageSingleton.getInstance(context).getLanguage());
        LanguageSingleton.getInstance(context).setLanguage("ca");
        // After a restart the saved "ca" wins over the French device locale.
        setUp();
        assertEquals("ca", LanguageSingleton.getInstance(context).getLanguage());
    }

    @Test
    public void rankingRowsTellSeparatorsAndTheOwnRow() throws Exception {
        // isSelf only compares the FBid, so the other fields can be null.
        User.getInstance().setUser(null, null, null, "42", null, null, null);
        ArrayList<UserRanking> rows = UserRanking.listFromJSON(new JSONArray()
                .put(new JSONObject().put("id", 1).put("nom", "Ana").put("punts", 300).put("posicio", 1).put("FBid", "1001"))
                .put(new JSONObject().put("id", JSONObject.NULL))
                .put(new JSONObject().put("id", 9).put("nom", "Yo").put("punts", 5).put("posicio", 9).put("FBid", "42")));
        assertFalse(rows.get(0).isSelf());
        assertNull(rows.get(1).getId());
        // A row with a null id is a separator and is never the player's row.
        assertFalse(rows.get(1).isSelf());
        assertTrue(rows.get(2).isSelf());
        assertEquals(Integer.valueOf(9), rows.get(2).getPosicio());
    }
}
