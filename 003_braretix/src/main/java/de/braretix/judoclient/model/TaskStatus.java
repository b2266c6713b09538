/*
 * The states a conversion task can report in a ConversionStatus.
 */
package de.braretix.judoclient.model;

public enum TaskStatus {

	QUEUED,
	PROCESSING,
	PRESENT,
	UNSUPPORTED,
	NOT_AVAILABLE,
	ERROR
}
