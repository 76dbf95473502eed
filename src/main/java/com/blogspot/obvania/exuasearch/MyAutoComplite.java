/*
 * Gives the query field word suggestions from a string-array resource. Its tokenizer treats the
 * text after the last space as the word being completed, and completion appends a space so the
 * next word starts a new token.
 */
package com.blogspot.obvania.exuasearch;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.MultiAutoCompleteTextView;

public class MyAutoComplite {

    private static String arrayAutocompleteWords[];

    static MultiAutoCompleteTextView.Tokenizer tokenizer = new MultiAutoCompleteTextView.Tokenizer() {

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text + " ";
        }

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            // Ignores the cursor and starts the token after the last space, e.g. "big red ca"
            // gives 8; with no space the whole text is the token.
            int i = 0;
            String s = text.toString();
            if (s.contains(" "))
                i = s.lastIndexOf(" ") + 1;
            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            return cursor;
        }

    };

    public static void setAutocompleteText(Context c, MultiAutoCompleteTextView actv) {
        // The array is reloaded on every call and kept in the static field.
        arrayAutocompleteWords = c.getResources().getStringArray(R.array.arr_dictionary_freqensy);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(c, android.R.layout.simple_list_item_1, arrayAutocompleteWords);

        actv.setAdapter(adapter);
        actv.setTokenizer(tokenizer);
    }
}
