/*
 * Topic name and record key prefix used when sending conversion statuses.
 */
package de.braretix.judoclient.conversionstatus;

public class ConversionStatusConfiguration {

	public static final String TOPIC = "just.documents.conversion.status";
	public static final String KEY_PREFIX = "CONVERSION_STATUS,";
}
