package unnamed;

public final class RefreshThread extends Thread {

    public RefreshThread(SocketHandler target_) {
    
        target = target_;
    }
    
    /**
     * Setting running here means a halt before start has no effect. After halt, one more sleep and
     * flush may still run.
     */
    public final void run() {
        running = true;
        
        while(running) {
            try {
                Thread.sleep(500); // Sleep 500ms
                target.flushPending(); // Flush the pending messages
            } catch (InterruptedException ie) {
            }
        }
    }
    
    public final void halt() {
    
        // Set running to false to exit the loop
        running = false;
    }
    
    public volatile boolean running = false;
    public SocketHandler target = null;
}
