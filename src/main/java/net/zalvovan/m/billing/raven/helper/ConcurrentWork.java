/*
 * Base for an asynchronous unit of work: a subclass implements run and calls notifyFinish when
 * done, which signals the registered listener if one is set.
 */
package net.zalvovan.m.billing.raven.helper;

public abstract class ConcurrentWork {
    private FinishListener finishListener;
    public abstract void run();
    public void setFinishListener(FinishListener listener) {
        finishListener = listener;
    }
    protected void notifyFinish() {
        if(null != finishListener) {
            finishListener.onFinish();
        }
    }
    interface FinishListener {
        void onFinish();
    }
}
