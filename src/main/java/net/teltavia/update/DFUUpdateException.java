/*
 * Checked exception that carries a message and, optionally, the underlying cause.
 */
package net.teltavia.update;

public class DFUUpdateException extends Exception {

	public DFUUpdateException(String message) {
		super(message);
	}
	
	public DFUUpdateException(String message, Throwable cause) {
		super(message, cause);
	}
}
