package com.calretro.pacs.services.serviceobserver.service;

import java.util.concurrent.CountDownLatch;

/**
 * The service observer. Its constructor starts it on a non-daemon thread, which keeps the
 * program up until stop() ends it.
 */
public class ServiceObserver {

	private final CountDownLatch stopped = new CountDownLatch(1);
	private final Thread thread;

	public ServiceObserver() throws Exception {
		thread = new Thread("ServiceObserver") {
			@Override
			public void run() {
				try {
					stopped.await();
				} catch (InterruptedException e) {
					// ends the observer
				}
			}
		};
		thread.start();
	}

	public void stop() throws Exception {
		stopped.countDown();
		thread.join(5000);
	}
}
