/*
 * Topic name and record key prefix used when sending conversion tasks.
 */
package de.braretix.judoclient.conversiontask;

public class ConversionTaskConfiguration {

	public static final String TOPIC = "just.documents.conversion.taskv2";
	public static final String KEY_PREFIX = "CONVERSION,";
}
