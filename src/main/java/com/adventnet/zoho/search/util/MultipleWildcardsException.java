package com.adventnet.zoho.search.util;

/**
 * Thrown when one token of a search query holds more than one unescaped wildcard ('*').
 */
public class MultipleWildcardsException extends Exception {

    public MultipleWildcardsException(String message) {
        super(message);
    }
}
