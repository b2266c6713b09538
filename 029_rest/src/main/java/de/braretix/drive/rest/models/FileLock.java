/*
 * Lock on a file: the person holding it and the time it was taken. File and FileVersionUploadInfo
 * hold it as a nullable field, so null there means no lock object was supplied.
 */
package de.braretix.drive.rest.models;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public class FileLock {
    private final Person _owner;
    private final DateTime _lockDate;

    public FileLock(
            final Person owner,
            final DateTime lockDate
    ) {
        super();

        _owner = owner;
        _lockDate = lockDate;
    }

    @Nonnull
    public Person getOwner() {
        return _owner;
    }

    @Nonnull
    public DateTime getLockDate() {
        return _lockDate;
    }
}
