// Stand-in for the Play licensing library's Obfuscator (the licensing library is not served here).
package com.google.android.vending.licensing;

/**
 * Turns stored licensing data into and back from its stored form.
 */
public interface Obfuscator {

    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
