/*
 * Wraps one daemon native thread that can be reused to run several fThread bodies in turn. The
 * native thread loops in run(): it blocks in pause() until start() clears the wait flag, runs the
 * fThread set by reset() through localRun(), then finished() decides whether to park itself with
 * fThread's stored threads or end the loop. Callers must call reset() before start(), or the woken
 * thread finds no fThread and exits.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.vm.VMHelper;

public final class hThread implements Runnable {
    private fThread myVirtual;

    private Thread myThread;

    private boolean wait;

    private boolean rerun = true;

    protected boolean nameSet = false;

    public hThread() {
        // Set before the native thread starts, so its first pause() blocks until start() is
        // called.
        wait = true;
        myThread = VMHelper.allocateThread(this);
        myThread.setDaemon(true);
        myThread.start();
        setPriority(Thread.MIN_PRIORITY);
    }

    public void setName(String name) {
        myThread.setName(name);
    }

    public String getName() {
        return myThread.getName();
    }

    public boolean isAlive() {
        return myThread != null && myThread.isAlive();
    }

    public boolean isThread(Thread aThread) {
        return aThread == myThread;
    }

    public Thread getNative() {
        return myThread;
    }

    public void reset(fThread virt) {
        myVirtual = virt;
    }

    public void setPriority(int priority) {
        myThread.setPriority(priority);
    }

    /**
     * start() clears wait under the same lock, so a start() before the thread reaches here is not
     * lost; swallowed interrupts just let run() re-check myVirtual.
     */
    private synchronized void pause() {
        try {
            if (wait) {
                wait();
            }
        } catch ( Exception e ) {
            //Do nothing.
        }
    }

    public synchronized void start() {
        wait = false;
        this.notify();
    }

    protected synchronized void stop() {
        myThread = null;
        myVirtual = null;
        wait = false;

        this.notifyAll();
    }

    private void finished() {
        if (myThread == null) {
            return;
        }

        myVirtual = null;

        wait = true;
        // A reuse size of 1 or less, or a full store, ends the loop and the native thread.
        if (fThread.sMyReuseSize <= 1) {
            rerun = false;
        } else {
            if (fThread.getStoredThreads() >= fThread.sMyReuseSize) {
                rerun = false;
            } else {
                try {
                    myThread.setName("idle");
                    
                } catch (Exception exc) {
                    rerun = false;
                    return;
                }
                fThread.putStoredThread(this);
            }
        }
    }

    @Override
    public void run() {
        while ( rerun) {
            pause();
            // Also true after stop(), which clears myVirtual so the woken thread exits.
            if (myVirtual == null) {
                break;
            }
            try {
                myVirtual.localRun();
            } finally {
                myVirtual = null;
                // Put myself back into the pool
                finished();
            }
        }
    }

}
