/*
 * Stand-in for the fingerprint matcher library com.fpreader.fpcore (not the vendor's code): scores
 * two templates by how many of their bytes agree, position by position.
 */
package com.fpreader.fpcore;

public class FPMatch {

    private static final FPMatch INSTANCE = new FPMatch();

    private FPMatch() {
    }

    public static FPMatch getInstance() {
        return INSTANCE;
    }

    /**
     * @return 0..100: the percentage of equal bytes at the same positions over the longer
     * template's length; identical templates score 100, unrelated ones near 0, and an empty or
     * missing template 0
     */
    public int MatchTemplate(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return 0;
        }
        int longer = Math.max(a.length, b.length);
        if (longer == 0) {
            return 0;
        }
        int shorter = Math.min(a.length, b.length);
        int equal = 0;
        for (int i = 0; i < shorter; i++) {
            if (a[i] == b[i]) {
                equal++;
            }
        }
        return equal * 100 / longer;
    }
}
