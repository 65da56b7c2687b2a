/*
 * Runs forever, marking each winning_outcome_tmp line that has status 1 and no b_status with the
 * number of bet_slip rows on the same match, sub_type_id and specifiers. Each pass opens one bdb
 * connection, reads unmarked lines up to 5000 at a time and writes b_status line by line until a
 * page comes back short, then the next pass starts at once.
 */
package gh.winningoutcome.processors;

import gh.winningoutcome.wo.HikariCP;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarkWO implements Runnable{
    private final Logger ILOGGER = LoggerFactory.getLogger("info"), ELOGGER = LoggerFactory.getLogger("error");

    @Override
    public void run() {
        String consumerTag = "MARK_WO_BETS";
        ILOGGER.info(consumerTag + " Initiated *** ");

        while (true){
            long start = 0;
            int ackStatus = -1;
            Connection connBDB = null;
            int total = 0;
            boolean isMore;

            try {
                start = System.currentTimeMillis();
                // One connection serves all pages of a pass, and finally closes it even after an
                // error.
                connBDB = HikariCP.getConnection("bdb");

                int page = 1;
                int perPage = 5000;

                do {
                    int linesCount = 0;
                    // Each line read gets its b_status, which takes it out of the select, so every
                    // page starts at offset 0.
                    int offset = 0;

                    // The select and the update share the b_status condition: a line with no
                    // matching slips gets b_status 0, so it too leaves the select.
                    String linesSQl = "select market_line_id,parent_match_id,sub_type_id,ifnull(specifiers,'') as specifiers from winning_outcome_tmp where b_status is null and status=1 limit ?,?";
                    ResultSet linesData = HikariCP.fetchAll(connBDB, linesSQl,new Object[]{offset,perPage});

                    while (linesData.next()){
                        String marketLineId = linesData.getString("market_line_id");
                        String parentMatchId = linesData.getString("parent_match_id");
                        String subTypeId  = linesData.getString("sub_type_id");
                        String specifiers = linesData.getString("specifiers");

                        int bCount = 0;
                        // having b_count <> 0 returns no row for a zero count, so first() is false
                        // and bCount stays 0.
                        String selectionsSQl = "select count(*) as b_count from bet_slip where parent_match_id=? and sub_type_id=? and ifnull(specifiers,'')=? having b_count <> 0";
                        ResultSet selectionsData =  HikariCP.fetchAll(connBDB,selectionsSQl,new Object[]{parentMatchId,subTypeId,specifiers});
                        if (selectionsData.first()) bCount = Integer.parseInt(selectionsData.getString("b_count"));
                        HikariCP.execute(connBDB,"update winning_outcome_tmp set b_status=? where market_line_id=?",new Object[]{bCount,marketLineId});

                        linesCount += 1;
                        total += 1;
                    }

                    page += 1;
                    // A full page means more may be waiting: 12000 unmarked lines take pages of
                    // 5000, 5000 and 2000, and the short third page ends the pass.
                    isMore = linesCount >= perPage;
                }while (isMore);

                ackStatus = 1;
            }catch (Exception e) {
                try {
                    if (connBDB != null) connBDB.rollback();
                } catch (SQLException ex) {
                    ELOGGER.error("Exception ****** " + ex);
                }
                ELOGGER.error("Exception ****** " + e);
                e.printStackTrace();
            } finally{
                try {
                    if(connBDB != null) connBDB.close();
                } catch (SQLException e) {
                    ELOGGER.error("Exception ****** " + e);
                    e.printStackTrace();
                }
            }
            long end = System.currentTimeMillis();
            long elapsedTime = end - start;
            long div = 1000;
            double d = (double) elapsedTime/div;
        }
    }
}
