/*
 * Attaches a view of type T to a presenter, then detaches it.
 */
package com.renrolin.tista.utils.base;

interface Presenter<T> {

    void takeView(T view);

    void dropView();
}
