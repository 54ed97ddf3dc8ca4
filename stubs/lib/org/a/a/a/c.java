// Stand-in for the codec helper that only ResourceStrings' decode path calls. That path never
// runs, and this project decodes none of its hidden strings: both members refuse, so
// ResourceStrings falls back to the plain resource.
package org.a.a.a;

public class c {
    public static byte[] b(String text) {
        throw new UnsupportedOperationException();
    }

    public static String a(byte[] data) {
        throw new UnsupportedOperationException();
    }
}
