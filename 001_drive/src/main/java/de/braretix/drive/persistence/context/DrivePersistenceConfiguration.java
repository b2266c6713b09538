/*
 * Wires MyBatis into Spring. The JDBC driver kind is derived from the datasource URL and feeds the
 * DAO helper, the driver-specific type handlers and a customised session factory builder. That
 * builder forces batch execution, turns off caching, picks the null JDBC type and database id from
 * the driver, and wraps each executor in an auto-flushing one.
 */
package de.braretix.drive.persistence.context;

import de.braretix.drive.mybatis.AutoFlushExecutor;
import de.braretix.drive.mybatis.SupportedJdbcDriver;
import de.braretix.drive.mybatis.result.DAOSupportImpl;
import de.braretix.drive.mybatis.type.AbstractDriverSpecificTypeHandler;
import de.braretix.drive.persistence.DrivePersistenceScanMarker;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.sql.DataSource;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.type.JdbcType;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.mybatis.spring.transaction.SpringManagedTransactionFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
@MapperScan(basePackageClasses = DrivePersistenceScanMarker.class,
    annotationClass = Mapper.class,
    sqlSessionFactoryRef = DrivePersistenceConfiguration.SQL_SESSION_FACTORY)
@ParametersAreNonnullByDefault
public class DrivePersistenceConfiguration {

  static final String SQL_SESSION_FACTORY = "sqlSessionFactory";

  @Nonnull
  @Bean
  public SupportedJdbcDriver supportedJdbcDriver(
      @Value("${spring.datasource.url}") final String jdbcUrl) {
    // The driver kind comes only from spring.datasource.url, so every driver-dependent bean below
    // follows the database that URL names.
    return SupportedJdbcDriver.driverFromUrl(jdbcUrl);
  }

  @Nonnull
  @Bean
  public DAOSupportImpl daoSupport(final SupportedJdbcDriver driver) {
    // The supplier always returns the same injected driver.
    return new DAOSupportImpl(() -> driver);
  }

  @Bean(SQL_SESSION_FACTORY)
  @DependsOn("liquibase")
  @Nonnull
  public SqlSessionFactoryBean sessionFactoryBean(final DataSource source,
      final SupportedJdbcDriver supportedJdbcDriver,
      @Value("${just.drive.jdbc.batchsize:100}") final int batchSize) {
    // Static setting shared by all driver-specific type handlers; it is set here, before the
    // factory bean is returned and its handlers are built.
    AbstractDriverSpecificTypeHandler.setJdbcDriver(supportedJdbcDriver);

    final SqlSessionFactoryBean sessionFactoryBean =
        new SqlSessionFactoryBean();
    sessionFactoryBean.setDataSource(source);
    // The comma separates two package names that are scanned for type handlers.
    sessionFactoryBean.setTypeHandlersPackage(
        "de.braretix.drive.persistence,"
            + "de.braretix.drive.persistence.mybatis.type.common");
    sessionFactoryBean
        .setTransactionFactory(new SpringManagedTransactionFactory());
    // The custom builder applies the driver-specific settings when the factory bean asks it to
    // build the session factory.
    sessionFactoryBean.setSqlSessionFactoryBuilder(
        new SqlSessionFactoryBuilderExtension(supportedJdbcDriver, batchSize));
    return sessionFactoryBean;
  }

  @ParametersAreNonnullByDefault
  private static final class SqlSessionFactoryBuilderExtension
      extends SqlSessionFactoryBuilder {

    private final SupportedJdbcDriver _supportedJdbcDriver;
    private final int _batchSize;

    SqlSessionFactoryBuilderExtension(
        final SupportedJdbcDriver supportedJdbcDriver, final int batchSize) {
      _supportedJdbcDriver = supportedJdbcDriver;
      _batchSize = batchSize;
    }

    @Override
    public SqlSessionFactory build(
        final org.apache.ibatis.session.Configuration config) {
      // With BATCH, updates are queued and sent when the executor flushes; the wrapper below
      // receives batchSize, which is 100 unless just.drive.jdbc.batchsize says otherwise.
      config.setDefaultExecutorType(ExecutorType.BATCH);
      config.setJdbcTypeForNull(jdbcTypeForNull(_supportedJdbcDriver));
      // The database id is the enum name, such as ORACLE or POSTGRES, so mapper statements tagged
      // with a databaseId can differ per driver.
      config.setDatabaseId(_supportedJdbcDriver.name());
      config.setCacheEnabled(false);
      config.addInterceptor(new Interceptor() {

        @Override
        public void setProperties(final Properties properties) {

        }

        @Override
        public Object plugin(final Object target) {
          // Only executors are replaced; statement, parameter and result handlers pass through
          // unchanged.
          if (target instanceof Executor) {
            return new AutoFlushExecutor((Executor) target, _batchSize);
          } else {
            return target;
          }
        }

        @Override
        public Object intercept(final Invocation invocation) {
          // MyBatis calls intercept only through proxies made by Plugin.wrap, which plugin never
          // creates here.
          throw new UnsupportedOperationException();
        }
      });
      return super.build(config);
    }

    @Nonnull
    private JdbcType jdbcTypeForNull(final SupportedJdbcDriver driver) {
      // Oracle sends untyped nulls as NULL; Postgres and any other driver use OTHER.
      switch (driver) {
        case ORACLE:
          return JdbcType.NULL;
        case POSTGRES:
          return JdbcType.OTHER;
        default:
          return JdbcType.OTHER;
      }
    }
  }
}
