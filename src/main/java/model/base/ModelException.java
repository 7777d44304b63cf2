/*
 * Exception for model errors, built on a chained exception; the index constructor prefixes the
 * message, as in "Error (VAR: 5): ...".
 */
package model.base;

import misc.ChainedException;

public class ModelException extends ChainedException {

	private static final long serialVersionUID = 2083226991156048730L;

	public ModelException(String mess) {
		super(mess);
	}

	public ModelException(int varIdx, String mess) {
		super("Error (VAR: " + varIdx + "): " + mess);
	}

	public ModelException(String mess, Exception source) {
		super(mess, source);
	}
}
