/*
 * Gives Spring's scheduled jobs a pool of five threads named WO-CRON-, so Scheduler's two jobs can
 * run at the same time rather than waiting on one thread.
 */
package gh.winningoutcome.wo;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
public class SchedulerConfig implements SchedulingConfigurer {

	@Override
	public void configureTasks(ScheduledTaskRegistrar registrar) {
		ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
		threadPoolTaskScheduler.setPoolSize(5);
		threadPoolTaskScheduler.setThreadNamePrefix("WO-CRON-");
		// Initialized here by hand because the scheduler is created in this method rather than
		// declared as a Spring bean.
		threadPoolTaskScheduler.initialize();
		registrar.setTaskScheduler(threadPoolTaskScheduler);
	}

}
