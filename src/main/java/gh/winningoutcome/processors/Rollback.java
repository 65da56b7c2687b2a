/*
 * Runs an endless series of passes that re-price bets on market lines queued with status 2 in
 * winning_outcome_tmp, and that reverse payouts already made on those bets. Each pass takes up to
 * 25 lines from the bdb database and deletes each one. It then recomputes every affected bet's
 * combined odds and possible win, and batches an update that sets the bet back to status 1. For
 * bets in status 2 or 5 it also debits the paid amount from the player's balance in the pdb
 * database and records a reversal transaction there. Both connections run with autocommit off, so
 * each pass's writes are held until the commits at its end.
 */
package gh.winningoutcome.processors;

import gh.winningoutcome.wo.HikariCP;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Rollback implements Runnable {

	private final Logger ILOGGER = LoggerFactory.getLogger("info");
	private final Logger ELOGGER = LoggerFactory.getLogger("error");

	/**
	 * Never returns. Each iteration takes fresh pooled connections, does one pass and closes them
	 * in finally, so a failed pass still lets the next one start with new connections.
	 */
	public void run() {

		ILOGGER.info("ROLLBACK_CONSUMER  Initiated *** ");
		do {

			long start = 0;
			// Stays -1 unless both commits succeed, and it is only reported in the timing log.
			int ackStatus = -1;
			Connection connBDB = null;
			Connection connPDB = null;

			int totalCount = 0;
			int betCount = 0;

			try {

				start = System.currentTimeMillis();

				connBDB = HikariCP.getConnection("bdb");
				connBDB.setAutoCommit(false);

				connPDB = HikariCP.getConnection("pdb");
				connPDB.setAutoCommit(false);
				
				// Prepared once per pass on bdb and reused for every bet, so all bet updates
				// belong to the pass's bdb transaction.
				String stmtSQl = "update bet set total_odd=?,possible_win=?,status=1 where bet_id=?";
				PreparedStatement stmt = connBDB.prepareStatement(stmtSQl);

				int batchSize = 0;
				// The batch is flushed at 5000 queued rows and again at the end of each line, so
				// it never holds rows from more than one line.
				int bucketSize = 5000;

				// The limit caps a pass at 25 lines; any further lines are picked up by later
				// passes.
				String selectSQl = "select market_line_id,parent_match_id,sub_type_id,ifnull(specifiers,'') as specifiers from winning_outcome_tmp where status = 2 limit 25";
				ResultSet linesData = HikariCP.fetchAll(connBDB, selectSQl);
				while (linesData.next()) {

					String marketLineId = linesData.getString("market_line_id");
					String matchId = linesData.getString("parent_match_id");
					String marketId = linesData.getString("sub_type_id");
					String specifiers = linesData.getString("specifiers");

					//Get all single bets with each selection
					String betsSQl = "select bet_id from bet_slip where parent_match_id=? and sub_type_id=? and ifnull(specifiers,'')=?";
					// Bets are matched to the line by match, market and specifiers, with null
					// specifiers compared as empty strings on both sides.
					ResultSet betsData = HikariCP.fetchAll(connBDB, betsSQl, matchId, marketId, specifiers);

					//Delete Market before processing its bets
					String deleteSQl = "delete from winning_outcome_tmp where market_line_id=?";
					// Because the line is removed before the per-bet query runs, that query's left
					// join no longer finds it. This line's selections therefore fall back to their
					// stored odd and status, while selections on lines still queued get their
					// settled values.
					HikariCP.execute(connBDB, deleteSQl, marketLineId);

					while (betsData.next()) {

						String betID = betsData.getString("bet_id");

						// Returns one row per bet. A selection's odd becomes its line's
						// void_factor when that line is in status 1 and the outcome is among the
						// voided ones. group_concat joins the odds with commas. Bets whose status
						// is 4, 19 or 24 yield no row, so first() is false and the bet is skipped.
						String betSQl = "select "
							+ " bn.bet_id,bn.stake,bn.b_status as status,bn.profile_id,bn.diff,group_concat(bn.odd_value) as odd_value,bn.total_games,count(if(bn.status <> 1,bn.bet_slip_id,null)) as b_count"
							+ " from "
							+ " (select bs.bet_slip_id,bs.bet_id,bs.total_games,b.bet_amount as stake,b.status as b_status,b.profile_id,abs(timestampdiff(minute,b.created,now())) as diff"
							+ ",if(w.status=1 and bs.status in (1,2,3,5) and find_in_set(bs.outcome_id,w.voided_outcome_ids)<>0,w.void_factor,bs.odd_value) as odd_value"
							+ ",if(w.status=1 and bs.status in (1,2,3,5) and (w.won_outcome_ids is not null || w.voided_outcome_ids is not null),if(find_in_set(bs.outcome_id,w.won_outcome_ids) <>0,5,if(find_in_set(bs.outcome_id,w.voided_outcome_ids)<>0,2,3)),bs.status) as status"
							+ " from bet_slip bs"
							+ " inner join bet b on bs.bet_id=b.bet_id"
							+ " left join winning_outcome_tmp w on bs.parent_match_id=w.parent_match_id and bs.sub_type_id=w.sub_type_id and ifnull(bs.specifiers,'')=ifnull(w.specifiers,'')"
							+ " where bs.bet_id=?)bn"
							+ " group by bn.bet_id having status not in (4,19,24)";

						ResultSet betData = HikariCP.fetchAll(connBDB, betSQl, betID);
						if (betData.first()) {

							Double stake = Double.parseDouble(betData.getString("stake"));
							int bStatus = Integer.parseInt(betData.getString("status"));
							String profileId = betData.getString("profile_id");
							String oddValueString = betData.getString("odd_value");
							String[] oddValueArray = oddValueString.split(",");
							Double totalOdds = 0d;
							// Multiplies the odds into a single product: "1.5,2.0,1.2" gives 1.5,
							// then 3.0, then 3.6.
							for (String odd : oddValueArray) {

								Double oddValue = Double.parseDouble(odd);
								totalOdds = totalOdds != 0 ? totalOdds * oddValue : oddValue;

							}

							if (totalOdds == 0) {

								// Unchecked, so the outer catch rolls back bdb and abandons the
								// whole pass, not only this bet.
								throw new NumberFormatException("Total Odds cannot be Zero (0)  ****** " + betID);

							}

							// Rounds to two decimals: 3.456 becomes 3.46.
							totalOdds = (Math.round(totalOdds * 100.0) / 100.0);

							// Compute possible Win
							Double possibleWin = (totalOdds * stake);
							// With totalOdds 3.46 and stake 100, possibleWin is 346.0.
							possibleWin = (Math.round(possibleWin * 100.0) / 100.0);

							// Only bets in status 2 or 5 have a payout to reverse; all other bets
							// are just re-priced.
							if (bStatus == 2 || bStatus == 5) {

								String createdBy = "GH_RESULTING";
								String channelId = "REVERSAL";
								int referenceTypeId = 12;

								String reversalSQl = "select transaction_id from transaction where profile_id=? and reference_id=? and reference_type_id=? and channel_id=? and created_by=?";
								// Checking for an earlier REVERSAL first stops the debit from
								// being applied twice when a bet's line is rolled back again.
								ResultSet reversalData = HikariCP.fetchAll(connPDB, reversalSQl, profileId, betID, referenceTypeId, channelId, createdBy);
								if (!reversalData.first()) {

									String transactionSQl = "select transaction_id,amount from transaction where profile_id=? and reference_id=? and reference_type_id=? and channel_id=? and created_by=?";
									// The original payout is the type 6 transaction on channel
									// CASH_PAYOUT; without one, nothing is debited.
									ResultSet transactionData = HikariCP.fetchAll(connPDB, transactionSQl, profileId, betID, 6, "CASH_PAYOUT", createdBy);
									if (transactionData.first()) {

										String transactionId = transactionData.getString("transaction_id");
										Double amountToReverse = Double.parseDouble(transactionData.getString("amount"));
										Double balance = 0.00, amountDebited;

										// A missing balance row leaves balance at 0.0, so the
										// debit becomes 0.
										ResultSet profileBalance = HikariCP.fetchAll(connPDB, "select balance from profile_balance where profile_id=?", profileId);
										if (profileBalance.first()) {

											balance = Double.parseDouble(profileBalance.getString("balance"));

										}

										//Buffer not to accidentally create negative value if
										//balance is less than amount awarded
										amountDebited = balance > amountToReverse ? amountToReverse : balance;
										if (amountDebited > balance) {

											amountDebited = balance;

										}

										// The debit never exceeds the current balance: a balance
										// of 30 with a payout of 50 debits 30 and leaves a running
										// balance of 0.
										String awardSQl = "update profile_balance set balance=balance - ? where profile_id=?";
										HikariCP.execute(connPDB, awardSQl, amountDebited, profileId);

										Double runningBalance = balance - amountDebited;

										String insertSQl = "insert ignore into transaction (profile_id,reference_id,reference_type_id,amount,running_balance,channel_id,created_by,created) values(?,?,?,?,?,?,?,now())";
										// The reversal row carries the amount actually debited,
										// not the original payout.
										HikariCP.execute(connPDB, insertSQl, profileId, betID, referenceTypeId, amountDebited, runningBalance, channelId, createdBy);

										String updateSQl = "update transaction set channel_id=? where transaction_id=?";
										// Renaming the payout's channel to WRONG means a later
										// search for this bet's CASH_PAYOUT transaction finds
										// nothing.
										HikariCP.execute(connPDB, updateSQl, "WRONG", transactionId);

									}

								} else {

									ILOGGER.info("REVERSAL already Done *** [BetID:" + betID + ",ProfileID:" + profileId + "]");

								}

							}
							
							// Queues the re-priced bet with its status set back to 1.
							stmt.setDouble(1, totalOdds);
							stmt.setDouble(2, possibleWin);
							stmt.setString(3, betID);
							stmt.addBatch();
							
							batchSize++;
							if (batchSize >= bucketSize) {

								stmt.executeBatch();
								batchSize = 0;

							}

							betCount++;

						}

					}

					// Sends whatever is left of this line's batch before the next line starts.
					if (batchSize != 0) {

						stmt.executeBatch();
						batchSize = 0;

					}

					// totalCount counts lines and betCount counts queued bets; both only feed the
					// log.
					totalCount++;

				}

				// pdb is committed before bdb, not atomically with it. Should bdb's commit fail, its
				// lines stay in status 2 and the next pass finds their REVERSAL already done.
				connPDB.commit();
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
					if (connPDB != null) {
						connPDB.close();
					}

				} catch (SQLException e) {

					ELOGGER.error("Exception ****** " + e);
				
				}

			}

			// Passes that found no lines are not logged. The others log elapsed seconds and warn
			// at 1.5 s or more: 2300 ms gives 2.3, which is a warning.
			if (totalCount != 0) {

				long end = System.currentTimeMillis();
				long elapsedTime = end - start;
				long div = 1000;

				double c = (double) elapsedTime / div;
				String responseText = "ROLLBACK_CONSUMER [Time:" + c + ",Status:" + ackStatus + ",Lines: " + totalCount + ",Bets: " + betCount + "]";

				if (c >= 1.5) {

					ILOGGER.warn(responseText);

				} else {

					ILOGGER.info(responseText);

				}

			}

		} while (true);

	}

}
