/*
 * Stored application version string with comparisons against other version strings, all delegated
 * to ComparableVersion. compareTo is the base call, the three boolean checks read its sign, and
 * compareWithoutBuildNumber first cuts each side at its first hyphen.
 */
package de.braretix.drive.common.versionupdate.model;

import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DriveVersionBO {

	private final DriveVersionId _id;

	private final String _version;

	public DriveVersionBO(final DriveVersionId id, final String version) {
		_id = id;
		_version = version;
	}

	@Nonnull
	public DriveVersionId getId() {
		return _id;
	}

	@Nonnull
	public String getVersion() {
		return _version;
	}

	public boolean isLowerThanOrEqualTo(final String otherVersion) {
		return this.compareTo(otherVersion) <= 0;
	}

	public boolean isEqualTo(final String otherVersion) {
		return this.compareTo(otherVersion) == 0;
	}

	public boolean isEqualToOrHigherThan(final String otherVersion) {
		return this.compareTo(otherVersion) >= 0;
	}

	public int compareTo(final String otherVersion) {
		// A new ComparableVersion is built for both sides on every call; the result is negative,
		// zero or positive as this version sorts below, equal to or above otherVersion.
		return new ComparableVersion(_version).compareTo(new ComparableVersion(otherVersion));
	}

	/**
	 * Compares the versions without their build numbers ("27.1.0-6639" as "27.1.0").
	 */
	public int compareWithoutBuildNumber(final String otherVersion) {
		return new ComparableVersion(withoutBuildNumber(_version))
				.compareTo(new ComparableVersion(withoutBuildNumber(otherVersion)));
	}

	private static String withoutBuildNumber(final String version) {
		// Only the first hyphen counts, so "27.1.0-rc-2" also becomes "27.1.0"; a string without a
		// hyphen is returned whole.
		final int i = version.indexOf('-');
		return i < 0 ? version : version.substring(0, i);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("id", _id).add("version", _version).toString();
	}

}
