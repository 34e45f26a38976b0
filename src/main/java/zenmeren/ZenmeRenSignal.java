package zenmeren;

/**
 * Callback used to signal events such as a closed socket or an error
 * while reading AgentX data.
 */
public interface ZenmeRenSignal {
    /**
     * A signal informing that the socket has been closed
     */
    static final int SIGNAL_CLOSED = 0;
    /**
     * This signals that there was an error reading the AgentX data from the socket.
     */
    static final int SIGNAL_ERROR = 1;

    /**
     * This method is called to signal an event.
     *
     * @param mode the signalled event, SIGNAL_CLOSED or SIGNAL_ERROR
     */
    void signal(int mode);
}
