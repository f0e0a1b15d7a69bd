package me.dalretia.text2voice.entity;

import java.util.List;

/**
 * Sensitive words found in a text; start and end are character offsets (end exclusive).
 */
public class SensitiveResult {

    private List<Word> words;

    public List<Word> getWords() {
        return words;
    }

    public static class Word {
        private String word;
        private String category;
        private int start;
        private int end;

        public String getWord() {
            return word;
        }

        public String getCategory() {
            return category;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }
}
