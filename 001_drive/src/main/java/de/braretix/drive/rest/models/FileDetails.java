/*
 * Detail response for a file. It pairs the entry with its path, a description, a tags string and
 * the overall download count, and is named FILE_DETAILS for Jackson.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@JsonTypeName("FILE_DETAILS")
public class FileDetails implements DocumentDetails {
	private final DocumentPath _documentPath;
	private final DocumentListEntry _document;
	private final String _description;
	private final String _tags;
	private final int _overallDownloads;

	/**
	 * Parameter order is document, then path, the reverse of the field layout. Tags arrive as a
	 * single String rather than a collection, and downloads is stored as the overall count.
	 */
	public FileDetails(final DocumentListEntry document, final DocumentPath path, final String description,
			final String tags, final int downloads) {
		_documentPath = path;
		_document = document;
		_description = description;
		_tags = tags;
		_overallDownloads = downloads;
	}

	@Override
	public DocumentPath getDocumentPath() {
		return _documentPath;
	}

	@Override
	public DocumentListEntry getDocument() {
		return _document;
	}

	@Nonnull
	public String getDescription() {
		return _description;
	}

	@Nonnull
	public String getTags() {
		return _tags;
	}

	@Override
	public int getOverallDownloads() {
		return _overallDownloads;
	}
}
