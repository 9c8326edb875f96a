/*
 * Integer result codes: zero means success, and 1001–1003 mark network, JSON and server errors.
 */
package com.renrolin.tista.data.entities;

public class Result
{
	public static final int SUCCESS = 0;
	public static final int ERROR_NETWORK = 1001;
	public static final int ERROR_JSON = 1002;
	public static final int ERROR_SERVER = 1003;
}
