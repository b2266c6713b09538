/*
 * Contract for temp file storage: create and insert models, look up and delete by id, fetch a
 * bounded batch uploaded before a date, and set or clear a row's video teaser.
 */
package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.VideoTeaserId;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;

import java.time.Instant;
import java.util.Set;

public interface TempFileDAO {
    TempFileCreateModel tempFileCreateModel();

    void insertTempFiles(Iterable<TempFileCreateModel> tempFiles);

    ImmutableMap<TempFileId, TempFileBO> getByIds(Set<TempFileId> ids);

    void deleteTempFiles(Set<TempFileId> tempFileIds);

    /**
     * chunkSize caps how many rows come back in one call.
     */
    ImmutableMap<TempFileId, TempFileBO> getOlderThan(int chunkSize, Instant date);

    void setVideoTeaser(TempFileId tempFileId, VideoTeaserId videoTeaserId);

    void deleteVideoTeaser(TempFileId tempFileId);
}
