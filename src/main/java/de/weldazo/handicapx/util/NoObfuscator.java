package de.weldazo.handicapx.util;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.ValidationException;

/**
 * Stores and reads licensing data unchanged; the salt is ignored both ways.
 */
public class NoObfuscator implements Obfuscator {

    @Override
    public String obfuscate(String stringToObfuscate, String salt) {
        return stringToObfuscate;
    }

    @Override
    public String unobfuscate(String anobfuscatedString, String salt) throws ValidationException {
        return anobfuscatedString;
    }
}
