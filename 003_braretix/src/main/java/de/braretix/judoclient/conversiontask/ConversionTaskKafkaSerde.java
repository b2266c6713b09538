/*
 * A lazily created single serde for ConversionTask, which reports that class as its type.
 */
package de.braretix.judoclient.conversiontask;

import de.braretix.judoclient.KafkaSerde;
import de.braretix.judoclient.model.ConversionTask;

import javax.annotation.Nonnull;

public final class ConversionTaskKafkaSerde extends KafkaSerde<ConversionTask> {

	private static ConversionTaskKafkaSerde _instance = null;

	private ConversionTaskKafkaSerde() {
	}

	/**
	 * Synchronized so that concurrent first calls create just one instance; every call after that
	 * returns it.
	 */
	@Nonnull
	public static synchronized ConversionTaskKafkaSerde getInstance() {

		if (_instance == null) {
			_instance = new ConversionTaskKafkaSerde();
		}

		return _instance;
	}

	@Override
	public Class<ConversionTask> getClassType() {

		return ConversionTask.class;
	}
}
