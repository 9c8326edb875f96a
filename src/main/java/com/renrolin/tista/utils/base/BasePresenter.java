/*
 * Holds one attached view of type T: takeView stores it and then runs the onLoad hook, and
 * dropView clears it.
 */
package com.renrolin.tista.utils.base;

import android.support.annotation.NonNull;

public class BasePresenter<T> implements Presenter<T>
{
    private T view;

    @Override
    public void takeView(@NonNull T view)
    {
        this.view = view;
        onLoad(view);
    }

    @Override
    public void dropView()
    {
        this.view = null;
    }

    // Hook called each time a view is attached
    void onLoad(@NonNull T view){}

    protected final T getView()
    {
        return this.view;
    }

    protected final boolean hasView()
    {
        // False after dropView and before the first takeView.
        return getView() != null;
    }
}
