package com.NorveRix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Provides container and control functions for web worker background services
 */
public class WorkerManager {
    /**
     * Each service class is either in AvailableServices or bound to exactly one worker here, so at
     * most two workers run at once. Both lists change under this lock.
     */
    private Hashtable<Integer, IDWebWorker> Workers=new Hashtable<Integer, IDWebWorker>();
    // Service classes not currently bound to a worker
    private ArrayList<Class> AvailableServices = new ArrayList<Class>();

    /**
     * Creates a new WorkerManager object. Simply defines available services
     */
    WorkerManager() {
        AvailableServices.add(WorkerService.class);
        AvailableServices.add(WorkerService1.class);
    }

    /**
     * Starts a specified web worker. If it is not avalilable null will be returned
     * Available workers are WorkerService & WorkerService1
     * @param scriptURL the url of the function script that will executed by the web worker
     * @return IDWebWorker object or null if there are no available worker
     */
    public IDWebWorker StartWorker(final String scriptURL) {
        // Returns null when both service classes are already bound.
        if (AvailableServices.size()==0) {
            return null;
        }
        final int workerID = (int) (Math.random() * Integer.MAX_VALUE); // define a (not so) random number for this service


        // The worker is created on the UI thread; the calling thread waits until it is notified
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                synchronized (Workers) {
                    // The runnable's own monitor is the one the caller waits on. notify runs even
                    // when construction throws, so the caller never hangs. In that case no entry
                    // is stored, the class stays available and StartWorker returns null.
                    synchronized (this) {
                        try {
                            IDWebWorker w = new IDWebWorker((AppActivity) Glb.theApp, workerID, AvailableServices.get(0), scriptURL);
                            AvailableServices.remove(0);
                            Workers.put(workerID, w);
                        } catch (Exception e) {
                            Glb.DLog("[WorkersManager::StartWorker] " + e.getLocalizedMessage());
                        }
                        notify();
                    }
                }
            }
        };

        try {
            // The caller holds this monitor while posting, so the UI thread cannot notify before
            // wait() releases it. Must not be called on the UI thread, which would block the
            // thread that has to run the runnable.
            synchronized(myRunnable) {
                ((AppActivity) Glb.theApp).runOnUiThread(myRunnable);
                myRunnable.wait();
            }
        } catch (InterruptedException e) {
            Glb.DLog("[WorkersManager::StartWorker] " + e.getLocalizedMessage());
        }


        synchronized (Workers) {
            return Workers.get(workerID);
        }
    }

    /**
     * Stops the service of the selected worker
     * @param workerID id of the worker that have to be stopped
     * @return result of the operation
     */
    public boolean StopWorker(int workerID) {
        return StopWorker(workerID, false);
    }

    /**
     * Stops the service of the selected worker with optional force stop of the service
     * @param workerID id of the worker that have to be stopped
     * @param kill passed on to the worker's StopService
     * @return result of the operation
     */
    public boolean StopWorker(int workerID, boolean kill) {
        synchronized (Workers) {
            IDWebWorker w = Workers.remove(workerID);
            if (w != null) {
                // StopService hands back the service class, which returns to the pool for the next
                // StartWorker.
                AvailableServices.add(w.StopService(kill));
                return true;
            } else {
                // Worker not found
                return false;
            }
        }
    }

    /**
     * Terminates all the running worker services
     */
    public void Terminate() {
        synchronized (Workers) {
            Enumeration<Integer> ids = Workers.keys();
            while (ids.hasMoreElements()) {
                int id = ids.nextElement();
                StopWorker(id,true);
            }
        }
    }

    /**
     * Sends an object encoded as JSON to the selected worker
     * @param workerID the id of the worker that should receive the JSON message
     * @param json the object wrapper (encoded as a JSON string) that will be sent to the webworker's script
     */
    public void SendMessageToWorker(final int workerID,final String json) {
        synchronized (Workers) {
            IDWebWorker w = Workers.get(workerID);
            if (w!=null) {
                w.SendMessageToService(json);
            }
        }
    }

}
