// Stand-in for the Cosmic host's MessageConsumer: receives the messages of the queue it is registered for.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
