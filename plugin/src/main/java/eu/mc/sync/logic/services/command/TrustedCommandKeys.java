/*
 * Turns the embedded trusted keys into an unmodifiable map from key ID to raw 32-byte Ed25519
 * public key. Each Base64 value is decoded, checked for the exact length and the fixed X.509
 * prefix, and the prefix is stripped.
 */
package eu.mc.sync.logic.services.command;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The embedded public keys trusted to verify command signatures, by key ID.
 */
public final class TrustedCommandKeys {

  /** Key ID and the Ed25519 public key in X.509 encoding as Base64. */
  private static final String[][] KEYS = {
      {
          "2026-12",
          "MCowBQYDK2VwAyEAbsl/D6IYzz6oYONtNiWozxgt8MJFvcnXOvOZiLBZ+aE="
      },
  };

  /** Prefix of an Ed25519 key in the X.509 representation. */
  private static final byte[] X509_PREFIX = {
      0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00
  };

  private TrustedCommandKeys() {
  }

  /** Key ID to the raw Ed25519 key (the 32 key bytes). */
  static Map<String, byte[]> embedded() {
    // LinkedHashMap keeps the array's order. A duplicate key ID would let the later entry replace
    // the earlier one.
    Map<String, byte[]> keys = new LinkedHashMap<String, byte[]>();
    for (String[] key : KEYS) {
      keys.put(key[0], rawKey(key[1]));
    }
    return Collections.unmodifiableMap(keys);
  }

  static byte[] rawKey(String x509Base64) {
    byte[] encoded = Base64.getDecoder().decode(x509Base64);
    // The length must be exactly 12 prefix bytes plus 32 key bytes, 44 in all. Invalid Base64
    // already fails in decode with IllegalArgumentException.
    if (encoded.length != X509_PREFIX.length + 32
        || !Arrays.equals(Arrays.copyOf(encoded, X509_PREFIX.length), X509_PREFIX)) {
      throw new IllegalArgumentException("Not an Ed25519 public key");
    }
    return Arrays.copyOfRange(encoded, X509_PREFIX.length, encoded.length);
  }
}
