package com.adventnet.zoho.search.querybuilder.dataholder;

/**
 * A character trie of the dictionary's words.
 */
public class DataTrie {

    private final DataTrieNode root = new DataTrieNode();

    /**
     * Adds the word, if new, and gives its metadata to fill.
     */
    public DataTrieMetaData addWord(String word) {
        DataTrieNode node = root;
        for (int i = 0; i < word.length(); i++) {
            node = node.child(word.charAt(i), true);
        }
        return node.metaData();
    }

    /**
     * The node reached by the token's characters, or null. Its metadata is null when the token is
     * only the start of a word.
     */
    public DataTrieNode getLastNodeOfToken(String token) {
        DataTrieNode node = root;
        for (int i = 0; i < token.length() && node != null; i++) {
            node = node.child(token.charAt(i), false);
        }
        return node;
    }
}
