/*
 * Builds the MyBatis wiring for the persistence layer. The JDBC URL decides the database dialect,
 * and that dialect feeds three consumers: the DAO helper, the static state of the driver-specific
 * type handlers, and a custom session-factory builder. The builder sets batch execution, the NULL
 * binding type, the database id used by mapper scripts, and an auto-flushing executor wrapper.
 * Mapper interfaces annotated with @Mapper under the scan-marker package are bound to the factory
 * bean named by SQL_SESSION_FACTORY.
 */
package de.braretix.drive.persistence.context;

import de.braretix.drive.persistence.DrivePersistenceScanMarker;
import de.braretix.toolbox.mybatis.AutoFlushExecutor;
import de.braretix.toolbox.mybatis.SupportedJdbcDriver;
import de.braretix.toolbox.mybatis.result.DAOSupportImpl;
import de.braretix.toolbox.mybatis.type.AbstractDriverSpecificTypeHandler;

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

/**
 * MyBatis related configuration (data source, session factory, scanning for persistence classes).
 *
 */
@Configuration
@MapperScan(
		basePackageClasses = DrivePersistenceScanMarker.class,
		annotationClass = Mapper.class,
		sqlSessionFactoryRef = DrivePersistenceConfiguration.SQL_SESSION_FACTORY)
@ParametersAreNonnullByDefault
public class DrivePersistenceConfiguration {

	/**
	 * Name of the session factory bean.
	 */
	static final String SQL_SESSION_FACTORY = "sqlSessionFactory";

	/**
	 * The dialect is derived once from spring.datasource.url and shared as a bean, so every
	 * consumer below sees the same driver.
	 */
	@Nonnull
	@Bean
	public SupportedJdbcDriver supportedJdbcDriver(
			@Value("${spring.datasource.url}") String jdbcUrl) {
		return SupportedJdbcDriver.driverFromUrl(jdbcUrl);
	}

	@Nonnull
	@Bean
	public DAOSupportImpl daoSupport(SupportedJdbcDriver driver) {
		// The driver is handed over as a supplier that always returns this already-resolved bean.
		return new DAOSupportImpl(() -> driver);
	}

	@Bean(SQL_SESSION_FACTORY)
	@Nonnull
	public SqlSessionFactoryBean sessionFactoryBean(
			DataSource source,
			SupportedJdbcDriver supportedJdbcDriver,
			@Value("${just.drive.jdbc.batchsize:100}")
					int batchSize) {

		// This is a static, process-wide setting, and it is done before the factory is built. Type
		// handlers found by the package scan below read the driver from here.
		AbstractDriverSpecificTypeHandler.setJdbcDriver(supportedJdbcDriver);

		SqlSessionFactoryBean sessionFactoryBean = new SqlSessionFactoryBean();
		sessionFactoryBean.setDataSource(source);

		String installationTypeHandlerPackage =
				DrivePersistenceScanMarker.class
						.getPackage()
						.getName();
		String commonTypeHandlerPackage =
				AbstractDriverSpecificTypeHandler.class
						.getPackage()
						.getName()
						+ ".common";
		// Both packages go into one comma-separated string, so handlers from the installation
		// package and from the toolbox's ".common" subpackage are registered together.
		sessionFactoryBean.setTypeHandlersPackage(installationTypeHandlerPackage + "," + commonTypeHandlerPackage);
		sessionFactoryBean.setTransactionFactory(new SpringManagedTransactionFactory());

		// Installs the builder below, so its settings are applied to the Configuration just before
		// the factory is created.
		sessionFactoryBean.setSqlSessionFactoryBuilder(
				new SqlSessionFactoryBuilderExtension(supportedJdbcDriver, batchSize));

		return sessionFactoryBean;
	}

	/**
	 * Adjusts the MyBatis Configuration in build() and then delegates to the standard builder.
	 */
	@ParametersAreNonnullByDefault
	private static final class SqlSessionFactoryBuilderExtension extends SqlSessionFactoryBuilder {
		private final SupportedJdbcDriver _supportedJdbcDriver;
		private final int _batchSize;

		SqlSessionFactoryBuilderExtension(SupportedJdbcDriver supportedJdbcDriver, int batchSize) {
			_supportedJdbcDriver = supportedJdbcDriver;
			_batchSize = batchSize;
		}

		@Override
		public SqlSessionFactory build(org.apache.ibatis.session.Configuration config) {
			// Batch execution queues statements instead of running each one immediately. The
			// AutoFlushExecutor registered below receives the batch size, which bounds how many
			// statements pile up.
			config.setDefaultExecutorType(ExecutorType.BATCH);
			// Decides which JDBC type is bound when a parameter value is null, using the mapping
			// in jdbcTypeForNull.
			config.setJdbcTypeForNull(jdbcTypeForNull(_supportedJdbcDriver));
			// The enum name, e.g. "ORACLE" or "POSTGRES", becomes _databaseId, which mapper
			// scripts compare against to pick a dialect.
			config.setDatabaseId(_supportedJdbcDriver.name());
			config.setCacheEnabled(false);
			// plugin() returns the AutoFlushExecutor directly instead of a Plugin proxy, so
			// MyBatis never routes calls through intercept(). Objects that are not Executors pass
			// through unchanged.
			config.addInterceptor(
					new Interceptor() {

						@Override
						public Object intercept(Invocation invocation) {
							throw new UnsupportedOperationException();
						}

						@Override
						public Object plugin(Object target) {
							if (target instanceof Executor) {
								return new AutoFlushExecutor((Executor) target, _batchSize);
							} else {
								return target;
							}
						}

						@Override
						public void setProperties(Properties properties) {
							// do nothing
						}
					});
			return super.build(config);
		}

		/**
		 * ORACLE maps to JdbcType.NULL; POSTGRES and every other driver fall through to
		 * JdbcType.OTHER.
		 */
		@Nonnull
		private JdbcType jdbcTypeForNull(SupportedJdbcDriver driver) {
			switch (driver) {
				case ORACLE:
					return JdbcType.NULL;
				case POSTGRES:
				default:
					return JdbcType.OTHER;
			}
		}
	}
}
