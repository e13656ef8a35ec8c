package it.lannora.gt13_9;

/**
 * Implemented by the activity that shows the message banner: event is "Show", "Hide" or "Close".
 */
public interface MessageListener {
    /**
     * msg is the message that the event concerns.
     */
    public void onMessageEvent(String event, Message msg);
}
