/*
 * Stand-in for the eID module SDK's error (not any vendor's code): the decoding service could not
 * be reached, so the card on the reader was not decoded.
 */
package com.eidsdk;

public class EidServiceException extends Exception {

    public EidServiceException(String message) {
        super(message);
    }
}
