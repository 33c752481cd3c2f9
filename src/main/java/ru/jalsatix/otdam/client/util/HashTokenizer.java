/*
 * Tells a MultiAutoCompleteTextView where the #tag under the cursor begins and ends, so completion
 * replaces only that tag and adds a space after it.
 */
package ru.jalsatix.otdam.client.util;

import android.widget.MultiAutoCompleteTextView;

/**
 * Tokens are #tag words: each starts at its '#' and ends at the next blank or '#'.
 */
public class HashTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        while (i > 0 && text.charAt(i - 1) != '#' && !Character.isWhitespace(text.charAt(i - 1))) {
            i--;
        }
        // The '#' itself belongs to the token. In "a #fo" with the cursor at 5, the loop stops at
        // 3 and the start becomes 2.
        if (i > 0 && text.charAt(i - 1) == '#') {
            i--;
        }
        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        // A '#' at the cursor is skipped, so the scan does not stop at once on the token's own
        // mark.
        int i = cursor < text.length() && text.charAt(cursor) == '#' ? cursor + 1 : cursor;
        while (i < text.length() && text.charAt(i) != '#' && !Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        return text + " ";
    }
}
