/*
 * Declares the non-null settings for a JDBC connection (URL, driver kind, username and password)
 * plus a fixed name constant.
 */
package de.braretix.drive.persistence.common;

import de.braretix.drive.mybatis.SupportedJdbcDriver;

import javax.annotation.Nonnull;

public interface JdbcConnectionConfiguration {

  public static final String NAME = "jdbcConnectionConfiguration";

  @Nonnull
  String url();

  @Nonnull
  SupportedJdbcDriver driver();

  @Nonnull
  String username();

  @Nonnull
  String password();

}
