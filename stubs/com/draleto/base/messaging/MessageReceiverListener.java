// Stand-in for the platform's messaging library: receives the messages of a MessageReceiver.
package com.draleto.base.messaging;

public interface MessageReceiverListener {

    void onMessage(WorkingMessage message);
}
