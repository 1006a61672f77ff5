/*
 * Classifies characters as Turkish vowels, split into back vowels (a, ı, o, u) and front vowels
 * (e, i, ö, ü) in both cases. It also finds the vowel before a position, or tests the end of a
 * word, where a single trailing apostrophe is skipped.
 */
package com.oracle.determinations.engine.local.language.tr_TR;

class Vowel {
    private Vowel() {}

    static boolean isVowel(char c) {
        return "aAıIoOuUeEiİöÖüÜ".indexOf(c) >= 0;
    }

    static boolean isBackVowel(char c) {
        return "aAıIoOuU".indexOf(c) >= 0;
    }

    static boolean isFrontVowel(char c) {
        return "eEiİöÖüÜ".indexOf(c) >= 0;
    }

    /**
     * Scans backward from index - 1 and returns char 0 when no vowel lies before index; for
     * example previousVowel("kitap", 4) checks 'a' at position 3 and returns it.
     */
    static char previousVowel(String s, int index) {
        while(--index >= 0 && !isVowel(s.charAt(index)));
        return index >= 0 ? s.charAt(index) : (char)0;
    }

    static char previousVowel(StringBuffer s, int index) {
        while(--index >= 0 && !isVowel(s.charAt(index)));
        return index >= 0 ? s.charAt(index) : (char)0;
    }

    static boolean endsWithVowel(String s) {
        if (s.length() > 0) {
            // A final apostrophe is looked past, so "Ali'" counts as ending in 'i', while a lone
            // "'" gives false.
            if (s.charAt(s.length() - 1) == '\'')
                return s.length() > 1 && isVowel(s.charAt(s.length() - 2));
            return isVowel(s.charAt(s.length() - 1));
        }
        return false;
    }

    static boolean endsWithVowel(StringBuffer s) {
        if (s.length() > 0) {
            if (s.charAt(s.length() - 1) == '\'')
                return s.length() > 1 && isVowel(s.charAt(s.length() - 2));
            return isVowel(s.charAt(s.length() - 1));
        }
        return false;
    }
}
