/*
 * Pairs a task id with its TaskStatus and is built by Jackson from JSON, with both properties
 * marked required. The id serves as the record key. equals and hashCode both work over the same
 * array of fields.
 */
package de.braretix.judoclient.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ConversionStatus extends Keyable implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String _id;
	private TaskStatus _taskStatus;

	@JsonCreator
	public ConversionStatus(@JsonProperty(value = "id", required = true) final String id,
			@JsonProperty(value = "taskStatus", required = true) final TaskStatus taskStatus) {

		_id = id;
		_taskStatus = taskStatus;
	}

	@Nonnull
	public String getId() {

		return _id;
	}

	@Nonnull
	public TaskStatus getTaskStatus() {

		return _taskStatus;
	}

	@Override
	public String toString() {

		return MoreObjects.toStringHelper(this)//
				.add("id", _id)//
				.add("taskStatus", _taskStatus.toString())//
				.toString();
	}

	/**
	 * Shared by equals and hashCode, so both always compare the same two fields, id and status.
	 */
	@Nonnull
	private Object[] hashObjects() {

		return new Object[] { _id, _taskStatus };
	}

	@Override
	public boolean equals(final Object obj) {

		// && binds tighter than ||, so a same reference is equal at once and any
		// non-ConversionStatus is unequal without a field check.
		return this == obj || obj instanceof ConversionStatus
				&& Arrays.equals(hashObjects(), ((ConversionStatus) obj).hashObjects());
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
