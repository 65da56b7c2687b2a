/*
 * Starts the service as its main does, in this JVM for most tests and in child JVMs for the two
 * failure tests, then inserts rows and polls until the four workers have changed them. The tables
 * are emptied only once before the start, and every test shares the same database, context and
 * worker threads, so each test keeps to its own bet_id and parent_match_id. A child JVM runs with
 * no consumers and one setting that points either the broker or the bdb database at a port nobody
 * listens on.
 */
package gh.winningoutcome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The service as its main starts it (J1), in a JVM of its own when the broker or the database
 * can't be reached, and its four endless workers at work on rows made here (J6 to J10).
 */
class WorkersTest {

	static final String BET = "select total_odd,possible_win,status from bdb.bet where bet_id=?";
	/**
	 * The profile balance comes first, then bet 80's transactions, each as
	 * channel|amount|running_balance.
	 */
	static final String PAYOUTS = "select balance from pdb.profile_balance union all select concat_ws('|',channel_id,amount,running_balance) from pdb.transaction where reference_id=80";

	@BeforeAll
	static void start() throws Exception {
		Db.reset();
		// main returns once the context is up and the four worker threads are started; those
		// threads keep running through every later test.
		WinningOutcomeApplication.main(new String[0]);
	}

	@Test
	void startsConsumersWorkersAndScheduledJobs() throws Exception {
		// ConnectionFactory's defaults reach a local broker; the WO queue must have as many
		// consumers as odigh.rabbitmq.consumers sets.
		try (com.rabbitmq.client.Connection amqp = new ConnectionFactory().newConnection()) {
			assertEquals(Long.parseLong(Db.settings.getProperty("odigh.rabbitmq.consumers")),
					amqp.createChannel().consumerCount(Db.settings.getProperty("odigh.queues.wo")));
		}
		Set<String> running = new HashSet<>();
		Thread.getAllStackTraces().forEach((thread, frames) -> {
			// Trailing digits are stripped so that a pool thread such as "WO-CRON-1" matches
			// "WO-CRON-", and every class on every stack is added, so a worker shows up while its
			// run method is on some thread.
			running.add(thread.getName().replaceAll("\\d+$", ""));
			for (StackTraceElement frame : frames)
				running.add(frame.getClassName());
		});
		assertTrue(running.containsAll(List.of("WO-CRON-", "gh.winningoutcome.processors.MarkWO", "gh.winningoutcome.processors.Migration",
				"gh.winningoutcome.processors.Rollback", "gh.winningoutcome.processors.Voiding")), running.toString());
	}

	/** The service in a JVM of its own, with no consumers and the given setting, its output in a file. */
	static Process startAlone(File output, String setting) throws Exception {
		// The child uses the same Java and classpath; Spring reads the "--" arguments as
		// properties that override application.properties, and stderr is merged into the file so
		// exception text can be searched.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				WinningOutcomeApplication.class.getName(), "--odigh.rabbitmq.consumers=0", setting).redirectErrorStream(true).redirectOutput(output).start();
	}

