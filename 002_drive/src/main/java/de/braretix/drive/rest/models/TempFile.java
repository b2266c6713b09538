/*
 * Holds the id, file name and content type of an uploaded temporary file, all fixed at
 * construction and returned unchanged by plain getters.
 */
package de.braretix.drive.rest.models;

import de.braretix.drive.common.file.model.TempFileId;

/**
 * A temporary uploaded file.
 */
public class TempFile {

  private final TempFileId _id;
  private final String _name;
  private final String _contentType;

  public TempFile(final TempFileId id, final String name, final String contentType) {
    _id = id;
    _name = name;
    _contentType = contentType;
  }

  public TempFileId getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }

  public String getContentType() {
    return _contentType;
  }

}
