package net.selroria.purchase.googleplay;

/**
 * Base64 without line breaks, handed on to android.util.Base64.
 */
public class Base64 {
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
