package com.renrolin.tista.net.operations;

/**
 * Defines the interface for asynchronous operation wrappers.
 */
public interface IAsyncOperation {

    /**
     * Adds listener to react on operation status.
     * @param listener listener instance, that is fired in the end of each operation
     */
    public void addListener(AsyncOperationListener listener);

    public void cancelOperation();

    /**
     * Listeners should be added before this call, since they are fired at the end of the
     * operation.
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
