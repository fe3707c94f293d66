package com.adventnet.zoho.search.querybuilder.dataholder;

import java.util.ArrayList;

/**
 * What the dictionary knows of one word: its stemming group (-1 for none) and the ids of the
 * synonym and object groups holding it (one id space for both).
 */
public class DataTrieMetaData {

    private int stemmingId = -1;
    private final ArrayList<Integer> synonymId = new ArrayList<Integer>();

    public int getStemmingId() {
        return stemmingId;
    }

    public void setStemmingId(int stemmingId) {
        this.stemmingId = stemmingId;
    }

    public ArrayList<Integer> getSynonymId() {
        return synonymId;
    }

    public void addSynonymId(int id) {
        if (!synonymId.contains(id)) {
            synonymId.add(id);
        }
    }
}
