/*
 * Publishes settlement and rollback messages through a channel on the started context's own AMQP
 * connection, then polls the tables for what the consumers stored. The tables are emptied once,
 * before the context starts, so every test shares one database and one queue and keeps to its own
 * parent_match_id. Publisher confirms, followed by an empty ready count on the queue, tell when
 * every message has been taken.
 */
package gh.winningoutcome;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rabbitmq.client.Channel;

import gh.winningoutcome.wo.Props;
import gh.winningoutcome.wo.WOConfig;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Messages published to the queue that the started context's consumers read (J2 to J5).
 */
class OutcomeFeedTest {

	static Props props;
	static Channel channel;

	/**
	 * Ends a message: a producer, one market with one won outcome, and the braces that close both
	 * the market list and the message, so each caller writes only the opening with the fields
	 * under test.
	 */
	static final String MARKET = "\"producer\":1,\"markets\":[{\"sub_type_id\":\"1\",\"outcome_results\":[{\"outcome_id\":\"1\",\"outcome_name\":\"Home\",\"result\":1}]}]}}";
	static final String LINES = "select sub_type_id,specifiers,won_outcomes,won_outcome_ids,voided_outcome_ids,void_factor,producer,status from bdb.winning_outcome_tmp where parent_match_id=? order by sub_type_id,specifiers";

	@BeforeAll
	static void start() throws Exception {
		Db.reset();
		ConfigurableApplicationContext context = SpringApplication.run(WinningOutcomeApplication.class);
		props = context.getBean(Props.class);
		channel = context.getBean(WOConfig.class).getAMQPConnection().createChannel();
		// Confirm mode is needed for waitForConfirmsOrDie in awaitQueue.
		channel.confirmSelect();
	}

	static void publish(String body) throws Exception {
		channel.basicPublish(props.getDefaultExchange(), props.getWORoutingKey(), null, body.getBytes("UTF-8"));
	}

	/** Waits until every message published was delivered and its handling had time to end. */
	static void awaitQueue() throws Exception {
		// Fails unless the broker has confirmed every publish within 10 seconds, so the count
		// below cannot read 0 before a message is queued; messageCount counts only ready messages,
		// which is why handling still gets a second afterwards.
		channel.waitForConfirmsOrDie(10000);
		Db.await(0L, () -> channel.messageCount(props.getWOQueue()));
		Thread.sleep(1000);
	}

	@Test
	void settlesEveryLineOfAMessage() throws Exception {
		// Four markets, more than odigh.rabbitmq.tasks, one of them with two lines, and a line
		// without sub_type_id that shares its task with market 1
		publish("{\"message_type\":\"bet_settlement\",\"message\":{\"parent_match_id\":\"m2\",\"producer\":3,\"markets\":["
				+ "{\"outcome_results\":[{\"outcome_id\":\"1\",\"outcome_name\":\"Home\",\"result\":1}]},"
				+ "{\"sub_type_id\":\"1\",\"outcome_results\":[{\"outcome_id\":\"1\",\"outcome_name\":\"Home\",\"result\":1},{\"outcome_id\":\"2\",\"outcome_name\":\"Draw\",\"result\":0}]},"
				+ "{\"sub_type_id\":\"18\",\"specifiers\":\"total=2.5\",\"outcome_results\":[{\"outcome_id\":\"12\",\"outcome_name\":\"Over\",\"result\":1}]},"
				+ "{\"sub_type_id\":\"18\",\"specifiers\":\"total=3.5\",\"outcome_results\":[{\"outcome_id\":\"13\",\"outcome_name\":\"Under\",\"result\":1}]},"
				+ "{\"sub_type_id\":\"10\",\"outcome_results\":[{\"outcome_id\":\"9\",\"outcome_name\":\"Home or Draw\",\"result\":1},{\"outcome_id\":\"10\",\"outcome_name\":\"Home or Away\",\"result\":1},{\"outcome_id\":\"11\",\"outcome_name\":\"Draw or Away\",\"result\":0,\"void_factor\":\"0.5\"}]},"
				+ "{\"sub_type_id\":\"26\",\"outcome_results\":[{\"outcome_id\":\"70\",\"outcome_name\":\"Odd\",\"result\":0,\"void_factor\":1},{\"outcome_id\":\"7\",\"outcome_name\":\"Even\",\"result\":0,\"void_factor\":1.0}]}]}}");

		// Traced: the market with no sub_type_id leaves no line of its own; sub 10's two won
		// outcomes are joined as names with "**" and as ids with commas, and its result-0 outcome
		// with factor 0.5 becomes the voided id; sub 26's factors 1 and 1.0 both read 1.0, with no
		// won outcome; the voided lines get status 0 rather than 1.
		Db.await(List.of(
				"1||Home|1|null|0.0|3|1",
				"10||Home or Draw**Home or Away|9,10|11|0.5|3|0",
				"18|total=2.5|Over|12|null|0.0|3|1",
				"18|total=3.5|Under|13|null|0.0|3|1",
				"26||null|null|70,7|1.0|3|0"), () -> Db.rows(LINES, "m2"));

		// Settled again, with no producer: the stored line takes the new outcome
		publish("{\"message_type\":\"bet_settlement\",\"message\":{\"parent_match_id\":\"m2\",\"markets\":["
				+ "{\"sub_type_id\":\"1\",\"outcome_results\":[{\"outcome_id\":\"2\",\"outcome_name\":\"Draw\",\"result\":0,\"void_factor\":\"0.5\"}]}]}}");
		// The new message has no producer, so the stored producer turns null; Home stays won while
		// outcome 2 and factor 0.5 are added as voided.
		Db.await("1||Home|1|2|0.5|null|0", () -> Db.rows(LINES, "m2").get(0));
	}

