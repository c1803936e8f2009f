/*
 * Replaces accented Latin letters, some ligatures and the curly apostrophe with plain ASCII text,
 * one character at a time, through a fixed lookup table. Characters not in the table are copied
 * unchanged. SmsSender runs each outgoing message through it before sending.
 */
package com.eldalix.android.babymonitoralarm.util;

import java.util.HashMap;
import java.util.Map;

/**
 * remove accents and diacritics from text
 */
public class AccentRemover {

    /**
     * Built once when the class loads, in an instance initializer of an anonymous HashMap
     * subclass, and never written afterwards. Each key is one char; its value is one letter, or
     * two for ligatures such as Æ to "AE" and œ to "oe", so output length is between the input
     * length and twice it.
     */
    private static final Map<Character, String> accentMap = new HashMap<Character, String>() {
        {
            put('À', "A");
            put('Á', "A");
            put('Â', "A");
            put('Ã', "A");
            put('Ä', "A");
            put('Å', "A");
            put('Æ', "AE");
            put('Ç', "C");
            put('È', "E");
            put('É', "E");
            put('Ê', "E");
            put('Ë', "E");
            put('Ì', "I");
            put('Í', "I");
            put('Î', "I");
            put('Ï', "I");
            put('Ð', "D");
            put('Ñ', "N");
            put('Ò', "O");
            put('Ó', "O");
            put('Ô', "O");
            put('Õ', "O");
            put('Ö', "O");
            put('Ø', "O");
            put('Ù', "U");
            put('Ú', "U");
            put('Û', "U");
            put('Ü', "U");
            put('Ý', "Y");
            // ß becomes a single lowercase "s", not "ss".
            put('ß', "s");
            put('à', "a");
            put('á', "a");
            put('â', "a");
            put('ã', "a");
            put('ä', "a");
            put('å', "a");
            put('æ', "ae");
            put('ç', "c");
            put('è', "e");
            put('é', "e");
            put('ê', "e");
            put('ë', "e");
            put('ì', "i");
            put('í', "i");
            put('î', "i");
            put('ï', "i");
            put('ñ', "n");
            put('ò', "o");
            put('ó', "o");
            put('ô', "o");
            put('õ', "o");
            put('ö', "o");
            put('ø', "o");
            put('ù', "u");
            put('ú', "u");
            put('û', "u");
            put('ü', "u");
            put('ý', "y");
            put('ÿ', "y");
            put('Ā', "A");
            put('ā', "a");
            put('Ă', "A");
            put('ă', "a");
            put('Ą', "A");
            put('ą', "a");
            put('Ć', "C");
            put('ć', "c");
            put('Ĉ', "C");
            put('ĉ', "c");
            put('Ċ', "C");
            put('ċ', "c");
            put('Č', "C");
            put('č', "c");
            put('Ď', "D");
            put('ď', "d");
            put('Đ', "D");
            put('đ', "d");
            put('Ē', "E");
            put('ē', "e");
            put('Ĕ', "E");
            put('ĕ', "e");
            put('Ė', "E");
            put('ė', "e");
            put('Ę', "E");
            put('ę', "e");
            put('Ě', "E");
            put('ě', "e");
            put('Ĝ', "G");
            put('ĝ', "g");
            put('Ğ', "G");
            put('ğ', "g");
            put('Ġ', "G");
            put('ġ', "g");
            put('Ģ', "G");
            put('ģ', "g");
            put('Ĥ', "H");
            put('ĥ', "h");
            put('Ħ', "H");
            put('ħ', "h");
            put('Ĩ', "I");
            put('ĩ', "i");
            put('Ī', "I");
            put('ī', "i");
            put('Ĭ', "I");
            put('ĭ', "i");
            put('Į', "I");
            put('į', "i");
            put('İ', "I");
            put('ı', "i");
            put('Ĳ', "IJ");
            put('ĳ', "ij");
            put('Ĵ', "J");
            put('ĵ', "j");
            put('Ķ', "K");
            put('ķ', "k");
            put('Ĺ', "L");
            put('ĺ', "l");
            put('Ļ', "L");
            put('ļ', "l");
            put('Ľ', "L");
            put('ľ', "l");
            put('Ŀ', "L");
            put('ŀ', "l");
            put('Ł', "L");
            put('ł', "l");
            put('Ń', "N");
            put('ń', "n");
            put('Ņ', "N");
            put('ņ', "n");
            put('Ň', "N");
            put('ň', "n");
            // ŉ becomes just "n"; its apostrophe is dropped.
            put('ŉ', "n");
            put('Ō', "O");
            put('ō', "o");
            put('Ŏ', "O");
            put('ŏ', "o");
            put('Ő', "O");
            put('ő', "o");
            put('Œ', "OE");
            put('œ', "oe");
            put('Ŕ', "R");
            put('ŕ', "r");
            put('Ŗ', "R");
            put('ŗ', "r");
            put('Ř', "R");
            put('ř', "r");
            put('Ś', "S");
            put('ś', "s");
            put('Ŝ', "S");
            put('ŝ', "s");
            put('Ş', "S");
            put('ş', "s");
            put('Š', "S");
            put('š', "s");
            put('Ţ', "T");
            put('ţ', "t");
            put('Ť', "T");
            put('ť', "t");
            put('Ŧ', "T");
            put('ŧ', "t");
            put('Ũ', "U");
            put('ũ', "u");
            put('Ū', "U");
            put('ū', "u");
            put('Ŭ', "U");
            put('ŭ', "u");
            put('Ů', "U");
            put('ů', "u");
            put('Ű', "U");
            put('ű', "u");
            put('Ų', "U");
            put('ų', "u");
            put('Ŵ', "W");
            put('ŵ', "w");
            put('Ŷ', "Y");
            put('ŷ', "y");
            put('Ÿ', "Y");
            put('Ź', "Z");
            put('ź', "z");
            put('Ż', "Z");
            put('ż', "z");
            put('Ž', "Z");
            put('ž', "z");
            // The long s is folded to an ordinary "s".
            put('ſ', "s");
            put('ƒ', "f");
            put('Ơ', "O");
            put('ơ', "o");
            put('Ư', "U");
            put('ư', "u");
            put('Ǎ', "A");
            put('ǎ', "a");
            put('Ǐ', "I");
            put('ǐ', "i");
            put('Ǒ', "O");
            put('ǒ', "o");
            put('Ǔ', "U");
            put('ǔ', "u");
            put('Ǖ', "U");
            put('ǖ', "u");
            put('Ǘ', "U");
            put('ǘ', "u");
            put('Ǚ', "U");
            put('ǚ', "u");
            put('Ǜ', "U");
            put('ǜ', "u");
            put('Ǻ', "A");
            put('ǻ', "a");
            put('Ǽ', "AE");
            put('ǽ', "ae");
            put('Ǿ', "O");
            put('ǿ', "o");
            // The only punctuation entry; it turns the typographic apostrophe into a plain ASCII
            // one.
            put('’', "'"); // right single quotation mark
        }
    };

    /**
     * Null gives null and an empty string gives an empty string. For example "Łódź" gives "Lodz":
     * Ł to L, ó to o, d kept, ź to z.
     */
    public static String removeAccents(String text) {
        if (text == null)
            return null;

        StringBuilder builder = new StringBuilder();
        // Works on UTF-16 code units, so a supplementary character's two surrogates are both
        // copied unchanged. Letters written as a base letter plus a separate combining accent also
        // pass through, because no combining mark is in the table.
        for (int i = 0; i < text.length(); i++) {
            // The char is boxed to a Character key; a null result means no mapping.
            String replacement = accentMap.get(text.charAt(i));
            if (replacement != null) {
                builder.append(replacement);
            } else {
                builder.append(text.charAt(i));
            }
        }
        return builder.toString();
    }
}
