package nl.quabeno.lowcost.util;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * StringCreator
 * <p>
 * The StringCreator class is used to create URLs,
 * codes and durations based on certain input values.
 */
public final class StringCreator {

    /**
     * The system properties lowcost.apiURL and lowcost.siteURL, where set, point the app at
     * another server.
     */
    public static final String apiURL = System.getProperty("lowcost.apiURL", "https://api.farefinder.example/");
    public static final String siteURL = System.getProperty("lowcost.siteURL", "https://www.farefinder.example/");
    public static final String autoCompleteBaseURL = apiURL + "autocomplete/";

    public static final String UTF8_ENCODING = "UTF-8";

    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");

    public static final String searchUrl = apiURL + "validate";

    /**
     * The braces pattern matches three letters in parentheses anywhere in the text. The dash
     * pattern matches only at the start, followed by " -".
     */
    private static final Pattern AIRPORT_PATTERN_BRACES = Pattern.compile("\\(([a-zA-Z]{3})\\)");
    private static final Pattern AIRPORT_PATTERN_DASH = Pattern.compile("^([a-zA-Z]{3}) -");

    public static String getAutocompleteURL(String term) {
        try {
            // URLEncoder turns spaces into "+". UTF-8 is always supported by Java, so the
            // empty-string return below is not reached in practice.
            return autoCompleteBaseURL + URLEncoder.encode(term, UTF8_ENCODING);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getProgressURL(String searchid) {
        // The search ID is inserted without encoding, so it must already be valid in a URL path.
        return siteURL + "voortgangjson/" + searchid + ".json";
    }

    public static String getResultsURL(String searchid) {
        return siteURL + "json/" + searchid + ".json";
    }

    /**
     * Returns the airport code from "XXX - Airport Name" or "Name Airport (XXX)"
     */
    public static String getAirportCode(String input) {
        // Any 3-character input is upper-cased as-is, without checking that it is letters. For
        // example, "ams" gives "AMS".
        if (input.length() == 3) { // "XXX"
            return input.toUpperCase(Locale.ENGLISH);
        } else { // "XXX - Airport Name" or "Name Airport (XXX)"
            // The braces form is tried before the dash form. For "ABC - Name (XYZ)" the result is
            // "XYZ".
            Matcher m = AIRPORT_PATTERN_BRACES.matcher(input);
            if (m.find())
                return m.group(1).toUpperCase(Locale.ENGLISH);
            Matcher m1 = AIRPORT_PATTERN_DASH.matcher(input);
            if (m1.find())
                return m1.group(1).toUpperCase(Locale.ENGLISH);

            // "NL" and text containing "(NL)" are accepted separately. Two letters in braces do
            // not match the three-letter pattern. Any other input throws IllegalArgumentException.
            if (input.equalsIgnoreCase("NL"))
                return "NL";
            else if (input.contains("(NL)"))
                return "NL";
            else
                throw new IllegalArgumentException("Full name not reckognized as airport. (" + input + ")");
        }
    }

    /**
     * Format a duration
     *
     * @param duration the duration as an int in minutes
     * @return a string representing the duration
     * duration = 78
     * returns: 1:18
     */
    @SuppressLint("DefaultLocale")
    public static String formatDuration(int duration) {
        // Minutes are split into hours and a zero-padded remainder. For example, 78 gives 1:18 and
        // 605 gives 10:05.
        int hours = duration / 60;
        int minutes = duration % 60;

        return String.format("%d:%02d", hours, minutes);
    }
}
