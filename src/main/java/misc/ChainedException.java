/*
 * Checked exception that carries an optional cause Exception in its own field and adds that cause
 * to its string form and stack traces.
 */
package misc;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ChainedException extends Exception {

    private static final long serialVersionUID = -4065857991390575862L;
	/**
	 * Kept apart from Throwable's built-in cause; null means no cause.
	 */
	private Exception e = null;

//
// 	Constructors
//

    public ChainedException () {}

    public ChainedException (String message) {
		super (message);
    }

    public ChainedException (Exception cause) {
		// Uses an empty message, so toString shows only the class name before the cause.
		this ("", cause);
    }

	public ChainedException (String message, Exception cause) {
		super (message);
		this.e = cause;
    }

	public Exception getCauseException() {
		return e;
	}

	/**
	 * Puts the ChainedException e into a string.
	 * @return  converted string.
	 */
    public String toString() {
		String s = super.toString();

		if (e != null)
			s += ("\nCaused by: "+e.toString());

		return s;
    }

	/**
	 * Prints this trace and then the cause's, one after the other, to the same writer.
	 */
	public void printStackTrace(PrintWriter w) {
		super.printStackTrace(w);
		if (e != null)
			e.printStackTrace(w);
	}

	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if (e != null)
			e.printStackTrace(s);
	}
}
