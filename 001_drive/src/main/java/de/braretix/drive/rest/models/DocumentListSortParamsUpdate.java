package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.drive.common.document.model.DocumentListSortParams;
import de.braretix.drive.common.document.model.DocumentSortField;
import de.braretix.drive.common.model.SortDirection;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DocumentListSortParamsUpdate {
	private final DocumentSortField _sortBy;

	private final SortDirection _direction;

	public DocumentListSortParamsUpdate(@JsonProperty("sortBy") final DocumentSortField sortBy,
			@JsonProperty("direction") final SortDirection direction) {
		_sortBy = sortBy;
		_direction = direction;
	}

	@Nonnull
	public DocumentSortField getSortBy() {
		return _sortBy;
	}

	@Nonnull
	public SortDirection getDirection() {
		return _direction;
	}

	@Nonnull
	public DocumentListSortParams toDocumentListSortParams() {
		// A new DocumentListSortParams is created on every call.
		return new DocumentListSortParams(_sortBy, _direction);
	}
}
