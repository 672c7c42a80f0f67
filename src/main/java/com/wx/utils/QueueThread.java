package com.wx.utils;

import java.util.concurrent.LinkedBlockingQueue;

public class QueueThread<T> extends Thread {
    public interface QueueListener<T> {
        void onStreamData(T data);
    }

    public QueueThread(QueueListener<T> queueListener) {
        this.queueListener = queueListener;
    }

    private LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<>();

    private QueueListener<T> queueListener;

    @Override
    public void run() {
        try {
            // With a null listener the loop never runs. An interrupt during take() ends the thread;
            // a listener's runtime exception loses only its own item.
            while (!isInterrupted() && queueListener != null) {
                T data = queue.take();
                try {
                    queueListener.onStreamData(data);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Items still queued when the thread stops are dropped.
            queue.clear();
        }
    }

    public void put(T data) {
        // LinkedBlockingQueue rejects null, so null items are ignored here.
        if (null == data) {
            return;
        }
        try {
            // The queue is unbounded, so put does not wait for space.
            queue.put(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
