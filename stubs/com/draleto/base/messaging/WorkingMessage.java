// Stand-in for the platform's messaging library: a received message; commit acknowledges it to the
// broker, rollback returns it for redelivery.
package com.draleto.base.messaging;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

public class WorkingMessage {

    private final Session session;
    private final Message message;

    WorkingMessage(Session session, Message message) {
        this.session = session;
        this.message = message;
    }

    public String getMessageAsText() throws JMSException {
        return ((TextMessage) message).getText();
    }

    public String getDestination() throws JMSException {
        return ((Topic) message.getJMSDestination()).getTopicName();
    }

    public void commit() throws JMSException {
        session.commit();
    }

    public void rollback() throws JMSException {
        session.rollback();
    }

    @Override
    public String toString() {
        return message.toString();
    }
}
