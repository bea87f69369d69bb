package com.NorveRix;

/**
 * Second web worker service, so that two workers can run at the same time.
 */
public class WorkerService1 extends WorkerService {
}
