// Stand-in for the platform's messaging library: a received message. Committing it acknowledges it
// to the broker, rolling it back returns it for redelivery; its receiver's session does either once
// it is told.
package com.draleto.base.messaging;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.jms.Topic;

public class WorkingMessage {

    private final Message message;

    private final CompletableFuture<Boolean> committed = new CompletableFuture<Boolean>();

    WorkingMessage(Message message) {
        this.message = message;
    }

    public String getMessageAsText() throws JMSException {
        return ((TextMessage) message).getText();
    }

    public String getDestination() throws JMSException {
        return ((Topic) message.getJMSDestination()).getTopicName();
    }

    public void commit() {
        committed.complete(true);
    }

    public void rollback() {
        committed.complete(false);
    }

    /**
     * True once committed, false once rolled back, null while neither.
     */
    Boolean awaitCommitted(long timeout, TimeUnit unit) throws InterruptedException {
        try {
            return committed.get(timeout, unit);
        } catch (TimeoutException | ExecutionException notYet) {
            return null;
        }
    }

    @Override
    public String toString() {
        return message.toString();
    }
}
