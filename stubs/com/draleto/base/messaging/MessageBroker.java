// Stand-in for the platform's messaging library, over ActiveMQ at the broker URL of the system
// property brokerUrl. A receiver for topic T listens on the JMS topic named tenant name + T.
package com.draleto.base.messaging;

import com.draleto.base.service.ServiceUtils;
import com.draleto.common.util.security.TenantHelper;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class MessageBroker {

    private final ActiveMQConnectionFactory connectionFactory;

    private Connection connection;

    public MessageBroker(String brokerUrl) {
        connectionFactory = new ActiveMQConnectionFactory(brokerUrl);
    }

    public boolean isAlive(int retryIntervalInSeconds, int maxRetry) {
        return ServiceUtils.retry(retryIntervalInSeconds, maxRetry, this::getConnection);
    }

    /**
     * Each receiver has a transacted session of its own: committing or rolling back one of its
     * messages settles what that session has received.
     */
    public MessageReceiver createReceiver(String topic) throws JMSException {
        Session session = getConnection().createSession(true, Session.SESSION_TRANSACTED);
        return new MessageReceiver(session,
                session.createConsumer(session.createTopic(TenantHelper.getTenantName() + topic)));
    }

    public synchronized void disconnect() throws JMSException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    private synchronized Connection getConnection() throws JMSException {
        if (connection == null) {
            Connection created = connectionFactory.createConnection();
            created.start();
            connection = created;
        }
        return connection;
    }
}
