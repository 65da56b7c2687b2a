/*
 * Once Props is injected, opens one RabbitMQ connection with automatic connection and topology
 * recovery. It then registers the configured number of OutcomeFeed consumers on the work queue,
 * each on its own channel with its own prefetch limit. Messages are consumed without automatic
 * acknowledgement, and the connection is kept for getAMQPConnection.
 */
package gh.winningoutcome.wo;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import gh.winningoutcome.listeners.OutcomeFeed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 
 * Initialize dependencies
 *
 */
@Component
public class WOConfig {

	@Autowired
	private Props props;

	// AMQP Connection
	private Connection connection;

	// Loggers
	private final Logger ILOGGER = LoggerFactory.getLogger("info");
	private final Logger ELOGGER = LoggerFactory.getLogger("error");

	/**
	 * Any failure while connecting or registering consumers stops the JVM with exit status 1.
	 */
	@PostConstruct
	public void initialize() {

		try {

			// Initialize AMQP - Rabbit
			ConnectionFactory factory = new ConnectionFactory();
			factory.setUsername(props.getAMQPUser());
			factory.setPassword(props.getAMQPPassword());
			factory.setVirtualHost("/");
			factory.setHost(props.getAMQPHost());
			factory.setPort(props.getAMQPPort());
			// Heartbeat of 450 seconds, a 30-second connect timeout, and recovery attempts every
			// 10 seconds after a lost connection.
			factory.setRequestedHeartbeat(450);
			factory.setAutomaticRecoveryEnabled(true);
			factory.setTopologyRecoveryEnabled(true);
			factory.setConnectionTimeout(30000);
			factory.setNetworkRecoveryInterval(10000);
			// Consumer callbacks for all channels run on these 100 threads.
			ExecutorService qes = Executors.newFixedThreadPool(100);
			connection = factory.newConnection(qes,"WINNING_OUTCOME");
			int consumers = props.getAMQPConsumers();
			boolean autoAck = false;
			// E.g. 3 consumers gives tags OUTCOME_FEED_1 to OUTCOME_FEED_3.
			for (int index = 1; index <= consumers; index++) {
				String consumerTag = "OUTCOME_FEED_" + index;
				Channel channel = connection.createChannel();
				// Declares the queue durable, non-exclusive and not auto-deleted; repeating this
				// per channel is accepted as long as the arguments match.
				channel.queueDeclare(props.getWOQueue(), true, false, false, null);
				channel.queueBind(props.getWOQueue(), props.getDefaultExchange(), props.getWORoutingKey());
				channel.basicQos(props.getAMQPQos());
				// OutcomeFeed receives the channel because, with autoAck false, deliveries count
				// against the prefetch limit until acknowledged on that channel.
				channel.basicConsume(props.getWOQueue(), autoAck, consumerTag, new OutcomeFeed(channel, props));
			}

		} catch (Exception e) {
			ELOGGER.error("Exception ****** " + e);
			e.printStackTrace();
			System.exit(1);
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// Getters for objects
	// ----------------------------------------------------------------------------------------------------
	public Connection getAMQPConnection() {
		return connection;
	}
	// ----------------------------------------------------------------------------------------------------
}
