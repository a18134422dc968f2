package app.listeners;

/** Receives the server's commands ("$..." packets) for the screen in front. */
public interface MessageListener {
    void onMessage(String message);
}
