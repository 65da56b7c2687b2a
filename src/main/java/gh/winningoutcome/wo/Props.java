/*
 * Spring bean holding values injected from application properties. These are the API URL, RabbitMQ
 * connection and consumer settings, and the exchange, queue and routing key names. It also holds
 * URL, user, password and pool size for three databases named bdb, mdb and pdb. Its constructor
 * registers the instance with HikariCP before field injection happens; this works because HikariCP
 * reads the values only when a pool is first built. getDatabases turns the configured list of
 * names into the JSON entries HikariCP searches, and getDbMaxConnections supplies each pool's
 * size.
 */
package gh.winningoutcome.wo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Props {
	
	// Main
	@Value("${spring.main.api}")
	private String apiUrl;
	
	// RabbitMQ
	@Value("${spring.rabbitmq.host}") 
	private String AMQPHost;

	@Value("${spring.rabbitmq.username}") 
	private String AMQPUser;
	
	@Value("${spring.rabbitmq.password}")
	private String AMQPPassword;
	
	@Value("${spring.rabbitmq.port}")
	private int AMQPPort;
	
	/**
	 * Number of consumer channels WOConfig opens, with one OutcomeFeed each.
	 */
	@Value("${odigh.rabbitmq.consumers}")
	private int AMQPConsumers;
	
	/**
	 * Prefetch limit applied with basicQos on each consumer channel.
	 */
	@Value("${odigh.rabbitmq.qos}")
	private int AMQPQos;
	
	@Value("${odigh.rabbitmq.tasks}")
	private int consumerTasks;
	
	// Queues
	@Value("${odigh.exchanges.default}")
	private String defaultExchange;
	
	@Value("${odigh.queues.wo}")
	private String woQueue;
	
	@Value("${odigh.routes.wo}")
	private String woRoutingKey;
	
	// DB
	@Value("${datasource.databases}")
	private String[] databases;
	
	@Value("${datasource.databases.bdb.url}")
	private String bdbUrl;
	
	@Value("${datasource.databases.bdb.user}")
	private String bdbUser;
	
	@Value("${datasource.databases.bdb.pwd}")
	private String bdbPass;
	
	/**
	 * Maximum pool size for bdb, returned by getDbMaxConnections.
	 */
	@Value("${datasource.databases.bdb.max}")
	private int bdbMaxConnections;
	

	@Value("${datasource.databases.mdb.url}")
	private String mdbUrl;
	
	@Value("${datasource.databases.mdb.user}")
	private String mdbUser;
	
	@Value("${datasource.databases.mdb.pwd}")
	private String mdbPass;
	
	@Value("${datasource.databases.mdb.max}")
	private int mdbMaxConnections;
	

	@Value("${datasource.databases.pdb.url}")
	private String pdbUrl;
	
	@Value("${datasource.databases.pdb.user}")
	private String pdbUser;
	
	@Value("${datasource.databases.pdb.pwd}")
	private String pdbPass;
	
	@Value("${datasource.databases.pdb.max}")
	private int pdbMaxConnections;
	

	/**
	 * Initialize dependencies
	 */
	public Props() {
		// Runs before Spring injects the fields, so HikariCP must not read them during
		// construction; it first does so on the first getDataSource call.
		HikariCP.setProps(this);
	}
	
	// ----------------------------------------------------------------------------------------------------
	// Getters for properties
	// ----------------------------------------------------------------------------------------------------

	// API Endpoints
	public String getAPIUrl() {
		return apiUrl;
	}

	// AMQP Config
	public String getAMQPHost() {
		return AMQPHost;
	}
	
	public String getAMQPUser() {
		return AMQPUser;
	}
	
	public String getAMQPPassword() {
		return AMQPPassword;
	}
	
	public int getAMQPPort() {
		return AMQPPort;
	}
	
	public int getAMQPConsumers() {
		return AMQPConsumers;
	}
	
	public int getConsumerTasks() {
		return consumerTasks;
	}
	
	// Queues
	public String getDefaultExchange() {
		return defaultExchange;
	}

	public String getWOQueue() {
		return woQueue;
	}

	public String getWORoutingKey() {
		return woRoutingKey;
	}

	public int getAMQPQos() {
		return AMQPQos;
	}
	
	// DB
	public int getDbMaxConnections(String db) {
		// Falls back to 10 for any other name. The match is case-sensitive, so "BDB" also gets 10.
		// A null name throws NullPointerException from the switch.
		int max = 10;
		switch(db) {
		case "bdb":
			max = bdbMaxConnections;
			break;
		case "mdb":
			max = mdbMaxConnections;
			break;
		case "pdb":
			max = pdbMaxConnections;
			break;
		}
		return max;
	}
	
	/**
	 * Returns databases config as JSONArray
	 */
	public JSONArray getDatabases() {
		// Follows the order of the comma-separated datasource.databases list, which Spring splits
		// into the array. Names other than bdb, mdb and pdb are skipped, e.g. "bdb,xdb,pdb" gives
		// two entries, bdb then pdb. A repeated name gives a repeated entry, and HikariCP uses the
		// first match.
		JSONArray dbs = new JSONArray();
		for (String dbString : databases) {
			JSONObject json = new JSONObject();
			switch (dbString) {
			case "bdb":
				json.put("db", dbString);
				json.put("url", bdbUrl);
				json.put("user", bdbUser);
				json.put("pwd", bdbPass);
				dbs.put(json);
				break;
			case "mdb":
				json.put("db", dbString);
				json.put("url", mdbUrl);
				json.put("user", mdbUser);
				json.put("pwd", mdbPass);
				dbs.put(json);
				break;
			case "pdb":
				json.put("db", dbString);
				json.put("url", pdbUrl);
				json.put("user", pdbUser);
				json.put("pwd", pdbPass);
				dbs.put(json);
				break;
			}
		}
		return dbs;
	}
	// ----------------------------------------------------------------------------------------------------
}
