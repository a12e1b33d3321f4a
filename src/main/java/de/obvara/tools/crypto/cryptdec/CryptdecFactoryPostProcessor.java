package de.obvara.tools.crypto.cryptdec;

/**
 * The support for encrypted configuration values. This application holds no encrypted values and
 * no keys, so the values are used as they are written.
 */
public class CryptdecFactoryPostProcessor {
}
