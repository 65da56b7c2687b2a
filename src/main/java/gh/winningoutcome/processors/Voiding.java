/*
 * Each pass runs on one bdb connection with autocommit off and commits twice. The first commit
 * keeps the re-pricing and line updates even when the later match-wide voiding fails and is rolled
 * back. Lines whose work is committed move to status 1, so later status-0 scans skip them. Passes
 * repeat back to back, each with a new pooled connection that is closed in finally.
 */
package gh.winningoutcome.processors;

import gh.winningoutcome.wo.HikariCP;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endless worker in two phases. First it recomputes odds for bets with a voided selection on lines
 * in status 0 and marks those lines done. Then it sets every selection of each match in
 * matche_voiding with status 1 to status 2 and clears that match's rows.
 */
public class Voiding implements Runnable {

	private final Logger ILOGGER = LoggerFactory.getLogger("info");
	private final Logger ELOGGER = LoggerFactory.getLogger("error");

	public void run() {

		String consumerTag = "VOIDING_CONSUMER";
		ILOGGER.info(consumerTag +"  Initiated *** ");

		do {

			long start = 0;
			// Stays -1 unless both commits succeed, and it is only reported in the timing log.
			int ackStatus = -1;
			Connection connBDB = null;
			int totalCount = 0;

			try {

				start = System.currentTimeMillis();

				connBDB = HikariCP.getConnection("bdb");
				connBDB.setAutoCommit(false);

				String selectSQl = "select market_line_id,parent_match_id,sub_type_id,ifnull(specifiers,'') as specifiers,voided_outcome_ids,void_factor from winning_outcome_tmp where status = 0";
				ResultSet linesData = HikariCP.fetchAll(connBDB, selectSQl,new Object[] {});
				while (linesData.next()) {

					String marketLineId = linesData.getString("market_line_id");
					String matchId = linesData.getString("parent_match_id");
					String marketId = linesData.getString("sub_type_id");
					String specifiers = linesData.getString("specifiers");
					String voidedOutcomeIds = linesData.getString("voided_outcome_ids");
					String voidedOutcomes = null;

					// Extract market outcomes
					String[] outcomesArray = voidedOutcomeIds != null ? voidedOutcomeIds.split(",") : new String[] {};
					for (int i = 0; i < outcomesArray.length; i++) {

						voidedOutcomes = voidedOutcomes != null ? voidedOutcomes.concat(",'" + outcomesArray[i] + "'") : "'" + outcomesArray[i] + "'";

					}

					String selectionIds = null;

					// Derives each selection's status from its line. Unless the selection is
					// already 4 or 24, an outcome in the won ids gives 5, one in the voided ids
					// gives 2, and any other gives 3 when won ids exist. With no won ids, only a
					// voided outcome changes the status, to 2. No w.status check applies here,
					// because the line being processed is still in status 0.
					String selectionsSQl = "select bs.bet_slip_id,bs.total_games,bs.bet_id,bs.parent_match_id,bs.outcome_id,if(bs.status not in (4,24),if(w.won_outcome_ids is not null,if(find_in_set(bs.outcome_id,w.won_outcome_ids) <>0,5,if(w.voided_outcome_ids is not null && find_in_set(bs.outcome_id,w.voided_outcome_ids)<>0,2,3)),if(w.voided_outcome_ids is not null && find_in_set(bs.outcome_id,w.voided_outcome_ids)<>0,2,bs.status)),bs.status) as status"
						 + ",bs.odd_value,w.void_factor from bet_slip bs"
						 + " left join winning_outcome_tmp w on bs.parent_match_id=w.parent_match_id and bs.sub_type_id=w.sub_type_id and ifnull(bs.specifiers,'')=ifnull(w.specifiers,'')"
						 + " where bs.parent_match_id=? and bs.sub_type_id=? and ifnull(bs.specifiers,'')=?";

					ResultSet selectionsData = HikariCP.fetchAll(connBDB, selectionsSQl,new Object[] {matchId, marketId,specifiers});					
					while (selectionsData.next()) {

						String betslipId = selectionsData.getString("bet_slip_id");
        				String betId = selectionsData.getString("bet_id");
        				// A null void_factor is read as 0.0.
        				String v = selectionsData.getString("void_factor") != null ? selectionsData.getString("void_factor") : "0.0";
        				Double voidFactor = Double.parseDouble(v);
        				int betStatus = Integer.parseInt(selectionsData.getString("status"));

        				// Only voided selections trigger re-pricing; other statuses leave the bet
        				// untouched here.
        				if(betStatus == 2){
        				
        					Double stake = 0.0;
        					// The voided selection contributes its void factor in place of its
        					// odd, and the product starts from it.
        					Double totalOdds = voidFactor;

        					//Get Stake
        					ResultSet betData = HikariCP.fetchAll(connBDB, "select bet_amount as stake from bet where bet_id = ?", new Object[] {betId});
        					// With no bet row the stake stays 0.0, so possibleWin comes out as 0.
        					if(betData.first()){

        						stake = Double.parseDouble(betData.getString("stake"));

        					}

							//Get the bet's other Betslips
							String betslipSQl = "select w.void_factor,bs.odd_value,if(bs.status not in (4,24) and w.status = 1,if(w.won_outcome_ids is not null,if(find_in_set(bs.outcome_id,w.won_outcome_ids) <>0,5,if(w.voided_outcome_ids is not null && find_in_set(bs.outcome_id,w.voided_outcome_ids)<>0,2,3)),if(w.voided_outcome_ids is not null && find_in_set(bs.outcome_id,w.voided_outcome_ids)<>0,2,bs.status)),bs.status) as status"
							 + " from bet_slip bs"
							 + " left join winning_outcome_tmp w on bs.parent_match_id=w.parent_match_id and bs.sub_type_id=w.sub_type_id and ifnull(bs.specifiers,'')=ifnull(w.specifiers,'')"
							 + " where bs.bet_slip_id <> ? and bs.bet_id=?";

        					// Another selection's derived status counts only when its own line is
        					// already in status 1, and a voided one contributes that line's void
        					// factor.
        					ResultSet betslipData = HikariCP.fetchAll(connBDB, betslipSQl, new Object[] {betslipId,betId});
    						while(betslipData.next()){

    							Double oddValue = Double.parseDouble(betslipData.getString("odd_value"));
    							// A selection voided before, whose line is gone, counts as 1.0.
    							Double vFactor = betslipData.getString("void_factor") != null ? Double.parseDouble(betslipData.getString("void_factor")) : 1.0;
    							int bStatus = Integer.parseInt(betslipData.getString("status"));

    							oddValue = bStatus == 2 ? vFactor : oddValue;
    							// With a void factor of 1.0 and other odds of 2.0 and 1.5, the
    							// product runs 1.0, 2.0, 3.0; a stake of 10 then gives a
    							// possibleWin of 30.0.
    							totalOdds = totalOdds != 0 ? totalOdds * oddValue : oddValue;

    						}

							totalOdds = (Math.round(totalOdds * 100.0) / 100.0);

							// Compute possible Win
							Double possibleWin = (totalOdds * stake);
							possibleWin = (Math.round(possibleWin * 100.0) / 100.0);

							// Only the odds and possible win change; the bet's status is left as
							// it is.
							HikariCP.execute(connBDB, "update bet set total_odd=?,possible_win=? where bet_id=?", new Object[] {totalOdds,possibleWin,betId});

        				}

					}

					// Queues the match for phase two. insert ignore turns insert errors such as a
					// duplicate key into warnings, so a match queued by an earlier line does not
					// abort the pass.
					HikariCP.execute(connBDB, "insert ignore into matche_voiding (parent_match_id,created) values(?,now())", new Object[] {matchId});
				
					String tmpSQl = "update winning_outcome_tmp set status=1 where market_line_id=?";	
					// Status 1 keeps the line out of later status-0 scans and lets its settled
					// outcomes count when other selections of the same bets are re-priced.
					HikariCP.execute(connBDB, tmpSQl, new Object[] {marketLineId});
					
					totalCount++;

				}
				
				// Commits phase one on its own, so a failure in phase two rolls back only the
				// voiding of matches.
				connBDB.commit();

				String stmtSQl = "update bet_slip set status = 2 where bet_slip_id = ?";
				PreparedStatement stmt = connBDB.prepareStatement(stmtSQl);

				int batchSize = 0;
				// The batch is flushed when it holds 500 rows and again after each match.
				int bucketSize = 500;

				// Only matches whose queue row has status 1 are handled here.
				ResultSet voidedData = HikariCP.fetchAll(connBDB, "select parent_match_id from matche_voiding where status = 1",new Object[] {});
        		while(voidedData.next()) {

        			String matchId = voidedData.getString("parent_match_id");
        			// Every selection of the match is set to status 2, whatever market or outcome
        			// it is on.
        			ResultSet selectionsData = HikariCP.fetchAll(connBDB, "select bet_slip_id from bet_slip where parent_match_id = ?", new Object[] {matchId});
        			while (selectionsData.next()) {

						String selectionId = selectionsData.getString("bet_slip_id");

						stmt.setString(1, selectionId);
						stmt.addBatch();

						batchSize++;
						if (batchSize >= bucketSize) {

							stmt.executeBatch();
							batchSize = 0;

						}

					}

					if (batchSize != 0) {

						stmt.executeBatch();
						batchSize = 0;

					}

					// The match's lines and queue row are deleted in the same transaction as the
					// slip updates, so a failure leaves the match queued for a later pass.
					HikariCP.execute(connBDB, "delete from winning_outcome_tmp where parent_match_id=?", new Object[] {matchId});
					HikariCP.execute(connBDB, "delete from matche_voiding where parent_match_id=?", new Object[] {matchId});
				
        		}

				connBDB.commit();
				ackStatus = 1;

			} catch (Exception e) {

				try {

					if (connBDB != null) {
						connBDB.rollback();
					}

				} catch (SQLException ex) {

					ELOGGER.error("Exception ****** " + ex);

				}

				ELOGGER.error("Exception ****** " + e);
				e.printStackTrace();

			} finally {

				try {

					if (connBDB != null) {
						connBDB.close();
					}

				} catch (SQLException e) {

					ELOGGER.error("Exception ****** " + e);

				}

			}

			// Only passes where phase one found lines are logged, so a pass that only voids queued
			// matches writes no timing line. A pass taking 1.5 s or more is logged as a warning.
			if (totalCount != 0) {

				long end = System.currentTimeMillis();
				long elapsedTime = end - start;
				long div = 1000;

				double c = (double) elapsedTime / div;
				String responseText = consumerTag+" [Time:" + c +",Status:" + ackStatus + ",Lines: " + totalCount + "]";

				if (c >= 1.5) {

					ILOGGER.warn(responseText);

				} else {

					ILOGGER.info(responseText);

				}

			}

		} while (true);

	}

}
