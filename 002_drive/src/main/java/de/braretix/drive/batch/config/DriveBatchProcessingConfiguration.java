package de.braretix.drive.batch.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@EnableScheduling
public class DriveBatchProcessingConfiguration {

  @Bean
  public TaskScheduler changeMergeJobTaskScheduler() {
    ThreadPoolTaskScheduler defaultManagedTaskScheduler = new ThreadPoolTaskScheduler();
    defaultManagedTaskScheduler.setPoolSize(1);
    return defaultManagedTaskScheduler;
  }
}
