/*
 * Runs two cleanup jobs on the bdb database, each started five minutes after its previous run
 * ends. Each job borrows one pooled connection, works through rows page by page, and logs the
 * count per page and the elapsed seconds. Any exception is logged instead of rethrown, so the next
 * run still happens. One job deletes winning_outcome_tmp rows whose line has b_status 0 and status
 * 1 and was last changed over 24 hours ago. The other settles pending matche_voiding rows older
 * than 3 hours by whether every one of the match's lines is voided.
 */
package gh.winningoutcome.wo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class Scheduler {

	// Loggers
	private final Logger ILOGGER = LoggerFactory.getLogger("info");
	private final Logger ELOGGER = LoggerFactory.getLogger("error");

	/**
	 * 300000 ms is five minutes, counted from the end of the previous run.
	 */
	@Scheduled(fixedDelay = 300000)
	private void onWODelete() throws SQLException {

		Connection connBDB = null;
		long start = 0;
		String consumerTag = "WO_DELETE";

		try {

			// Timer - Start
			start = System.currentTimeMillis();
			connBDB = HikariCP.getConnection("bdb");

			int perPage = 5000;
			int page = 1;
			boolean isMore = false;

			// Delete BDB WO
			String stmtSQl = "delete from winning_outcome_tmp where market_line_id = ?";
			PreparedStatement stmt = connBDB.prepareStatement(stmtSQl);

			int batchSize = 0;
			// Equal to the page size, so a page flushes at most once inside the loop and once
			// after it.
			int bucketSize = 5000;
			do {
				// Each page's lines are deleted before the next select, so every page starts at
				// offset 0.
				int offset = 0;
				int lineCount = 0;
				String linesSQl = "select market_line_id from winning_outcome_tmp where b_status=0 and status=1 and modified <= date_sub(now(),interval 24 hour) limit ?,?";
				ResultSet linesData = HikariCP.fetchAll(connBDB, linesSQl, new Object[] { offset, perPage });
				while (linesData.next()) {
					String marketLineId = linesData.getString("market_line_id");
					stmt.setString(1, marketLineId);
					stmt.addBatch();

					if (++batchSize >= bucketSize) {
						stmt.executeBatch();
						batchSize = 0;
					}

					lineCount++;
				}
				linesData.close();
				// Sends the rest of the page's deletes, e.g. all 2000 when the page held 2000
				// lines.
				if (batchSize != 0) {
					stmt.executeBatch();
					batchSize = 0;
				}

				// Statistics
				ILOGGER.info(consumerTag + " *** [Count:" + lineCount + ",Page:" + page + "]");

				// Conditions, helps retrieve fresh lines
				isMore = (lineCount >= perPage);
				++page;
			} while (isMore);

		} catch (Exception e) {
			ELOGGER.error("Exception ****** " + e);
		} finally {
			// Closing returns the connection to the pool, also after an exception.
			if (connBDB != null) {
				connBDB.close();
			}
		}

		// Timer - End
		long end = System.currentTimeMillis();
		long elapsedTime = end - start;
		long div = 1000;
		// Milliseconds to seconds, e.g. 2350 ms logs as 2.35.
		double c = (double) elapsedTime / div;
		ILOGGER.info(consumerTag + " ** [Time: " + c + "]");
	}

	@Scheduled(fixedDelay = 300000)
	private void onPartialFullVoiding() throws SQLException {

		Connection connBDB = null;
		long start = 0;
		String consumerTag = "PARTIAL_FULL_VOIDING";

		try {

			// Timer - Start
			start = System.currentTimeMillis();
			connBDB = HikariCP.getConnection("bdb");

			// Smaller pages than the delete job, since each match also costs a count query and an
			// update or delete.
			int perPage = 500;
			int page = 1;
			boolean isMore = false;

			// Mark fully voided matches, drop the rest from matche_voiding
			do {
				// Each match read is deleted or set to status 1, which takes it out of the select,
				// so every page starts at offset 0.
				int offset = 0;
				int matchCount = 0;
				String matchesSQl = "select parent_match_id from matche_voiding where (status is null || status = 0) and modified <= date_sub(now(),interval 3 hour) limit ?,?";
				ResultSet matchesData = HikariCP.fetchAll(connBDB, matchesSQl, new Object[] { offset, perPage });
				while (matchesData.next()) {
					String matchId = matchesData.getString("parent_match_id");
					// Without GROUP BY the counts cover all of the match's lines, and HAVING keeps
					// the single row only when every line is voided. For example, 8 lines with 8
					// voided yields a row and 8 with 5 voided yields none. A match with no lines
					// gives 0 = 0 and so a row.
					String matcheSQl = "select count(market_line_id) as resulted, count(if(void_factor is not null && void_factor <> 0.0,market_line_id,null)) as voided from winning_outcome_tmp where parent_match_id = ? having resulted = voided";
					ResultSet matcheData = HikariCP.fetchAll(connBDB, matcheSQl, new Object[] { matchId });
					// first() needs the scrollable result set fetchAll provides. No row means some
					// line is not voided, so the match is removed; otherwise it is marked status
					// 1.
					if (!matcheData.first()) {
						HikariCP.execute(connBDB, "delete from matche_voiding where parent_match_id = ? ",
								new Object[] { matchId });
					} else {
						HikariCP.execute(connBDB, "update matche_voiding set status = 1 where parent_match_id = ? ",
								new Object[] { matchId });
					}
					matcheData.close();
					matchCount++;
				}
				matchesData.close();

				// Statistics
				ILOGGER.info(consumerTag + " *** [Count:" + matchCount + ",Page:" + page + "]");

				// Conditions, helps retrieve fresh lines
				isMore = (matchCount >= perPage);
				++page;
			} while (isMore);

		} catch (Exception e) {
			ELOGGER.error("Exception ****** " + e);
		} finally {
			if (connBDB != null) {
				connBDB.close();
			}
		}

		// Timer - End
		long end = System.currentTimeMillis();
		long elapsedTime = end - start;
		long div = 1000;
		double c = (double) elapsedTime / div;
		ILOGGER.info(consumerTag + " ** [Time: " + c + "]");
	}
}
