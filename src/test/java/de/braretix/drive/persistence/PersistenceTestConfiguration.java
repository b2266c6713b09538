package de.braretix.drive.persistence;

import java.time.Clock;

import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.jdbc.autoconfigure.DataSourceAutoConfiguration;
import org.springframework.boot.jdbc.autoconfigure.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.liquibase.autoconfigure.LiquibaseAutoConfiguration;
import org.springframework.boot.transaction.autoconfigure.TransactionAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

/**
 * The persistence layer alone: DataSource, Liquibase, transactions, and DrivePersistenceConfiguration with the DAOs.
 * No @Configuration: the application's scan of the persistence package must not pick it up.
 */
@ImportAutoConfiguration({
	// Only these auto-configurations are loaded: no web layer, no Kafka.
	DataSourceAutoConfiguration.class,
	DataSourceTransactionManagerAutoConfiguration.class,
	TransactionAutoConfiguration.class,
	LiquibaseAutoConfiguration.class
})
@ComponentScan(basePackageClasses = DrivePersistenceScanMarker.class)
public class PersistenceTestConfiguration {

	// Supplies a UTC Clock bean for the scanned persistence beans.
	@Bean
	public Clock clock() {
		return Clock.systemUTC();
	}
}
