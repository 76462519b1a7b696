// Stand-in for the platform's messaging library: the receiver of one topic.
package com.draleto.base.messaging;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

public class MessageReceiver {

    private final Session session;
    private final MessageConsumer consumer;

    MessageReceiver(Session session, MessageConsumer consumer) {
        this.session = session;
        this.consumer = consumer;
    }

    public void setMessageListener(final MessageReceiverListener listener) throws JMSException {
        consumer.setMessageListener(message -> listener.onMessage(new WorkingMessage(session, message)));
    }

    public void close() throws IOException {
        try {
            session.close();
        } catch (JMSException e) {
            throw new IOException(e);
        }
    }
}
