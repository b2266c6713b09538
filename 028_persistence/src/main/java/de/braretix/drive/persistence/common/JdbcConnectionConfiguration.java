/*
 * Supplies the JDBC URL, driver, username and password used to open database connections, under
 * the bean name NAME.
 */
package de.braretix.drive.persistence.common;

import de.braretix.toolbox.mybatis.SupportedJdbcDriver;

import javax.annotation.Nonnull;

public interface JdbcConnectionConfiguration {
    String NAME = "jdbcConnectionConfiguration";

    @Nonnull
    String url();

    @Nonnull
    SupportedJdbcDriver driver();

    @Nonnull
    String username();

    @Nonnull
    String password();
}
