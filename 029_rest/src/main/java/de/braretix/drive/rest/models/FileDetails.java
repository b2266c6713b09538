/*
 * Detail view of one file: the File entry, the folder path leading to it, a free-text description,
 * tags and an overall download count. Jackson gives it the type name FILE_DETAILS.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@JsonTypeName("FILE_DETAILS")
public class FileDetails {

    private final DocumentPath _documentPath;
    private final File _file;
    private final String _description;

    /**
     * Tags are held as a single string; this class does not split them.
     */
    private final String _tags;

    /**
     * Supplied separately from file.getDownloads(), so the two counts are not kept in step here.
     */
    private final int _overallDownloads;


    /**
     * The file comes first in the arguments and the path second, the reverse of the field order.
     */
    public FileDetails(
            final File file,
            final DocumentPath path,
            final String description,
            final String tags,
            final int downloads
    ) {
        _documentPath = path;
        _file = file;
        _description = description;
        _tags = tags;
        _overallDownloads = downloads;
    }


    @Nonnull
    public DocumentPath getDocumentPath() {
        return _documentPath;
    }

    @Nonnull
    public File getFile() {
        return _file;
    }

    @Nonnull
    public String getDescription() {
        return _description;
    }

    @Nonnull
    public String getTags() {
        return _tags;
    }

    public int getOverallDownloads() {
        return _overallDownloads;
    }
}