	@Test
	void rollsBackKnownAndUnknownLines() throws Exception {
		// One line already stored, so the rollback meets a known line (sub 1) and an unknown one
		// (sub 18, total=2.5).
		Db.update("insert into bdb.winning_outcome_tmp (parent_match_id,sub_type_id,specifiers,won_outcomes,won_outcome_ids,void_factor,producer,status) values ('m3','1','','Home','1',0,1,1)");

		publish("{\"message_type\":\"rollback_bet_settlement\",\"message\":{\"parent_match_id\":\"m3\",\"producer\":4,\"markets\":["
				+ "{\"sub_type_id\":\"1\"},{\"sub_type_id\":\"18\",\"specifiers\":\"total=2.5\"}]}}");

		// The known line keeps its outcome and takes producer 4 and status 2; the unknown line is
		// inserted with only its keys and status 2.
		Db.await(List.of(
				"1||Home|1|null|0.0|4|2",
				"18|total=2.5|null|null|null|null|null|2"), () -> Db.rows(LINES, "m3"));
	}

	@Test
	void recordsConfirmedMatchesOnce() throws Exception {
		// Two identical confirmed settlements of m4, a settlement without certainity and a
		// confirmed rollback: only m4 is expected in mdb.matche_wo, and just once.
		publish("{\"message_type\":\"bet_settlement\",\"message\":{\"parent_match_id\":\"m4\",\"certainity\":\"Confirmed\"," + MARKET);
		publish("{\"message_type\":\"bet_settlement\",\"message\":{\"parent_match_id\":\"m4\",\"certainity\":\"Confirmed\"," + MARKET);
		publish("{\"message_type\":\"bet_settlement\",\"message\":{\"parent_match_id\":\"m4u\"," + MARKET);
		publish("{\"message_type\":\"rollback_bet_settlement\",\"message\":{\"parent_match_id\":\"m4r\",\"certainity\":\"Confirmed\"," + MARKET);
		awaitQueue();

		assertEquals(List.of("m4"), Db.rows("select parent_match_id from mdb.matche_wo where parent_match_id like 'm4%'"));
	}

	@Test
	void dropsBadMessages() throws Exception {
		// In turn: no message_type, no parent_match_id, and a type other than the two handled.
		publish("{\"message\":{\"parent_match_id\":\"m5\"," + MARKET);
		publish("{\"message_type\":\"bet_settlement\",\"message\":{" + MARKET);
		publish("{\"message_type\":\"bet_stop\",\"message\":{\"parent_match_id\":\"m5\"," + MARKET);
		// With qos 1 on each consumer, a message left unacked holds back the rest of the queue
		awaitQueue();

		// None of the three may leave a line for m5.
		assertEquals(List.of("0"), Db.rows("select count(*) from bdb.winning_outcome_tmp where parent_match_id='m5'"));
	}
}
