/*
 * Checks how Texts picks a language column and formats text with it. The column comes from the
 * stored "language" choice or, when that is empty, from the system locale. Texts keeps the column
 * until reset(), so every test sets the locale and the choice first and then resets. The table
 * check parses the format specifiers of every row, so that any column can replace another.
 */
package org.evnerix.port.launcher;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class TextsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Locale system;

    @Before
    public void englishSystem() {
        // The default locale is JVM-wide, so it is saved here and restored after each test.
        system = Locale.getDefault();
        Locale.setDefault(Locale.US);
        Texts.reset();
    }

    @After
    public void restoreSystem() {
        Locale.setDefault(system);
        Texts.reset();
    }

    /**
     * Writing the choice alone changes nothing until reset() drops the language Texts has already
     * read.
     */
    private void choose(String language) {
        State.put(context, "choices", "language", language);
        Texts.reset();
    }

    @Test
    public void theStoredChoiceOrTheSystemPicksTheColumn() {
        // An empty choice follows the system, and Ukrainian reads the Russian column.
        Locale.setDefault(new Locale("uk"));
        choose("");
        assertEquals("Играть", Texts.t(context, 0));

        choose("de");
        assertEquals("Es fehlt: a, b", Texts.fmt(context, 3, "a, b"));
        // The choice is read once: a new one shows only after reset().
        State.put(context, "choices", "language", "pl");
        assertEquals("Spielen", Texts.t(context, 0));
        Texts.reset();
        assertEquals("Graj", Texts.t(context, 0));

        // A language outside en, ru, de and pl falls back to the English column.
        choose("fr");
        assertEquals("Play", Texts.t(context, 0));
        // Columns run en, ru, de, pl, so index 1 is the Russian column, which Belarusian reads
        // too, and index 0 is the English one.
        assertEquals(1, Texts.index("be"));
        assertEquals(0, Texts.index("fr"));
    }

    @Test
    public void specValuesResolveInTheLanguageOrEnglish() throws Exception {
        choose("ru");
        JSONObject title = new JSONObject("{\"en\": \"Game files\", \"ru\": \"Файлы игры\"}");
        assertEquals("Файлы игры", Texts.of(context, title));
        // A null value gives an empty text, and a plain string is used as it is. An object without
        // the language's key falls back to its "en" value.
        assertEquals("", Texts.of(context, null));
        assertEquals("The Void", Texts.of(context, "The Void"));

        choose("de");
        assertEquals("Game files", Texts.of(context, title));
    }

    @Test
    public void failuresGetTheMessageOfTheirCode() {
        choose("en");
        assertEquals("data/x.dds came out of the archive damaged (CRC): the archive is damaged.",
                Texts.failure(context, new Failure(7, "data/x.dds")));
        assertEquals("The archive holds none of the game's files.", Texts.failure(context, new Failure(3, null)));
        assertEquals(Texts.t(context, 114), Texts.failure(context, new Failure(11, null)));
        // A message of any other error is shown with the generic text, as is an unknown code.
        assertEquals("Error: data/info.xml (void)",
                Texts.failure(context, new Failure(10, "data/info.xml (void)")));
        assertEquals("Error: odd", Texts.failure(context, new Failure(42, "odd")));
    }

    @Test
    public void sizesUseDecimalUnitsOfTheLanguage() {
        choose("en");
        // Sizes use powers of 1000: 1,500,000,000 bytes is 1.5 GB and 2,340,000 is 2.3 MB, while
        // 25,000,000 shows no decimals. A negative size shows as 0.0 MB.
        assertEquals("1.5 GB", Texts.size(context, 1_500_000_000L));
        assertEquals("25 MB", Texts.size(context, 25_000_000L));
        assertEquals("2.3 MB", Texts.size(context, 2_340_000L));
        assertEquals("0.0 MB", Texts.size(context, -5));
        choose("ru");
        assertEquals("2.3 МБ", Texts.size(context, 2_340_000L));
    }

    /** String.format throws when one language's row takes other arguments than another's. */
    @Test
    public void everyLanguageOfARowTakesTheSameArguments() {
        // Null rows are ids with no text, and every other row needs one text for each of the four
        // languages.
        assertEquals(186, Texts.TEXTS.length);
        for (int id = 0; id < Texts.TEXTS.length; id++) {
            String[] row = Texts.TEXTS[id];
            if (row == null) {
                continue;
            }
            assertEquals("row " + id, 4, row.length);
            for (String text : row) {
                assertEquals("row " + id + ": " + text, arguments(row[0]), arguments(text));
            }
        }
    }

    /** The conversion of each argument position, in position order. */
    private static List<String> arguments(String text) {
        // The groups are an optional explicit index such as "2$", then the flags, width and
        // precision, and then the conversion letter.
        Matcher m = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?([a-zA-Z%])").matcher(text);
        List<String> found = new ArrayList<>();
        int next = 0;
        while (m.find()) {
            String conversion = m.group(3);
            // %% and %n print text and take no argument, so they are left out.
            if (conversion.equals("%") || conversion.equals("n")) {
                continue;
            }
            // An explicit index counts from 1 and is stored one lower. Other specifiers take the
            // running counter, which explicit ones leave alone, as Formatter does. For example,
            // "%2$s of %1$d" gives [d, s] and "%s %d" gives [s, d].
            int position = m.group(1) != null
                    ? Integer.parseInt(m.group(1).substring(0, m.group(1).length() - 1)) - 1 : next++;
            // Pads with null so that a later position can be set before an earlier one is seen.
            while (found.size() <= position) {
                found.add(null);
            }
            found.set(position, conversion);
        }
        return found;
    }
}
