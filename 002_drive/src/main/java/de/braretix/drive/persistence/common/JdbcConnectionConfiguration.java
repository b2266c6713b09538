/*
 * Supplies the JDBC URL, driver kind, username and password needed to open a database connection.
 */
package de.braretix.drive.persistence.common;

import de.braretix.drive.mybatis.SupportedJdbcDriver;

public interface JdbcConnectionConfiguration {

	public static final String NAME = "jdbcConnectionConfiguration";

	String url();

	SupportedJdbcDriver driver();

	String username();

	String password();

}
