/*
 * States a conversion task can report, from queued through its final outcomes.
 */
package de.braretix.drive.business.judo.judoclient.model;

public enum TaskStatus {
    QUEUED, PROCESSING, PRESENT, UNSUPPORTED, NOT_AVAILABLE, ERROR
}
