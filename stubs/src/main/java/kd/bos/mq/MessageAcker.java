// Stand-in for the Cosmic host's MessageAcker: a consumer confirms a message with it.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);
}
