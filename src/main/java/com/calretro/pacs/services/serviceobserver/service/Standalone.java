/*
 * Starts a ServiceObserver from the command line and stops it from a JVM shutdown hook; if
 * construction or hook registration throws, the trace is printed and the process exits with status
 * 1.
 */
package com.calretro.pacs.services.serviceobserver.service;

public class Standalone {

	public static void main(String[] args) {

		try {
			System.out.print("Creating ServiceObserver ... ");
			final ServiceObserver observer = new ServiceObserver();
			System.out.println("ok");

			// The hook runs when the JVM shuts down, for example on Ctrl-C or a termination
			// signal.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					System.out.print("Stopping ...");
					try {
						observer.stop();
					} catch (Exception ex) {
						System.out.println("failed, because:");
						ex.printStackTrace();
					}
					System.out.println("ok");
				}
			});


		} catch (Exception ex) {
			System.out.println("failed, because:");
			ex.printStackTrace();
			System.exit(1);
		}
	}

}
