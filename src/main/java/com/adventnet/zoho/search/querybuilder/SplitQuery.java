package com.adventnet.zoho.search.querybuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Splits a token into dictionary words: "keyboard" gives "key.board".
 */
public class SplitQuery {

    private static final int MIN_PART_LENGTH = 2;
    private static final int MAX_TOKEN_LENGTH = 30;
    private static final int MAX_SPLITS = 5;

    /**
     * Puts under the token its splits into two or more dictionary words of two letters or more,
     * the parts joined by '.', fewest parts first, at most five; nothing when there is none. A
     * token that is itself a dictionary word is split too.
     */
    public static void populateSplitDataToBuilder(String token, HashMap<String, String[]> splitData, boolean splitDictionaryWords) {
        GlobalDictionary dictionary = GlobalDictionary.getInstance();
        if (token.length() < 2 * MIN_PART_LENGTH || token.length() > MAX_TOKEN_LENGTH) {
            return;
        }
        List<String> splits = splitsOf(token, dictionary);
        if (!splits.isEmpty()) {
            splits.sort(Comparator.comparingInt(split -> split.split("\\.").length));
            splitData.put(token, splits.subList(0, Math.min(MAX_SPLITS, splits.size())).toArray(new String[0]));
        }
    }

    /**
     * The ways to write the text as two or more dictionary words.
     */
    private static List<String> splitsOf(String text, GlobalDictionary dictionary) {
        List<String> splits = new ArrayList<String>();
        for (int i = MIN_PART_LENGTH; i <= text.length() - MIN_PART_LENGTH; i++) {
            String head = text.substring(0, i);
            if (dictionary.hasWord(head)) {
                String tail = text.substring(i);
                if (dictionary.hasWord(tail)) {
                    splits.add(head + "." + tail);
                }
                for (String tailSplit : splitsOf(tail, dictionary)) {
                    splits.add(head + "." + tailSplit);
                }
            }
        }
        return splits;
    }
}
