/*
 * A checked exception type with no fields or messages of its own; callers must catch or declare
 * it.
 */
package com.jalnelix.intercom;

public class NetworkErrorException extends Exception
{

	private static final long serialVersionUID = 1L;

}
