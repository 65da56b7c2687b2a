/*
 * Consumes broker messages that carry match settlement results, and writes the won and voided
 * outcomes of each market line into winning_outcome_tmp. handleDelivery parses the JSON and groups
 * the market lines by sub_type_id. It splits the groups into chunks, runs them on a fixed pool
 * sized by the configured consumer task count, and waits for all of them before acking. Each chunk
 * runs onMatcheResulted in its own bdb transaction: settlements are merged into any stored row,
 * and rollbacks set the row to status 2. A confirmed settlement also records the match in
 * matche_wo, database failures requeue the message, and any other failure acks and drops it.
 */
package gh.winningoutcome.listeners;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import gh.winningoutcome.wo.HikariCP;
import gh.winningoutcome.wo.Props;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutcomeFeed extends DefaultConsumer {
    private final Logger ILOGGER = LoggerFactory.getLogger("info"), ELOGGER = LoggerFactory.getLogger("error");
    Channel channel;
    ExecutorService  es;
    /**
     * Pool size and divisor for the chunk size. Executors.newFixedThreadPool rejects a value below
     * 1, so the constructor fails before the division at chunking could see zero.
     */
    int consumers;
    Props props;

    public OutcomeFeed(Channel ch, Props p) {
        super(ch);
        channel = ch;
        props = p;
        consumers = p.getConsumerTasks();
        // One pool serves every delivery to this consumer, so chunks of a message share the
        // threads with nothing else only while handleDelivery waits on them.
        es = Executors.newFixedThreadPool(consumers);
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {

        String message = null;

        try {
            long start = System.currentTimeMillis();
            message = new String(body, "UTF-8");
            JSONObject msg = new JSONObject(message);
            // A missing message_type or message key yields null here and is rejected just below,
            // before any database work.
            String messageType = msg.has("message_type") ? msg.getString("message_type") : null;
            JSONObject json = msg.has("message") ? msg.getJSONObject("message") : null;

            if (messageType == null || json == null)
                throw new Exception("Invalid broker message format! *** " + msg.toString());

            // Trimming lets a padded type such as " bet_settlement " still match the switch.
            messageType = messageType.trim();

            // getString throws if parent_match_id is not a string, which ends in the general catch
            // and an ack.
            String matchId = json.has("parent_match_id") ? json.getString("parent_match_id") : null;

            if (matchId == null)
                throw new Exception("Match event does NOT exist *** " + msg.toString());

            // producer may stay null. It is passed through as is to every insert of the chunk.
            Integer producer = json.has("producer") ? json.getInt("producer") : null;
            // A message without markets gives zero groups and no tasks. It is still acked, and a
            // confirmed settlement still writes matche_wo.
            JSONArray marketsLines = json.has("markets") ? json.getJSONArray("markets") : new JSONArray();
            ArrayList<String> marketSet = new ArrayList<>();
            JSONArray markets = new JSONArray();

            for (int counter = 0; counter < marketsLines.length(); counter++) {
                JSONObject marketLine = marketsLines.getJSONObject(counter);
                String subTypeID = marketLine.has("sub_type_id") ? marketLine.getString("sub_type_id") : null;
                // A line without sub_type_id names no line to write, and is skipped.
                if (subTypeID == null) continue;
                // marketSet and markets share indexes: entry i of marketSet is the sub_type_id of
                // object i in markets, so all lines of one market collect under a single entry.
                int index = marketSet.indexOf(subTypeID);

                if (index == -1) {
                    marketSet.add(subTypeID);
                    JSONArray lines = new JSONArray();
                    lines.put(marketLine);
                    JSONObject market = new JSONObject();
                    market.put("sub_type_id",subTypeID);
                    market.put("lines",lines);
                    markets.put(market);
                } else {
                    markets.getJSONObject(index).getJSONArray("lines").put(marketLine);
                }
            }

            int mType;

            // The codes 2 and 3 pick the branch in onMatcheResulted. Any other type is rejected
            // only after the grouping above has run.
            switch (messageType) {
                case "bet_settlement":
                    mType = 2;
                    break;
                case "rollback_bet_settlement":
                    mType = 3;
                    break;
                default:
                    throw new Exception("Unable to process json *** " + messageType);
            }

            int marketsCount = markets.length();
            int marketLinesCount = marketsLines.length();
            // The chunk size is markets per consumer, rounded down, with at least 1. With 10
            // markets and 4 consumers, 10/4 = 2 gives 5 chunks. With 3 markets, 3/4 = 0 becomes 1,
            // giving 3 chunks. Chunks beyond the pool size wait in its queue.
            int floorCapacity = marketsCount / consumers;
            int consumerCapacity = (floorCapacity == 0) ? 1 : floorCapacity;
            List<Callable<Integer>> tasks = new ArrayList<>();
            JSONArray ts = new JSONArray();

            for (int counter = 0; counter < marketsCount; counter++) {
                JSONObject market = markets.getJSONObject(counter);
                ts.put(market);

                if (ts.length() == consumerCapacity) {
                    // The lambda needs an effectively final reference, and ts is reassigned on the
                    // next line.
                    JSONArray j = ts;
                    Callable<Integer> task = () -> onMatcheResulted(matchId, j, mType, producer);
                    tasks.add(task);
                    ts = new JSONArray();
                }
            }

            // Flushes the last partial chunk. For example, 7 markets with capacity 2 leave 1
            // market here.
            if (ts.length() != 0) {
                JSONArray j = ts;
                Callable<Integer> task = () -> onMatcheResulted(matchId, j, mType, producer);
                tasks.add(task);
            }

            // invokeAll blocks until every chunk has finished, so the ack below is sent only after
            // all database work for this message has ended. A chunk that met a database error
            // throws it from get().
            if (!tasks.isEmpty())
                for (Future<Integer> result : es.invokeAll(tasks))
                    result.get();

            // The key is read with the spelling certainity. A message without it never writes
            // matche_wo.
            String matchCertainity = json.has("certainity") ? json.getString("certainity"): null;

            if(matchCertainity != null && matchCertainity.equalsIgnoreCase("Confirmed")){
                // Only settlements mark the match, and rollbacks leave matche_wo untouched. insert
                // ignore keeps the first row for a match that is settled again.
                if(mType == 2) {
                    Connection connMDB = HikariCP.getConnection("mdb");
                    String updateSQl = "insert ignore into matche_wo (parent_match_id,created) values(?,now())";
                    try {
                        HikariCP.execute(connMDB, updateSQl, matchId);
                    } finally {
                        if (connMDB != null) connMDB.close();
                    }
                }
            }

            long deliveryTag = envelope.getDeliveryTag();
            // Acks only this delivery (multiple=false), once all writes above have succeeded.
            channel.basicAck(deliveryTag, false);
            long stop = System.currentTimeMillis();
            long elapsedTime = stop - start;
            long div = 1000;
            // Milliseconds become seconds. A message that took 1.5 s or more is logged at warn
            // level.
            double c = (double) elapsedTime / div;
            String txtResponse = consumerTag + "  ******  [Time: " + c + ",ID: " + matchId + ",Type: " + messageType + ",M:" + marketsCount + ",ML:" + marketLinesCount + "]";

            if (c >= 1.5) {
                ILOGGER.warn(txtResponse);
            } else {
                ILOGGER.info(txtResponse);
            }
        } catch (ExecutionException | SQLException e) {
            ELOGGER.error("Exception *** " + e + " - " + message);
            // A database error requeues the message, to be written again.
            channel.basicNack(envelope.getDeliveryTag(), false, true);
        } catch (Exception e) {
            ELOGGER.error("Exception *** " + e + " - " + message);
            channel.basicAck(envelope.getDeliveryTag(), false);
            e.printStackTrace();
        }
    }

    /**
     * Writes one chunk of markets in a single transaction, so all of its lines are committed or
     * none are. SQLException from rollback or close also propagates to the caller's requeue path.
     * The returned value is not read by handleDelivery.
     */
    public int onMatcheResulted(String matchId, JSONArray markets, int messageType, Integer producer) throws SQLException {
        int ackStatus = -1;
        Connection connBDB = null;
        try {
            connBDB = HikariCP.getConnection("bdb");
            // With autocommit off, each execute below stays pending until the commit after the
            // switch.
            connBDB.setAutoCommit(false);

            switch (messageType) {
                case 2: {
                    for (int i = 0; i < markets.length(); i++) {
                        JSONObject market = markets.getJSONObject(i);
                        String marketId = market.getString("sub_type_id");
                        JSONArray marketLines = market.has("lines") ? market.getJSONArray("lines") : new JSONArray();

                        for (int counter = 0; counter < marketLines.length(); counter++) {
                            JSONObject marketLine = marketLines.getJSONObject(counter);
                            // A missing, JSON-null or empty specifiers becomes "", the same key
                            // that the select and the upsert use.
                            String specifiers = marketLine.has("specifiers") && !marketLine.isNull("specifiers") && !marketLine.getString("specifiers").isEmpty() ? marketLine.getString("specifiers") : "";
                            JSONArray outcomes = marketLine.has("outcome_results") ? marketLine.getJSONArray("outcome_results") : new JSONArray();
                            double pVoidFactor = 0;

                            // A line without outcome_results writes nothing in a settlement.
                            if (outcomes.length() != 0) {
                                String wonOutcomesString = null, wonOutcomeIDsString = null, voidedOutcomeIDsString = null;
                                ResultSet outcomesData;
                                String outcomesSQl = "select won_outcomes,won_outcome_ids,voided_outcome_ids,void_factor from winning_outcome_tmp where parent_match_id=? and sub_type_id=? and specifiers=?";
                                outcomesData = HikariCP.fetchAll(connBDB, outcomesSQl, new Object[]{matchId, marketId, specifiers});

                                // Only the first stored row is merged. Without one, the lists
                                // start as null and are built from this message alone.
                                if (outcomesData.first()) {
                                    wonOutcomesString = outcomesData.getString("won_outcomes");
                                    wonOutcomeIDsString = outcomesData.getString("won_outcome_ids");
                                    voidedOutcomeIDsString = outcomesData.getString("voided_outcome_ids");
                                    // The stored void factor seeds the maximum below, so a line
                                    // already stored as voided keeps a nonzero factor.
                                    pVoidFactor = outcomesData.getString("void_factor") != null ? Double.parseDouble(outcomesData.getString("void_factor")) : 0;
                                }

                                for (int count = 0; count < outcomes.length(); count++) {
                                    JSONObject outcome = outcomes.getJSONObject(count);
                                    String outcomeID = outcome.has("outcome_id") ? outcome.getString("outcome_id") : null;
                                    String outcomeName = outcome.has("outcome_name") ? outcome.getString("outcome_name") : null;
                                    // getInt throws when result is missing. That is a non-SQL
                                    // error, so the whole chunk is rolled back and not retried.
                                    int result = outcome.getInt("result");
                                    double voidFactor = 0;
                                    Object factor = outcome.has("void_factor") ? outcome.get("void_factor"): null;

                                    // String and number values are read. A missing key or any
                                    // other JSON type leaves voidFactor at 0, and the outcome is
                                    // then judged by result alone.
                                    if(factor instanceof String) voidFactor = Double.parseDouble(outcome.getString("void_factor"));
                                    else if(factor instanceof Number) voidFactor = outcome.getDouble("void_factor");

                                    // Keeps the largest factor seen on the line. With 0.5 stored
                                    // and an outcome at 1.0, 1.0 is written.
                                    pVoidFactor = (voidFactor > pVoidFactor)? voidFactor : pVoidFactor;
                                    // A nonzero factor takes precedence over result, so a voided
                                    // outcome never enters the won lists.
                                    if (voidFactor != 0) { //VOIDED
                                       // The duplicate check looks for the whole ID between the
                                       // separators, so 1 is still appended after 12.
                                       int index = (voidedOutcomeIDsString != null)? ("," + voidedOutcomeIDsString + ",").indexOf("," + outcomeID + ",") : -1;
                                        if (index == -1) voidedOutcomeIDsString = (voidedOutcomeIDsString != null) ? voidedOutcomeIDsString.concat("," + outcomeID) : outcomeID;
                                    } else if(result == 1) { //WON
                                        // Won names are joined with "**". Stored "Home" plus a new
                                        // "Away" gives "Home**Away", and a repeated "Home" is not
                                        // added twice.
                                        int index = (wonOutcomesString != null) ? ("**" + wonOutcomesString + "**").indexOf("**" + outcomeName + "**") : -1;
                                        if (index == -1) wonOutcomesString = (wonOutcomesString != null) ? wonOutcomesString.concat("**" + outcomeName) : outcomeName;

                                        int wonIndex = (wonOutcomeIDsString != null)? ("," + wonOutcomeIDsString + ",").indexOf("," + outcomeID + ",") : -1;
                                        if (wonIndex == -1) wonOutcomeIDsString = (wonOutcomeIDsString != null) ? wonOutcomeIDsString.concat("," + outcomeID) : outcomeID;
                                    }
                                }

                                // Status 1 means no void factor on the line, and MarkWO only picks
                                // up status 1 rows. A stored line takes the merged values.
                                int wStatus = (pVoidFactor != 0)? 0 : 1;
                                // The upsert replaces every outcome field with the merged values.
                                // created keeps its first value because the update does not touch
                                // it.
                                String winningOutcomeSQl = "insert into winning_outcome_tmp (parent_match_id,sub_type_id,specifiers,won_outcomes,won_outcome_ids,voided_outcome_ids,void_factor,producer,status,created) values (?,?,?,?,?,?,?,?,?,now())"
                                        + " on duplicate key update won_outcomes=values(won_outcomes),won_outcome_ids=values(won_outcome_ids),voided_outcome_ids=values(voided_outcome_ids),void_factor=values(void_factor),producer=values(producer),status=values(status)";
                                HikariCP.execute(connBDB, winningOutcomeSQl, new Object[]{matchId, marketId, specifiers, wonOutcomesString, wonOutcomeIDsString, voidedOutcomeIDsString, pVoidFactor, producer, wStatus});
                            }
                        }
                    }
                }
                break;
                case 3: {

                    for (int i = 0; i < markets.length(); i++) {
                        JSONObject market = markets.getJSONObject(i);
                        String marketId = market.getString("sub_type_id");
                        JSONArray marketLines = market.has("lines") ? market.getJSONArray("lines") : new JSONArray();

                        for (int counter = 0; counter < marketLines.length(); counter++) {
                            JSONObject marketLine = marketLines.getJSONObject(counter);
                            String specifiers = marketLine.has("specifiers") && !marketLine.isNull("specifiers") && !marketLine.getString("specifiers").isEmpty() ? marketLine.getString("specifiers") : "";

                            // A rollback for a line not yet stored inserts a row with only the key
                            // columns. A stored row keeps its outcomes, gets status 2 and takes
                            // the new producer.
                            String updateSQl = "insert into winning_outcome_tmp (parent_match_id,sub_type_id,specifiers,created) values(?,?,?,now()) on duplicate key update status = 2,producer=?";
                            HikariCP.execute(connBDB, updateSQl, new Object[]{matchId, marketId, specifiers, producer});
                        }
                    }
                }
                break;
            }

            connBDB.commit();
        } catch (Exception e) {
            // Undoes every line of this chunk. If rollback itself throws, that SQLException leaves
            // the method and the message is requeued.
            if (connBDB != null) connBDB.rollback();
            ELOGGER.error("Exception *** " + e);
            e.printStackTrace();
            // A database error, also one met while building the pool, goes to the caller so that
            // the message is requeued. A chunk whose lines can't be read is dropped.
            if (e instanceof SQLException || e.getCause() instanceof SQLException) throw new SQLException(e);
        } finally {
            if (connBDB != null) connBDB.close();
        }
        return ackStatus;
    }
}