	static int freePort() throws Exception {
		// Binding port 0 and then closing the socket yields a port where connections are refused.
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	@Test
	void exitsWhenTheBrokerCannotBeReached() throws Exception {
		File output = File.createTempFile("service", ".log");
		Process service = startAlone(output, "--spring.rabbitmq.port=" + freePort());
		try {
			// The service must exit by itself with status 1 within 30 seconds.
			assertTrue(service.waitFor(30, TimeUnit.SECONDS), "still running after 30 s");
			assertEquals(1, service.exitValue());
			assertTrue(Files.readString(output.toPath()).contains("ConnectException: Connection refused"));
		} finally {
			service.destroyForcibly();
			output.delete();
		}
	}

	@Test
	void workersOutliveAnUnreachableDatabase() throws Exception {
		File output = File.createTempFile("service", ".log");
		Process service = startAlone(output, "--datasource.databases.bdb.url=jdbc:mysql://127.0.0.1:" + freePort() + "/bdb");
		try {
			// The voiding worker's startup line shows that all four workers are running; after 3
			// more seconds, the log must show the driver's connection failure and no uncaught
			// exception that ended a thread.
			Db.await(true, () -> Files.readString(output.toPath()).contains("VOIDING_CONSUMER  Initiated"));
			Thread.sleep(3000);
			String log = Files.readString(output.toPath());
			assertTrue(log.contains("Communications link failure"));
			assertFalse(log.contains("Exception in thread"));
		} finally {
			service.destroyForcibly();
			output.delete();
		}
	}

	@Test
	void countsBetsOnSettledLines() throws Exception {
		// Bets 60 and 61 both sit on w6's sub_type_id 1 and none on sub 2, so b_status is expected
		// to become 2 and 0.
		Db.update("insert into bdb.bet_slip (bet_id,parent_match_id,sub_type_id,outcome_id,odd_value,status) values (60,'w6','1','1',1.5,1),(61,'w6','1','2',2,1)");
		Db.update("insert into bdb.winning_outcome_tmp (parent_match_id,sub_type_id,specifiers,status) values ('w6','1','',1),('w6','2','',1)");

		Db.await(List.of("1|2", "2|0"), () -> Db.rows("select sub_type_id,b_status from bdb.winning_outcome_tmp where parent_match_id='w6' order by sub_type_id"));
	}

	@Test
	void migratesMissingLinesOfBets() throws Exception {
		Db.update("insert into bdb.winning_outcome_tmp (parent_match_id,sub_type_id,specifiers,won_outcomes,status,b_status) values ('w7','2','','Kept',1,9)");
		Db.update("insert into bdb.winning_outcome (parent_match_id,sub_type_id,specifiers,won_outcomes,won_outcome_ids,void_factor,producer,status,created) values"
				+ " ('w7','1',null,'Home','1',0,3,1,'2026-01-01 10:00:00'),('w7','2','','Other','2',0,3,1,'2026-01-01 10:00:00')");
		Db.update("insert into bdb.bet_slip (bet_id,parent_match_id,sub_type_id,outcome_id,odd_value,status) values (70,'w7','1','1',1.5,1),(70,'w7','2','2',2,1)");
		Db.update("insert into bdb.bet (bet_id,profile_id,bet_amount,status) values (70,7,10,1)");

		Db.await(List.of("1||Home|1|3|1|2026-01-01 10:00:00|1", "2||Kept|null|null|1|null|9"),
				() -> Db.rows("select sub_type_id,specifiers,won_outcomes,won_outcome_ids,producer,status,created,b_status from bdb.winning_outcome_tmp where parent_match_id='w7' order by sub_type_id"));
		// Each pass of the worker ends its own threads
		int threads = Thread.activeCount();
		// Thread.activeCount is only an estimate, so the check uses a loose bound of 50 over the
		// count taken before the sleep.
		Thread.sleep(3000);
		assertTrue(Thread.activeCount() < threads + 50, threads + " threads, then " + Thread.activeCount());
	}

	@Test
	void rollsBackSettledBetsAndReversesPayoutsOnce() throws Exception {
		// Profile 8 holds 30 after a payout of 50 on bet 80 that left a running balance of 80.
		Db.update("insert into pdb.profile_balance (profile_id,balance) values (8,30)");
		Db.update("insert into pdb.transaction (profile_id,reference_id,reference_type_id,amount,running_balance,channel_id,created_by) values (8,80,6,50,80,'CASH_PAYOUT','GH_RESULTING')");
		Db.update("insert into bdb.bet (bet_id,profile_id,bet_amount,total_odd,possible_win,status) values (80,8,10,9,90,5)");
		// Bet 80 has slips on w8 (odd 2) and on w8b (odd 1.5), and only w8's line is set up for
		// rollback here.
		Db.update("insert into bdb.bet_slip (bet_id,parent_match_id,sub_type_id,outcome_id,odd_value,status) values (80,'w8','1','1',2,5),(80,'w8b','1','1',1.5,5)");
		Db.update("insert into bdb.winning_outcome_tmp (parent_match_id,sub_type_id,specifiers,won_outcome_ids,status) values ('w8','1','','1',2)");

		// The payout row is relabelled WRONG, and the REVERSAL takes back 30, as much as the
		// balance holds rather than the full 50, leaving 0.
		Db.await(List.of("0", "WRONG|50|80", "REVERSAL|30|0"), () -> Db.rows(PAYOUTS));
		// Repriced from the slips: 2 × 1.5 = 3.0, so the possible win is 3.0 × 10 = 30.0.
		Db.await(List.of("3.0|30.0|1"), () -> Db.rows(BET, 80));
		// The handled line is deleted.
		assertEquals(List.of(), Db.rows("select market_line_id from bdb.winning_outcome_tmp where parent_match_id='w8'"));

		// Rolled back again after a new payout: the bet was reversed already
		Db.update("update bdb.bet set status=5 where bet_id=80");
		Db.update("update pdb.profile_balance set balance=30");
		Db.update("insert into pdb.transaction (profile_id,reference_id,reference_type_id,amount,running_balance,channel_id,created_by) values (8,80,6,50,80,'CASH_PAYOUT','GH_RESULTING')");
		Db.update("insert into bdb.winning_outcome_tmp (parent_match_id,sub_type_id,specifiers,status) values ('w8b','1','',2)");
		Db.await(List.of("3.0|30.0|1"), () -> Db.rows(BET, 80));
		Thread.sleep(500);
		// After the second pass, the first pass's WRONG and REVERSAL rows stay as they were, and
		// neither the new payout nor the balance of 30 is touched.
		assertEquals(List.of("30", "WRONG|50|80", "REVERSAL|30|0", "CASH_PAYOUT|50|80"), Db.rows(PAYOUTS));
	}

	@Test
	void repricesVoidedLinesThenVoidsWholeMatches() throws Exception {
		Db.update("insert into bdb.bet (bet_id,profile_id,bet_amount,total_odd,possible_win,status) values (90,9,10,6,60,1)");
		// Bet 90 has slips on w9 (odd 3), w9x (odd 2) and w9v (odd 4), and w9v's slip has status 2
		// with no line; bet 91 shares w9x.
		Db.update("insert into bdb.bet_slip (bet_id,parent_match_id,sub_type_id,outcome_id,odd_value,status) values (90,'w9','1','2',3,1),(90,'w9x','1','1',2,1),(91,'w9x','1','1',2,1),(90,'w9v','1','3',4,2)");
		// Worked through: w9's odd 3 gives way to the factor 0.5, w9x keeps 2 and w9v counts 1, so
		// the total is 0.5 × 2 × 1 = 1.0 and the possible win is 1.0 × 10 = 10.0.
		Db.update("insert into bdb.winning_outcome_tmp (parent_match_id,sub_type_id,specifiers,voided_outcome_ids,void_factor,status) values ('w9','1','','2',0.5,0)");

		// The void factor stands in for the voided selection's odd, and one voided before whose line
		// is gone counts as 1
		Db.await(List.of("1.0|10.0|1"), () -> Db.rows(BET, 90));
		// After repricing, the w9 line takes status 1 and w9 is entered in bdb.matche_voiding.
		Db.await(List.of("1|w9"), () -> Db.rows("select w.status,v.parent_match_id from bdb.winning_outcome_tmp w join bdb.matche_voiding v using (parent_match_id) where parent_match_id='w9'"));

		// Marked fully voided, as Scheduler does
		Db.update("update bdb.matche_voiding set status=1 where parent_match_id='w9'");
		// Only w9's slip changes, to 2; w9v stays at 2, and both w9x slips, from bets 90 and 91,
		// stay at 1.
		Db.await(List.of("w9|2", "w9v|2", "w9x|1", "w9x|1"), () -> Db.rows("select parent_match_id,status from bdb.bet_slip where bet_id in (90,91) order by parent_match_id"));
		// Once its slips are voided, w9 is removed from both tables.
		assertEquals(List.of(), Db.rows("select parent_match_id from bdb.winning_outcome_tmp where parent_match_id='w9' union all select parent_match_id from bdb.matche_voiding where parent_match_id='w9'"));
	}
}
