package gh.winningoutcome;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

/**
 * Scheduler's jobs as the started context runs them once at start (J11, J12): the rows are in
 * place before it starts.
 */
class SchedulerTest {

	@BeforeAll
	static void start() throws Exception {
		Db.reset();
		Db.update("insert into bdb.winning_outcome_tmp (parent_match_id,sub_type_id,specifiers,status,b_status,modified) values"
				+ " ('s11','1','',1,0,now() - interval 25 hour),('s11','2','',1,0,now()),('s11','3','',1,2,now() - interval 25 hour)");
		// s12a has all its lines voided, s12b not
		Db.update("insert into bdb.winning_outcome_tmp (parent_match_id,sub_type_id,specifiers,void_factor,status) values"
				+ " ('s12a','1','',0.5,1),('s12a','2','',1,1),('s12b','1','',0.5,1),('s12b','2','',0,1)");
		Db.update("insert into bdb.matche_voiding (parent_match_id,created,modified) values"
				+ " ('s12a',now(),now() - interval 4 hour),('s12b',now(),now() - interval 4 hour)");
		// More than a page of each job: 5001 old lines of s11p, and 501 matches like s12b
		Db.update("insert into bdb.winning_outcome_tmp (parent_match_id,sub_type_id,specifiers,status,b_status,modified) select 's11p',seq,'',1,0,now() - interval 25 hour from seq_1_to_5001");
		Db.update("insert into bdb.winning_outcome_tmp (parent_match_id,sub_type_id,specifiers,void_factor,status) select concat('s12c',seq),'1','',0,1 from seq_1_to_501");
		Db.update("insert into bdb.matche_voiding (parent_match_id,created,modified) select concat('s12c',seq),now(),now() - interval 4 hour from seq_1_to_501");
		SpringApplication.run(WinningOutcomeApplication.class);
	}

	@Test
	void purgesOldSettledLinesWithoutBets() throws Exception {
		Db.await(List.of("2", "3"), () -> Db.rows("select sub_type_id from bdb.winning_outcome_tmp where parent_match_id like 's11%' order by sub_type_id"));
	}

	@Test
	void marksFullyVoidedMatchesAndDropsTheRest() throws Exception {
		Db.await(List.of("s12a|1"), () -> Db.rows("select parent_match_id,status from bdb.matche_voiding"));
	}
}
