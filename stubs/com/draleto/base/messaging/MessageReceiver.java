// Stand-in for the platform's messaging library: the receiver of one topic.
package com.draleto.base.messaging;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQSession;

public class MessageReceiver {

    private final Session session;
    private final MessageConsumer consumer;

    MessageReceiver(Session session, MessageConsumer consumer) {
        this.session = session;
        this.consumer = consumer;
    }

    /**
     * The session's thread hands each message on, waits until it is committed or rolled back (or
     * the connection closes), and then commits or rolls back the session: one transaction holds one
     * message.
     */
    public void setMessageListener(final MessageReceiverListener listener) throws JMSException {
        consumer.setMessageListener(message -> {
            WorkingMessage workingMessage = new WorkingMessage(message);
            listener.onMessage(workingMessage);
            try {
                Boolean committed = null;
                while (committed == null && !((ActiveMQSession) session).getConnection().isClosing()) {
                    committed = workingMessage.awaitCommitted(1, TimeUnit.SECONDS);
                }
                if (Boolean.TRUE.equals(committed)) {
                    session.commit();
                } else if (committed != null) {
                    session.rollback();
                }
            } catch (JMSException e) {
                throw new IllegalStateException(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    public void close() throws IOException {
        try {
            session.close();
        } catch (JMSException e) {
            throw new IOException(e);
        }
    }
}
