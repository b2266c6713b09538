/*
 * Declares the storage operations for temporary files: obtaining create models, inserting them,
 * looking them up or deleting them by id, and fetching a limited batch uploaded before a given
 * instant.
 */
package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;

import java.time.Instant;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface TempFileDAO
{
    @Nonnull
    TempFileCreateModel tempFileCreateModel();

    void insertTempFiles(Iterable<TempFileCreateModel> models);

    @Nonnull
    ImmutableMap<TempFileId, TempFileBO> getByIds(Set<TempFileId> ids);

    void deleteTempFiles(Set<TempFileId> tempFileIds);

    /**
     * Returns at most chunkSize files uploaded strictly before date, keyed by id.
     */
    @Nonnull
    ImmutableMap<TempFileId, TempFileBO> getOlderThan(int chunkSize, Instant date);
}
