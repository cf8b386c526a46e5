/*
 * Worker thread that takes requests from an HttpCommunicator's shared queue and runs them one at a
 * time through HttpCommunicator.fetchFor until the communicator stops. It waits on the queue lock
 * while the queue is empty and removes the head item under that lock. currentId holds the item's
 * id during the fetch, and -1 otherwise. cancelled is volatile and reset before each fetch, so
 * another thread can set it for the current item. Taking a priority-5 item lowers the
 * communicator's high-priority count by one.
 */
package unnamed;

final class QueueWorker extends Thread {
    int currentId;
    volatile boolean cancelled;
    private HttpCommunicator owner;

    QueueWorker(HttpCommunicator communicator) {
        this.owner = communicator;
        this.currentId = -1;
        this.cancelled = false;
    }

    public final void run() {
        HttpRequest item;

        outer:
        while (HttpCommunicator.isStarted(this.owner)) {
            synchronized (HttpCommunicator.getQueueLock(this.owner)) {
                do {
                    if (HttpCommunicator.getQueue(this.owner).size() != 0) {
                        item = (HttpRequest) HttpCommunicator.getQueue(this.owner).firstElement();

                        // A worker at NORM_PRIORITY leaves a priority-1 head item for another
                        // worker and retries after 500 ms.
                        if (getPriority() == Thread.NORM_PRIORITY && item.getPriority() == 1) {
                            try {
                                HttpCommunicator.getQueueLock(this.owner).wait(500L);
                            } catch (InterruptedException ex) {
                            }

                            // release the lock and re-check whether the communicator still runs
                            continue outer;
                        } else {
                            break;
                        }
                    } else {
                        try {
                            HttpCommunicator.getQueueLock(this.owner).wait();
                        } catch (InterruptedException ex) {
                        }

                        // After a wake-up on an empty queue, the thread ends if the communicator
                        // stopped; otherwise the queue is checked again.
                        if (!HttpCommunicator.isStarted(this.owner)) {
                            return;
                        }
                    }
                } while (true);

                if (item.getPriority() == 5) {
                    HttpCommunicator.setHighPriorityCount(this.owner, HttpCommunicator.getHighPriorityCount(this.owner) - 1);
                }

                HttpCommunicator.getQueue(this.owner).removeElement(item);
                this.currentId = item.getId();
            }

            try {
                // The fetch starts 100 ms after the item is taken and runs outside the lock.
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }

            this.cancelled = false;
            HttpCommunicator.fetchFor(this.owner, item, this, false);
            this.currentId = -1;
        }
    }
}
