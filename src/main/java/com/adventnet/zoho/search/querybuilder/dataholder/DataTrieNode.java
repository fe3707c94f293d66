package com.adventnet.zoho.search.querybuilder.dataholder;

import java.util.HashMap;

/**
 * One character of the trie. A node that ends a word carries that word's metadata; any other
 * node carries null.
 */
public class DataTrieNode {

    private final HashMap<Character, DataTrieNode> children = new HashMap<Character, DataTrieNode>();
    private DataTrieMetaData dataTrieMetaData;

    DataTrieNode child(char c, boolean create) {
        DataTrieNode node = children.get(c);
        if (node == null && create) {
            node = new DataTrieNode();
            children.put(c, node);
        }
        return node;
    }

    public DataTrieMetaData getDataTrieMetaData() {
        return dataTrieMetaData;
    }

    DataTrieMetaData metaData() {
        if (dataTrieMetaData == null) {
            dataTrieMetaData = new DataTrieMetaData();
        }
        return dataTrieMetaData;
    }
}
