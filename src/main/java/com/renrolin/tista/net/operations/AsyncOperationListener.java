package com.renrolin.tista.net.operations;

/**
 * Told when an operation starts and when it has finished; both calls come on the main thread.
 */
public interface AsyncOperationListener {

    void onOperationStarted(AbstractAsyncOperation<?> operation);

    void onOperationFinished(AbstractAsyncOperation<?> operation);
}
