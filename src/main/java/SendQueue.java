/**
 * Single-slot outbox, drained every 50 ms by its own thread.
 */
final class SendQueue implements Runnable {

    private volatile boolean pending;
    private final Link owner;

    public SendQueue(Link owner) {
        this.owner = owner;
    }

    // Sends the queued buffer from a background loop until the link's connection is gone.
    public final void run() {
        try {
            while (true) {
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }

                // The loop ends once the link has no connection, so the thread never outlives the
                // link.
                if (Link.connectionOf(owner) == null) {
                    break;
                }

                if (pending) {

                    // A failed send drops that buffer only, as Session does, so the outbox stays open.
                    try {
                        Link.connectionOf(owner).send(Link.getOutgoing(owner));
                    } catch (Exception e) {
                    }
                    pending = false;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only one buffer is in flight at a time. Data passed in while a send is still pending is
     * dropped, not queued.
     */
    public final void enqueue(byte[] data) {
        if (!pending) {
            Link.setOutgoing(owner, data);
            pending = true;
        }
    }
}
