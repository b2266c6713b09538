/*
 * Describes one document conversion by id, storage id, remote URL and MIME type, and is built by
 * Jackson from JSON. Id, remote URL and MIME type are marked required, while storageId is not and
 * is null when absent. The id serves as the record key, and equals and hashCode compare the same
 * four fields.
 */
package de.braretix.judoclient.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Arrays;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ConversionTask extends Keyable implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String _id;
	private final String _storageId;
	private final String _remoteUrl;
	private final String _mimeType;

	@JsonCreator
	public ConversionTask(@JsonProperty(value = "id", required = true) final String id,
			@JsonProperty(value = "storageId") final String storageId,
			@JsonProperty(value = "remoteUrl", required = true) final String remoteUrl,
			@JsonProperty(value = "mimeType", required = true) final String mimeType) {

		_id = id;
		_storageId = storageId;
		_remoteUrl = remoteUrl;
		_mimeType = mimeType;
	}

	@Nonnull
	public String getId() {

		return _id;
	}

	/**
	 * Null when the JSON carried no storageId.
	 */
	@CheckForNull
	public String getStorageId() {

		return _storageId;
	}

	@Nonnull
	public String getRemoteUrl() {

		return _remoteUrl;
	}

	@Nonnull
	public String getMimeType() {

		return _mimeType;
	}

	@Override
	public String toString() {

		// toStringHelper prints a null storage id as null instead of failing.
		return MoreObjects.toStringHelper(this)//
				.add("id", _id)//
				.add("storageId", _storageId)//
				.add("remoteUrl", _remoteUrl)//
				.add("mimeType", _mimeType)//
				.toString();
	}

	/**
	 * Arrays.equals and Arrays.hashCode accept null elements, so a null storage id compares and
	 * hashes without error.
	 */
	@Nonnull
	private Object[] hashObjects() {

		return new Object[] { _id, _storageId, _remoteUrl, _mimeType };
	}

	@Override
	public boolean equals(final Object obj) {

		return this == obj
				|| obj instanceof ConversionTask && Arrays.equals(hashObjects(), ((ConversionTask) obj).hashObjects());
	}

	@Override
	public int hashCode() {

		return Arrays.hashCode(hashObjects());
	}

	@Override
	@Nonnull
	public String key() {

		return _id;
	}
}
