package gh.winningoutcome;

import gh.winningoutcome.processors.MarkWO;
import gh.winningoutcome.processors.Migration;
import gh.winningoutcome.processors.Rollback;
import gh.winningoutcome.processors.Voiding;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the context (settings, pools, the feed's consumers and the scheduled jobs), then each
 * endless worker on its own thread.
 */
@SpringBootApplication
@EnableScheduling
public class WinningOutcomeApplication {

	public static void main(String[] args) {
		SpringApplication.run(WinningOutcomeApplication.class, args);
		new Thread(new MarkWO()).start();
		new Thread(new Migration()).start();
		new Thread(new Rollback()).start();
		new Thread(new Voiding()).start();
	}
}
