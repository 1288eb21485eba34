/*
 * Lazily creates one shared factory and builds a new request task for an integer type code.
 */
package com.ralrerix.android.request;

public class RequestTaskFactory {
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed
     * factory.
     */
    private static volatile RequestTaskFactory instance = null;



    public static RequestTaskFactory getInstance() {
        // The check outside the lock avoids locking on every call; the check inside stops two
        // threads that both saw null from creating two factories.
        if (instance == null) {
            synchronized (RequestTaskFactory.class) {
                if (instance == null) {
                    instance = new RequestTaskFactory();
                }
            }
        }
        return instance;
    }

    /**
     * Each call returns a new task; codes outside 0 to 6 return null, so callers must check the
     * result.
     */
    public BaseRequestTask createTask(int taskType) {
        BaseRequestTask requestTask = null;
        switch (taskType) {
            case 0:
                requestTask = new DossierIdTask();
                break;
            case 1:
                requestTask = new ExportTask();
                break;
            case 2:
                requestTask = new FetchTocTask();
                break;
            case 3:
                requestTask = new PageRequestTask();
                break;
            case 4:
                requestTask = new ModelRequestTask();
                break;
            case 5:
                requestTask = new StatusCodeTask();
                break;
            case 6:
                requestTask = new DossierInfoTask();
                break;
            default:
                break;
        }
        return requestTask;
    }
}
