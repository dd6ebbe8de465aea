/*
 * Runs network requests on one background thread and hands the results back through a queue.
 * enqueue adds a Request and wakes the worker if it is waiting. run takes requests one at a time,
 * decodes each through ResponseDecoder and sorts the resulting CommandPacket by its command. The
 * UI side polls responsesEmpty and takeResponse. When decoding fails, types 1 and 2 are queued
 * again until canRetry says no, and then a command-5 packet is posted. run, waitForWork and wakeUp
 * all synchronize on the worker, so a notify can only get in while the worker is inside wait().
 */
package unnamed;

public final class HttpWorker implements Runnable
{
    private static Logger log;
    private static HttpWorker instance;
    /**
     * This flag is set while the worker is about to wait or is waiting. enqueue reads it to decide
     * whether a notify is needed.
     */
    private boolean waiting;
    private ObjectList requests;
    private ObjectList responses;
    
    private HttpWorker() {
        super();
        this.requests = null;
        this.responses = null;
        this.requests = new ObjectList(3);
        this.responses = new ObjectList(3);
        // The worker thread starts as soon as the single instance is built, and its run loop never
        // returns.
        new Thread(this).start();
    }
    
    /**
     * This method is synchronized so that concurrent first calls build one instance and start one
     * thread.
     */
    public static synchronized HttpWorker getInstance() {
        if (HttpWorker.instance == null) {
            HttpWorker.instance = new HttpWorker();
        }
        return HttpWorker.instance;
    }
    
    public final void enqueue(final Request request) {
        try {
            this.requests.addElement(request);
            // When the worker thread itself queues a request again, waiting is false, so no notify
            // is attempted.
            if (this.waiting) {
                this.wakeUp();
            }
        }
        catch (Exception ex) {
        }
    }
    
    private void addResponse(final CommandPacket commandPacket) {
        try {
            this.responses.addElement(commandPacket);
        }
        catch (Exception ex) {
        }
    }
    
    private Request takeRequest() {
        try {
            final Request request;
            (request = (Request)this.requests.removeAt(0)).incrementRetries();
            return request;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    public final CommandPacket takeResponse() {
        try {
            // This returns null instead of throwing when no response can be taken. Callers can
            // check responsesEmpty first.
            return (CommandPacket)this.responses.removeAt(0);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    private boolean requestsEmpty() {
        if (this.requests.size() == 0) {
            return true;
        }
        return false;
    }
    
    public final boolean responsesEmpty() {
        if (this.responses.size() == 0) {
            return true;
        }
        return false;
    }
    
    @Override
    public final synchronized void run() {
        while (true) {
            // The worker waits only when the queue is empty. It checks again afterwards because
            // wait can return with no request, for example after an interrupt.
            if (this.requestsEmpty()) {
                this.waitForWork();
            }
            if (!this.requestsEmpty()) {
                try {
                    final Request request = this.takeRequest();
                    try {
                        final CommandPacket packet = decode(request);
                        final byte command = packet.getCommand();
                        final Request owner = packet.getOwner();
                        switch (command) {
                            case 1: {
                                switch (owner.getType()) {
                                    case 1: {
                                        this.addResponse(packet);
                                        // continue restarts the outer loop. Owner types other than
                                        // 1, 2 and 3 get no response.
                                        continue;
                                    }
                                    case 2:
                                    case 3: {
                                        this.addResponse(packet);
                                        continue;
                                    }
                                    default:
                                        continue;
                                }
                            }
                            case 2: {
                                // Command 2 puts the owning request back in the queue, so it is
                                // sent again and its attempt count grows on the next take.
                                this.enqueue(owner);
                                continue;
                            }
                            case 4: {
                                this.addResponse(packet);
                                continue;
                            }
                            default:
                                continue;
                        }
                    }
                    catch (Exception ex) {
                        // retry the request, or report it as failed once no retries are left
                        // Only types 1 and 2 are retried. A failure of any other type is dropped
                        // without a response. Command 5 tells the poller that the request gave up.
                        switch (request.getType()) {
                            case 1: {
                                if (!request.canRetry()) {
                                    final CommandPacket failure;
                                    (failure = new CommandPacket()).setCommand((byte)5);
                                    failure.setOwner(request);
                                    this.addResponse(failure);
                                    break;
                                }
                                this.enqueue(request);
                                break;
                            }
                            case 2: {
                                if (!request.canRetry()) {
                                    final CommandPacket failure;
                                    (failure = new CommandPacket()).setCommand((byte)5);
                                    failure.setOwner(request);
                                    this.addResponse(failure);
                                    break;
                                }
                                this.enqueue(request);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                catch (Exception ex) {
                }
            }
        }
    }
    
    private static CommandPacket decode(final Request request) throws Exception {
        try {
            // Any decode failure is rethrown unchanged, so the retry branch in run handles it.
            return ResponseDecoder.decode(request);
        }
        catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * The flag lets enqueue skip notify while the worker is busy. The queue is looked at again once
     * the flag is up: a request added after run() found it empty got no notify.
     */
    private synchronized void waitForWork() {
        try {
            this.waiting = true;
            if (this.requestsEmpty()) {
                this.wait();
            }
        }
        catch (InterruptedException ex) {}
        this.waiting = false;
    }
    
    /**
     * enqueue calls this on the caller's thread. The call blocks until it can take the monitor,
     * and run gives the monitor up only inside wait().
     */
    private synchronized void wakeUp() {
        this.waiting = false;
        this.notify();
    }
    
    static {
        HttpWorker.log = Logger.forTag("Http");
        HttpWorker.instance = null;
    }
}
