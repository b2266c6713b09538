/*
 * Checks that ComparableVersion orders dotted versions part by part and numerically, with build
 * suffixes and qualifiers. DriveVersionBO's exact, less-or-equal and build-number-free comparisons
 * are checked against version strings.
 */
package de.braretix.drive.common.versionupdate.model;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class ComparableVersionTest {

  private static int compare(final String a, final String b) {
    // The sign reduces `compareTo` to -1, 0 or 1, so the checks only look at the direction.
    return Integer.signum(new ComparableVersion(a).compareTo(new ComparableVersion(b)));
  }

  @Test
  void versionsOrderPartByPartNumerically() {
    assertThat(compare("11.11.0", "27.1.0-6639")).isNegative();
    // Parts compare as numbers, not as text: 9 comes before 10, and 27.2 before 27.10.
    assertThat(compare("9.0", "10.0")).isNegative();
    // A version with a build suffix sorts after the same version without one, and a higher build
    // sorts later.
    assertThat(compare("27.1.0", "27.1.0-6639")).isNegative();
    assertThat(compare("27.1.0-6639", "27.1.0-6640")).isNegative();
    assertThat(compare("27.2", "27.10")).isNegative();
    // A trailing zero part does not change the version, so "1.2" equals "1.2.0".
    assertThat(compare("1.2", "1.2.0")).isZero();
    // A SNAPSHOT qualifier sorts before the plain release.
    assertThat(compare("1.0-SNAPSHOT", "1.0")).isNegative();
    assertThat(compare("12.0", "11.99.99")).isPositive();
  }

  @Test
  void driveVersionComparesWithAndWithoutBuildNumber() {
    final DriveVersionBO version = new DriveVersionBO(new DriveVersionId(1), "27.1.0-6639");
    assertThat(version.isEqualTo("27.1.0-6639")).isTrue();
    assertThat(version.isEqualTo("27.1.0-6640")).isFalse();
    assertThat(version.isLowerThanOrEqualTo("27.1.0-6640")).isTrue();
    // Ignoring the build number makes "27.1.0-6639" equal to "27.1.0-1", while a higher patch part
    // still decides.
    assertThat(version.compareWithoutBuildNumber("27.1.0-1")).isZero();
    assertThat(version.compareWithoutBuildNumber("27.1.1")).isNegative();
    assertThat(version.compareWithoutBuildNumber("11.11.0")).isPositive();
  }
}
