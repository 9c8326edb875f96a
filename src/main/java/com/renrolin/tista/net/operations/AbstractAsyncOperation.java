/*
 * Base for the app's background operations: a subclass computes a result in doInBackground, and
 * this class stores it and notifies the registered listeners on the main thread before and after
 * the work. The status starts as Result.SUCCESS and subclasses overwrite it on failure. Callers
 * should read getResultStatus and getResult only once onOperationFinished fires.
 */
package com.renrolin.tista.net.operations;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * An AsyncTask that tells its listeners when it starts and when it has finished, whether it was
 * started with executeOperation or a plain execute.
 */
public abstract class AbstractAsyncOperation<T> extends AsyncTask<String, Void, T> implements IAsyncOperation {

    /**
     * getClass gives the runtime subclass, so each operation logs under its own tag.
     */
    protected final String TAG = Logger.makeLogTag(getClass());
    protected final Context mContext;
    protected final Gson mGson = new Gson();
    protected int mResultStatus = Result.SUCCESS;

    private final List<AsyncOperationListener> mListeners = new ArrayList<AsyncOperationListener>();
    private T mResult;

    public AbstractAsyncOperation(Context context) {
        mContext = context;
    }

    @Override
    public void addListener(AsyncOperationListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(AsyncOperationListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void executeOperation() {
        // Uses the shared thread pool so operations run in parallel instead of queuing on
        // execute's serial executor.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    public void cancelOperation() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so listeners receive no
        // finished call.
        cancel(true);
    }

    @Override
    public int getResultStatus() {
        return mResultStatus;
    }

    public T getResult() {
        return mResult;
    }

    @Override
    protected void onPreExecute() {
        // Iterating over a copy lets a listener remove itself inside its callback without a
        // ConcurrentModificationException.
        for (AsyncOperationListener listener : new ArrayList<AsyncOperationListener>(mListeners)) {
            listener.onOperationStarted(this);
        }
    }

    @Override
    protected void onPostExecute(T result) {
        // The result is stored before listeners are notified so they can read it from getResult
        // inside onOperationFinished.
        mResult = result;
        for (AsyncOperationListener listener : new ArrayList<AsyncOperationListener>(mListeners)) {
            listener.onOperationFinished(this);
        }
    }
}
