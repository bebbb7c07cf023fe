package com.ixvolor;

/**
 * A thread that others stop by setting canceled; its run() checks the flag.
 */
public class CancelableThread extends Thread {
    public volatile boolean canceled = false;

    public CancelableThread(String name) {
        super(name);
    }
}
