package com.bbn.roger.orchestration;

import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.pipeline.QueueInteractionException;
import com.bbn.roger.plugin.pipeline.QueuePlugin;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WorkerGroup is used to provide an ExecutorService for Worker Threads. The threads will take
 * messages from an associated QueuePlugin and process them according to the pipeline and will
 * place them into an associated putQueue.
 * 
 *
 */
public class WorkerGroup {

    private final QueuePlugin putQueue;
    private final QueuePlugin takeQueue;
    private final ExecutorService pool;
    private final String name;
    /**
     * Set by start() and cleared by stop(). The take loop checks it only between takes.
     */
    private volatile boolean running = false;

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkerGroup.class);

    /**
     * In milliseconds. stop() may wait up to twice this: 2000 + 2000 = 4000 ms.
     */
    private static final int SHUTDOWN_TIMEOUT = 2000;

    /**
     * numThreads bounds how many Workers run at once. Each group has its own thread factory, so
     * worker-thread-N names repeat across groups.
     */
    public WorkerGroup(String name, QueuePlugin takeQueue, QueuePlugin putQueue, int numThreads) {

        this.putQueue = putQueue;
        this.takeQueue = takeQueue;
        this.name = name;

        // fixed size thread pool
        pool = Executors.newFixedThreadPool(numThreads,
                new ThreadFactoryBuilder().setNameFormat("worker-thread-%d").build());
    }

    /**
     * Will create a new thread that will take Messages from the QueuePlugin.
     */
    public void start() {
        LOGGER.info("[" + name + "] Starting worker threads");

        running = true;

        // since the take is blocking, we need to push this off into it's own thread so start()
        // returns
        new Thread(name) {
            @Override
            public void run() {
                while (running) {
                    Message msg = null;
                    try {
                        // take blocks, so after stop() the loop exits only once take returns.
                        msg = takeQueue.take();
                        LOGGER.debug("Message before execution: {}", msg);
                        pool.execute(new Worker(msg, putQueue));
                    } catch (QueueInteractionException qie) {
                        LOGGER
                                .error("[" + name
                                        + "] Exception occurred while trying to take from the queue.",
                                        qie);
                    } catch (RejectedExecutionException ree) {
                        // The pool is shut down by stop(): the message goes back to the queue and
                        // this thread ends.
                        LOGGER.error("[" + name + "] Worker pool rejected message: {}", msg, ree);
                        try {
                            takeQueue.put(msg);
                        } catch (QueueInteractionException qie) {
                            LOGGER.error("[" + name + "] Unable to return message to the queue", qie);
                        }
                        break;
                    }

                }
                LOGGER
                        .error("The '{}' worker group thread has finished running. If the gateway is not shut down, this is really bad",
                                name);
            }
        }.start();
    }

    public void stop() {
        LOGGER.info("[" + name + "] Stopping worker threads");
        running = false;

        // shutdown lets queued and running Workers finish. After the first timeout, shutdownNow
        // interrupts them and discards tasks not yet started.
        pool.shutdown();
        try {
            if (!pool.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS)) {
                // Cancel currently executing tasks
                LOGGER.info("Forcing shutdown by interrupting worker threads");
                pool.shutdownNow();

                // Wait a while for tasks to respond to being cancelled
                if (!pool.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    LOGGER.warn("Pool did not terminate");
                }
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting ends the wait and skips the forced shutdown.
            LOGGER.error("Unable to stop worker threads", e);
        }
        LOGGER.info("[" + name + "] Stopped worker threads");
    }

    public void clear() {
        try {
            // Each queue is cleared in its own try, so a failure on one still lets the other be
            // cleared.
            this.putQueue.clear();
        } catch (QueueInteractionException e) {
            LOGGER.error("error clearing queue", e);
        }
        try {
            this.takeQueue.clear();
        } catch (QueueInteractionException e) {
            LOGGER.error("error clearing queue", e);
        }

    }
}
