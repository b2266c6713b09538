package de.braretix.drive.common.versionupdate.model;

import java.math.BigInteger;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A version string such as "27.1.0-6639", ordered part by part (parts split at '.' and '-'): numeric parts by
 * number, other parts as text and below numbers; missing parts count as 0, so "1.2" equals "1.2.0".
 */
@ParametersAreNonnullByDefault
public final class ComparableVersion implements Comparable<ComparableVersion> {

  private final String[] _parts;

  public ComparableVersion(String version) {
    _parts = version.trim().split("[.-]");
  }

  @Override
  public int compareTo(ComparableVersion other) {
    for (int i = 0; i < Math.max(_parts.length, other._parts.length); i++) {
      int c = compareParts(part(i), other.part(i));
      if (c != 0) {
        return c;
      }
    }
    return 0;
  }

  private String part(int i) {
    return i < _parts.length && !_parts[i].isEmpty() ? _parts[i] : "0";
  }

  private static int compareParts(String a, String b) {
    boolean aNumeric = a.chars().allMatch(Character::isDigit);
    boolean bNumeric = b.chars().allMatch(Character::isDigit);
    if (aNumeric && bNumeric) {
      return new BigInteger(a).compareTo(new BigInteger(b));
    }
    return aNumeric == bNumeric ? a.compareToIgnoreCase(b) : (aNumeric ? 1 : -1);
  }
}
