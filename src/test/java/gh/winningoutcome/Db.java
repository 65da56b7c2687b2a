package gh.winningoutcome;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Test helper: plain JDBC on the bdb settings of application.properties, tables named with their
 * database, and polling for what the service does in the background.
 */
final class Db {

	static final Properties settings = new Properties();
	private static Connection connection;

	static {
		try {
			settings.load(Db.class.getResourceAsStream("/application.properties"));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static Connection connection() throws Exception {
		if (connection == null) {
			connection = DriverManager.getConnection(settings.getProperty("datasource.databases.bdb.url"),
					settings.getProperty("datasource.databases.bdb.user"), settings.getProperty("datasource.databases.bdb.pwd"));
		}
		return connection;
	}

	/** Empties every table of the schema. */
	static void reset() throws Exception {
		for (String table : new String[] { "bdb.winning_outcome_tmp", "bdb.winning_outcome", "bdb.bet", "bdb.bet_slip",
				"bdb.matche_voiding", "mdb.matche_wo", "pdb.transaction", "pdb.profile_balance" })
			update("truncate table " + table);
	}

	static void update(String sql, Object... params) throws Exception {
		try (PreparedStatement stmt = prepare(sql, params)) {
			stmt.executeUpdate();
		}
	}

	/** Each row's columns joined by "|", a null as "null". */
	static List<String> rows(String sql, Object... params) throws Exception {
		List<String> rows = new ArrayList<>();
		try (PreparedStatement stmt = prepare(sql, params); ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				List<String> columns = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					columns.add(rs.getString(i));
				rows.add(String.join("|", columns));
			}
		}
		return rows;
	}

	/** Polls until actual gives expected, for 30 seconds at most. */
	static void await(Object expected, Callable<?> actual) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!expected.equals(actual.call()) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(expected, actual.call());
	}

	private static PreparedStatement prepare(String sql, Object... params) throws Exception {
		PreparedStatement stmt = connection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			stmt.setObject(i + 1, params[i]);
		return stmt;
	}
}
