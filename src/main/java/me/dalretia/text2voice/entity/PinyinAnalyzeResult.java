package me.dalretia.text2voice.entity;

import java.util.List;

/**
 * The polyphonic characters of a text: index is the character's offset, readings its pinyin
 * choices, suggested the one that fits.
 */
public class PinyinAnalyzeResult {

    private List<Polyphone> polyphones;

    public List<Polyphone> getPolyphones() {
        return polyphones;
    }

    public static class Polyphone {
        private Integer index;
        private List<String> readings;
        private String suggested;

        public Integer getIndex() {
            return index;
        }

        public List<String> getReadings() {
            return readings;
        }

        public String getSuggested() {
            return suggested;
        }
    }
}
