/*
 * One application-wide instance maps each smiley's text to a drawable and compiles a single
 * alternation pattern from those keys. addSmileySpans lays an ImageSpan over each match while
 * keeping the characters, so copying the text still yields the smiley. init must run before
 * getInstance returns anything other than null.
 */
package ru.jalsatix.otdam.client.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.jalsatix.otdam.client.R;

/**
 * Turns text smileys such as ":)" into images. Set up by the Application.
 */
public class SmileyParser {

    private static SmileyParser instance;

    private final Context context;
    /**
     * A LinkedHashMap keeps insertion order, which sets the order of the alternatives in the
     * pattern.
     */
    private final Map<String, Integer> smileys = new LinkedHashMap<>();
    private final Pattern pattern;

    private SmileyParser(Context context) {
        this.context = context;
        smileys.put(":)", R.drawable.smiley_smile);
        smileys.put(":(", R.drawable.smiley_sad);
        smileys.put(";)", R.drawable.smiley_wink);
        StringBuilder regex = new StringBuilder();
        for (String smiley : smileys.keySet()) {
            // Pattern.quote escapes the brackets, giving \Q:)\E|\Q:(\E|\Q;)\E.
            regex.append(regex.length() > 0 ? "|" : "").append(Pattern.quote(smiley));
        }
        pattern = Pattern.compile(regex.toString());
    }

    public static void init(Context context) {
        // The application context is held so the static instance keeps no Activity alive.
        instance = new SmileyParser(context.getApplicationContext());
    }

    public static SmileyParser getInstance() {
        return instance;
    }

    public CharSequence addSmileySpans(CharSequence text) {
        // The builder works on a copy, so the caller's text is left unchanged.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            // The pattern matches only the map's keys, so the lookup always finds a drawable.
            builder.setSpan(new ImageSpan(context, smileys.get(matcher.group())),
                    matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
