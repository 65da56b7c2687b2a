/*
 * Runs an endless loop that copies line results from winning_outcome into winning_outcome_tmp for
 * lines that existing bets are placed on. Each pass reads bet ids in pages of 5000 and splits each
 * page into chunks of 1000, which run on a 5-thread pool. A page's chunks must all end before the
 * next page is read. onMigration copies each bet slip's line when winning_outcome_tmp has no row
 * for it and winning_outcome does, adding the number of bet slips on that line. A pass ends when a
 * page returns fewer than 5000 rows, and the next pass starts again at page 1 with a new pool and
 * connection.
 */
package gh.winningoutcome.processors;

import gh.winningoutcome.wo.HikariCP;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Migration implements Runnable{
    private final Logger ILOGGER = LoggerFactory.getLogger("info"),ELOGGER = LoggerFactory.getLogger("error");

    @Override
    public void run() {
        String consumerTag = "MIGRATION_WO";
        ILOGGER.info(consumerTag + " Initiated *** ");

        // Each iteration is one full pass over the bet table. The loop has no exit and no pause
        // between passes.
        while (true){
            long start = 0;
            int ackStatus = -1;
            ResultSet betsData;
            Connection connBDB = null;
            ExecutorService es = null;
            int consumers = 5;
            boolean isMore;

            try {
                start = System.currentTimeMillis();
                connBDB = HikariCP.getConnection("bdb");
                es = Executors.newFixedThreadPool(consumers);
                int page = 1;
                int perPage = 5000;
                // 5000 / 5 = 1000 bets per task, so a full page yields exactly five tasks, one per
                // thread.
                int floorCapacity = perPage/consumers;
                int taskCapacity = (floorCapacity == 0)? 1 : floorCapacity;

                List<Callable<Integer>> tasks = new ArrayList<>();
                JSONArray ts = new JSONArray();

                do {
                    int batchCount = 0;
                    // The offset skips earlier pages. Page 3 reads from row 10000.
                    int offset = ((page - 1) * perPage);
                    String betsSQl = "select bet_id from bet limit ?,?";
                    betsData = HikariCP.fetchAll(connBDB,betsSQl,new Object[]{offset,perPage});
                    while (betsData.next()){
                        String betId = betsData.getString("bet_id");

                        JSONObject bet = new JSONObject();
                        bet.put("bet_id",betId);

                        ts.put(bet);

                        // Flushes at 1000 bets. Because 5000 divides evenly, a full page leaves
                        // nothing for the remainder step below.
                        if(ts.length() >= taskCapacity){
                            JSONArray j = ts;
                            Callable<Integer> task = ()-> onMigration(j);
                            tasks.add(task);
                            ts = new JSONArray();
                        }
                        batchCount += 1;
                    }

                    if(ts.length() != 0){
                        JSONArray j = ts;
                        Callable<Integer> task = ()-> onMigration(j);
                        tasks.add(task);
                        ts = new JSONArray();
                    }

                    // invokeAll blocks, so the next page is read only after this page's tasks have
                    // ended. The list is then emptied for the next page's tasks.
                    if(!tasks.isEmpty()) es.invokeAll(tasks);
                    // invokeAll's futures are not inspected. A chunk's own failure shows only in
                    // its log line and does not stop the pass.
                    tasks.clear();

                    ILOGGER.info(consumerTag+" *** [Page:"+page+",Total:"+batchCount+" ]");

                    page += 1;
                    // A page of exactly 5000 rows triggers another read. When the total is a
                    // multiple of 5000, the pass ends on a read of zero rows.
                    isMore = batchCount >= perPage;
                }while (isMore);
                // Status 1 means every page was read and every task returned. It does not reflect
                // the tasks' own results.
                ackStatus = 1;
            }catch (Exception e) {
                try {
                    if(connBDB != null) connBDB.rollback();
                } catch (SQLException ex) {
                    ELOGGER.error("Exception ****** " + ex);
                }
                ELOGGER.error("Exception ****** " + e);
                e.printStackTrace();
            } finally{
                // Each pass builds its own pool, so it is shut down here whether the pass
                // succeeded or failed.
                if(es != null) es.shutdown();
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
            double c = (double) elapsedTime/div;

            String responseText = "*** [Time:" + c + ",Status:" + ackStatus + "]";
            if(c >= 1.5) {
                ILOGGER.warn(responseText);
            } else {
                ILOGGER.info(responseText);
            }
        }
    }

    /**
     * Copies line data for one chunk of bets and returns 1 on success or -1 if any step failed.
     * Its own exceptions are logged and not thrown, apart from rollback or close failures.
     */
    public int onMigration(JSONArray bets) throws SQLException, IOException, TimeoutException {
        long start = 0;
        int ackStatus = -1;
        ResultSet existsData,lineData,selectionsData;
        Connection connBDB = null;
        String consumerTag = "BETS_MIGRATION";

        try {
            start = System.currentTimeMillis();
            connBDB = HikariCP.getConnection("bdb");

            for(int i = 0; i<bets.length(); i++) {
                JSONObject bet = bets.getJSONObject(i);
                String betId = bet.getString("bet_id");
                // bet slips of this bet, joined with any existing winning_outcome_tmp line
                String existsSQl = "select bs.parent_match_id,bs.sub_type_id,ifnull(bs.specifiers,'') as specifiers,w.won_outcomes,w.won_outcome_ids,w.voided_outcome_ids,w.void_factor,w.status,w.producer,w.created from bet_slip bs left join winning_outcome_tmp w on bs.parent_match_id=w.parent_match_id and bs.sub_type_id=w.sub_type_id and ifnull(bs.specifiers,'')=ifnull(w.specifiers,'') where bs.bet_id=?";
                // The left join leaves created null when winning_outcome_tmp has no row for the
                // slip's line, and that null is the test below.
                existsData = HikariCP.fetchAll(connBDB,existsSQl,new Object[]{betId});

                while (existsData.next()){
                    String created = existsData.getString("created");

                    // Slips whose line already has a tmp row are skipped, so repeated passes do
                    // not copy the same line again.
                    if(created == null) {
                        String parentMatchId = existsData.getString("parent_match_id");
                        String subTypeId = existsData.getString("sub_type_id");
                        String specifiers = existsData.getString("specifiers");

                        String lineSQl = "select w.won_outcomes,w.won_outcome_ids,w.voided_outcome_ids,w.void_factor,w.status,w.producer,w.created from winning_outcome w where w.parent_match_id=? and w.sub_type_id=? and ifnull(w.specifiers,'')=?";
                        lineData = HikariCP.fetchAll(connBDB,lineSQl,new Object[]{parentMatchId,subTypeId,specifiers});

                        // Only the first winning_outcome row is used. A line with no settled
                        // result there is skipped on this pass.
                        if (lineData.first()) {
                            String wonOutcomes = lineData.getString("won_outcomes");
                            String wonOutcomeIds = lineData.getString("won_outcome_ids");
                            String voidedOutcomeIds = lineData.getString("voided_outcome_ids");
                            String voidFactor = lineData.getString("void_factor");
                            String lineStatus = lineData.getString("status");
                            String producer = lineData.getString("producer");
                            created = lineData.getString("created");

                            int bCount = 0;
                            // The having clause returns no row when the count is 0, so first() is
                            // false and nothing is inserted.
                            String selectionsSQl = "select count(*) as b_count from bet_slip where parent_match_id=? and sub_type_id=? and ifnull(specifiers,'')=? having b_count <> 0";
                            selectionsData =  HikariCP.fetchAll(connBDB,selectionsSQl,new Object[]{parentMatchId,subTypeId,specifiers});
                            if (selectionsData.first()) {
                                bCount = Integer.parseInt(selectionsData.getString("b_count"));
                                // Bets share lines, so another task may insert the same key first,
                                // and insert ignore then keeps that row. b_status receives the
                                // slip count.
                                String insertSQl = "insert ignore into winning_outcome_tmp(parent_match_id,sub_type_id,specifiers,won_outcomes,won_outcome_ids,voided_outcome_ids,void_factor,status,producer,created,b_status) values(?,?,?,?,?,?,?,?,?,?,?)";
                                HikariCP.execute(connBDB,insertSQl,new Object[]{parentMatchId,subTypeId,specifiers,wonOutcomes,wonOutcomeIds,voidedOutcomeIds,voidFactor,lineStatus,producer,created,bCount});
                            }
                        }

                    }
                }
            }

            ackStatus = 1;
        }catch (Exception e) {
            if(connBDB != null) connBDB.rollback();
            ELOGGER.error("Exception *** "+e);
            e.printStackTrace();
        } finally{
            if(connBDB != null) connBDB.close();
        }

        // If the connection failed before start was set, start stays 0 and the logged time counts
        // from the epoch.
        long end = System.currentTimeMillis();
        long elapsedTime = end - start;
        long div = 1000;
        double c = (double) elapsedTime/div;

        String responseText = consumerTag+" [Time:" + c + ",Status:" + ackStatus + ",Total:" + bets.length() + "]";
        if(c >= 1.5) {
            ILOGGER.warn(responseText);
        } else {
            ILOGGER.info(responseText);
        }

        return ackStatus;
    }
}
