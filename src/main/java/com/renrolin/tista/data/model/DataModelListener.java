/*
 * Callbacks a data model fires when a load starts, when data changes and when a load ends.
 */
package com.renrolin.tista.data.model;

public interface DataModelListener {

	void onLoadStarted();

	void onUpdated();

	void onLoadFinished();
}
