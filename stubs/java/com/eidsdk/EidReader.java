/*
 * Stand-in for the eID module SDK (not any vendor's code): a reader holding the card a test lays on
 * it, whose decoding service can be switched unreachable.
 */
package com.eidsdk;

public class EidReader {

    private static volatile EidCard card;
    private static volatile boolean serviceReachable = true;
    private static volatile String moduleId = "EID-000000000001";

    /** Test hook: lays a card on the reader. */
    public static void putCard(EidCard c) {
        card = c;
    }

    /** Test hook: takes the card off the reader. */
    public static void removeCard() {
        card = null;
    }

    /** Test hook: whether the decoding service can be reached (true at start). */
    public static void setServiceReachable(boolean reachable) {
        serviceReachable = reachable;
    }

    /** Test hook: the module id the reader reports. */
    public static void setModuleId(String id) {
        moduleId = id;
    }

    public static String getModuleId() {
        return moduleId;
    }

    /**
     * Reads the card on the reader: null when none lies there. A card is decoded by the decoding
     * service; when it cannot be reached, throws EidServiceException.
     */
    public static EidCard readCard() throws EidServiceException {
        EidCard c = card;
        if (c == null) {
            return null;
        }
        if (!serviceReachable) {
            throw new EidServiceException("eID decoding service unreachable");
        }
        return c;
    }
}
