/*
 * Builds HikariCP connection pools on first request from the databases listed in Props, and caches
 * each under its requested name. It also offers helpers that bind positional parameters to run
 * updates or queries on a borrowed connection, and one that posts JSON over HTTP. setProps must
 * run first, since it creates the cache that getDataSource reads.
 */
package gh.winningoutcome.wo;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HikariCP {

	private static final Logger ILOGGER = LoggerFactory.getLogger("info");
	private static final Logger ELOGGER = LoggerFactory.getLogger("error");
	
	/**
	 * Maps each requested database name to its pool; it is replaced by an empty object on every
	 * setProps call.
	 */
	static JSONObject dataSource;
	
	// Self-managed configuration
	static Props props;

	/**
	 * Synchronized so that two threads asking for the same uncached name cannot both build a pool.
	 * Returns null when no configured entry matches db.
	 */
	public static synchronized DataSource getDataSource(String db) {
		DataSource ds = null;
		if(dataSource.has(db))
			ds = (DataSource) dataSource.get(db);
		
		if (ds == null) {
			// The first entry whose "db" value equals the name, ignoring case, is used, and the
			// break stops the search there.
			for (int counter = 0; counter < props.getDatabases().length(); counter++) {
				JSONObject dbObj = props.getDatabases().getJSONObject(counter);
				String prefix = dbObj.getString("db");
				if (prefix.equalsIgnoreCase(db)) {
					String jdbcUrl = dbObj.getString("url");
					String jdbcUser = dbObj.getString("user");
					String jdbcPwd = dbObj.getString("pwd");
					HikariConfig config = new HikariConfig();
					config.setJdbcUrl(jdbcUrl);
					config.setUsername(jdbcUser);
					config.setPassword(jdbcPwd);
					int maxConnections = props.getDbMaxConnections(db);
					config.setMaximumPoolSize(maxConnections);

					// These settings are passed through to the JDBC driver's own data source as
					// properties, not handled by Hikari.
					config.addDataSourceProperty("cachePrepStmts", "true");
					config.addDataSourceProperty("prepStmtCacheSize", "250");
					config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
					config.setMinimumIdle(1);
					ds = new HikariDataSource(config);
					// Stored under db exactly as given, so later calls with the same spelling
					// reuse this pool.
					dataSource.put(db, ds);
					break;
				}
			}
		}
		
		return ds;
	}

	/**
	 * Self-managed configuration
	 */
	public static void setProps(Props p) {
		dataSource = new JSONObject();
		props = p;
	}

	public static Connection getConnection(String db) throws SQLException {
		DataSource ds = getDataSource(db);
		// db must be configured; otherwise ds is null and this call fails with a
		// NullPointerException.
		return ds.getConnection();
	}

	/**
	 * Returns the first generated key as an int, or 0 when the statement produced none. Parameters
	 * fill placeholders in order, starting at index 1, and only String, Integer, Double and Long
	 * values set anything.
	 */
	public static int execute(Connection conn, String query, Object... params) throws SQLException {

		PreparedStatement stmt = conn.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < params.length; i++) {
			int index = i + 1;
			Object param = params[i];
			if (param != null) {
				if (param instanceof String)
					stmt.setString(index, (String) param);
				else if (param instanceof Integer)
					stmt.setInt(index, (Integer) param);
				else if (param instanceof Double)
					stmt.setDouble(index, (Double) param);
				else if (param instanceof Long)
					stmt.setLong(index, (Long) param);
			} else {
				// A null argument is bound as SQL NULL using the type the driver reports for that
				// placeholder.
				ParameterMetaData parm = stmt.getParameterMetaData();
				int type = parm.getParameterType(index);
				stmt.setNull(index, type);
			}
		}
		stmt.executeUpdate();
		int lastInsertID = 0;
		ResultSet rs = stmt.getGeneratedKeys();
		if (rs.next()) {
			lastInsertID = rs.getInt(1);
		}
		// Closing the statement also closes its generated-keys result set, so the key must be read
		// first.
		stmt.close();
		return lastInsertID;
	}

	public static ResultSet fetchAll(Connection conn, String query, Object... params) throws SQLException {
		// The caller owns the returned result set and must close it; it is scrollable and
		// updatable.
		PreparedStatement stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
		for (int i = 0; i < params.length; i++) {
			int index = i + 1;
			Object param = params[i];
			if (param != null) {
				if (param instanceof String)
					stmt.setString(index, (String) param);
				else if (param instanceof Integer)
					stmt.setInt(index, (Integer) param);
				else if (param instanceof Double)
					stmt.setDouble(index, (Double) param);
				else if (param instanceof Long)
					stmt.setLong(index, (Long) param);
			} else {
				ParameterMetaData parm = stmt.getParameterMetaData();
				int type = parm.getParameterType(index);
				stmt.setNull(index, type);
			}
		}
		ResultSet resultSet = stmt.executeQuery();
		// Closing the result set closes its statement too.
		stmt.closeOnCompletion();
		return resultSet;
	}
	
	/**
	 * Execute HTTP POST Call
	 */
    public static JSONObject post(String stringUrl, JSONObject postData) throws ClientProtocolException, IOException {
    	
        JSONObject responseObject = null;
        
        // The client is closed when this block ends, which also releases the response.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(stringUrl);
            StringEntity entity = new StringEntity(postData.toString(), "UTF-8");
            httpPost.setEntity(entity);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            CloseableHttpResponse response = client.execute(httpPost);

            // The body is read with the platform default charset, and the line breaks are dropped
            // as lines are joined.
            BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

            String output;
            StringBuilder totalOutput = new StringBuilder();
            
            while ((output = br.readLine()) != null) {
            	totalOutput.append(output);
            }
            	
            int responseCode = response.getStatusLine().getStatusCode();
            ILOGGER.info("POST Response! ======>"+(totalOutput.toString())+" - "+responseCode);
            JSONObject result = null;
            responseObject = new JSONObject();
            responseObject.put("status_code", responseCode);
            // In org.json, putting a null value removes the key, so the returned object carries
            // only "status_code"; the body appears only in the log.
            responseObject.put("result", result);            
        }

        return responseObject;
    }
}
