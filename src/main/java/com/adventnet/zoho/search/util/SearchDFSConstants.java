package com.adventnet.zoho.search.util;

public class SearchDFSConstants {

    public enum CHANGE_TYPE {
        FULL_CHANGE,
        PARTIAL_CHANGE,
        DELETE_CHANGE,
        DELETE_AND_ADD_CHANGE,
        DELETE_CRITERIA_CHANGE,
        REINDEX_START_CHANGE,
        REINDEX_CHANGE,
        REINDEX_END_CHANGE,
        MODULE_REINDEX_START_CHANGE,
        MODULE_REINDEX_CHANGE,
        MODULE_REINDEX_END_CHANGE
    }

    /**
     * Sort criteria: score order. Sort uses 2 for fields, 3 for radial data and 4 for a scoring
     * expression.
     */
    public static final int sortFieldScore = 1;

    /**
     * Field types of a ZSSortField.
     */
    public static final int sortFieldString = 11;
    public static final int sortFieldInt = 12;
    public static final int sortFieldLong = 13;
    public static final int sortFieldFloat = 14;
    public static final int sortFieldDouble = 15;

    /**
     * Word lengths from which a word that the dictionary lacks gets a fuzzy query of edit
     * distance 1, and of edit distance 2.
     */
    public static final int minimumLengthforFuzzy = 4;
    public static final int minimumLengthForEditDistance2 = 7;

    public static final HighlightTag SEARCH_DEFAULT_HIGHLIGHT_TAG = HighlightTag.getInstance("em", null, true);

    /**
     * The element that wraps a highlighted word: its tag name, its css class (none when null),
     * and whether the text around it is HTML-encoded.
     */
    public static class HighlightTag {

        private final String tag;
        private final String cssClass;
        private final boolean encodeText;

        private HighlightTag(String tag, String cssClass, boolean encodeText) {
            this.tag = tag;
            this.cssClass = cssClass;
            this.encodeText = encodeText;
        }

        public static HighlightTag getInstance(String tag, String cssClass, boolean encodeText) {
            return new HighlightTag(tag, cssClass, encodeText);
        }

        public String getPreTag() {
            return "<" + tag + (cssClass == null ? "" : " class=\"" + cssClass + "\"") + ">";
        }

        public String getPostTag() {
            return "</" + tag + ">";
        }

        public boolean isEncodeText() {
            return encodeText;
        }
    }
}
