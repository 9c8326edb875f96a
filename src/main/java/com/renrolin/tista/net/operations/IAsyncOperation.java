package com.renrolin.tista.net.operations;

/**
 * Defines the interface for asynchronous operation wrappers.
 */
public interface IAsyncOperation {

    /**
     * Adds listener to react on operation status.
     * @param listener listener instance, told when the operation starts and when it ends
     */
    public void addListener(AsyncOperationListener listener);

    public void cancelOperation();

    /**
     * Listeners should be added before this call, since onOperationStarted is fired from within
     * it.
     */
    public void executeOperation();

    /**
     * Returns operation result status code.
     *
     * @return Number
     */
    public int getResultStatus();

    public void removeListener(AsyncOperationListener listener);
}
