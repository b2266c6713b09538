/*
 * Keeps one static driver choice, POSTGRES until setJdbcDriver changes it, which subclasses read
 * through jdbcDriver().
 */
package de.braretix.drive.mybatis.type;

import de.braretix.drive.mybatis.SupportedJdbcDriver;

import org.apache.ibatis.type.BaseTypeHandler;

/**
 * Type handler whose column type differs between the supported databases.
 */
public abstract class AbstractDriverSpecificTypeHandler<T> extends BaseTypeHandler<T> {

	/**
	 * Volatile, so a change made on one thread is seen by handlers running on others.
	 */
	private static volatile SupportedJdbcDriver _jdbcDriver = SupportedJdbcDriver.POSTGRES;

	public static void setJdbcDriver(final SupportedJdbcDriver jdbcDriver) {
		_jdbcDriver = jdbcDriver;
	}

	protected static SupportedJdbcDriver jdbcDriver() {
		return _jdbcDriver;
	}
}
