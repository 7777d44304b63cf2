package model.bdd;

import model.base.ModelException;
import model.base.ModelFormatException;
import model.base.ModelReader;

/**
 * This class handles manipulations with variables (inputs, constants, outputs, delay outputs).
 */
public class Variable
{
	/* unique variable index */
	protected int index;

	/* variable name */
	protected String name;

	/* variable is input */
	protected boolean isInput;

	/* variable is output */
	protected boolean isOutput;

	/* variable is internal or global constant */
	protected boolean isConst;

	/* variable is delay node */
	protected boolean isDelay;

	/* current value */
	protected boolean value;

	/* value of the variable is valid (can be accessed) */
	protected boolean isReady = false;

	/* variable is forced to some value, so the next cycle keeps it ready */
	protected boolean isForced = false;

	/* what to change new delay_output value to */
	protected boolean newValue = false;

	/**
	 * Construct variable without the name.
	 */
	public Variable()
	{
		this(0, new String(), new String());
	}

	/**
	 * Construct variable.
	 *
	 * @param index variable index
	 * @param name variable name
	 * @param flags flags
	 */
	public Variable(int index, String name, String flags)
	{
		// The default constructor passes an empty flag string, so a variable built that way has no
		// flags and is not ready.
		this.index = index;
		this.name = name;

		setFlags(flags);
		// Inputs and constants have a value from the start; every other variable stays not ready
		// until it is forced or, for a delay, flipped.
		if ((isConst) || (isInput)) {
			isReady = true;
		}
	}

	/**
	 * Construct variable constant.
	 *
	 * @param index variable index
	 * @param name variable name
	 * @param value actual value
	 */
	public Variable(int index, String name, boolean value)
	{
		// The "c" flag makes the variable a ready constant. The value is set after delegating
		// because the delegated constructor leaves it false.
		this(index, name, "c");
		this.value = value;
	}

	/**
	 * Copy constructor.
	 *
	 * @param other other variable to copy from
	 */
	public Variable(Variable other)
	{
		// An empty flag string is passed so that no flags are parsed; the flags are copied field
		// by field below instead.
		this(other.index, other.name, new String());
		this.isInput = other.isInput;
		this.isConst = other.isConst;
		this.isDelay = other.isDelay;
		this.isOutput = other.isOutput;
		this.isReady = other.isReady;
		this.value = other.value;
		this.isForced = other.isForced;
		this.newValue = other.newValue;
	}

	/**
	 * Construct variable based on input string.
	 *
	 * @param inputString string in which the variable is defined
	 * @throws ModelFormatException when string format is wrong
	 */
	public Variable(String inputString) throws ModelFormatException
	{
		int iIndex;
		int iFlagsBegin;
		int iFlagsEnd;
		int iNameBegins;
		int iNameEnds;

		String line = inputString.trim();
		if (!line.startsWith("VAR# ")) {
			throw new ModelFormatException("VAR# tag expected");
		}

		// Drops the "VAR#" tag up to its first space, leaving e.g. 4: (___d) "Q1".
		line = line.substring(line.indexOf(' ')).trim();

		//line in format e.g. VAR# 4: (___d) "Q1"
		iIndex = line.indexOf(':');
		// Each search starts at the previous marker, so the order must be index, flags, name. For
		// 4: (___d) "Q1" this gives iIndex=1, iFlagsBegin=3, iFlagsEnd=8, iNameBegins=11 and
		// iNameEnds=13.
		iFlagsBegin = line.indexOf('(', iIndex);
		iFlagsEnd = line.indexOf(')', iFlagsBegin);
		iNameBegins = line.indexOf('"', iFlagsEnd) + 1;
		iNameEnds = line.indexOf('"', iNameBegins);

		if ((iIndex >= 0) && (iFlagsBegin >= 0) && (iFlagsEnd >= 0) && (iNameBegins >= 0) && (iNameEnds >= 0)) {
			try {
				index = Integer.parseInt(line.substring(0, iIndex).trim());
			} catch (NumberFormatException e) {
				throw new ModelFormatException("variable index is invalid");
			}

			// The substring keeps the leading '(', for example "(___d"; setFlags ignores it.
			setFlags(line.substring(iFlagsBegin, iFlagsEnd));

			if ((isConst) || (isInput)) {
				isReady = true;
			}

			name = line.substring(iNameBegins, iNameEnds);

			if (isConst) {
				if (iNameEnds == line.length() - 1) {
					iNameEnds--;
				}

				line = line.substring(iNameEnds + 1);
				// The text after the closing quote holds the value, as toString writes it ("VAL =
				// 1"). Only 0 and 1 are accepted.
				int val = ModelReader.parseEquString("VAL", line, false);
				if (val == 0) {
					value = false;
				} else if (val == 1) {
					value = true;
				} else {
					throw new ModelFormatException("invalid constant value: " + val);
				}
			}
		} else {
			throw new ModelFormatException("variable format is incorrect");
		}
	}

	/**
	 * Get unique variable name.
	 *
	 * @return unique variable name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Return if the variable is input.
	 *
	 * @return if the variable is input
	 */
	public boolean isInput()
	{
		return isInput;
	}

	/**
	 * Return if the variable is output.
	 *
	 * @return if the variable is output
	 */
	public boolean isOutput()
	{
		return isOutput;
	}

	/**
	 * Return if the variable is delay block.
	 *
	 * @return if the variable is delay block
	 */
	public boolean isDelay()
	{
		return isDelay;
	}

	/**
	 * Return if the output of the variable is ready to be accessed.
	 *
	 * @return if the output of the variable is ready to be accessed
	 */
	public boolean isReady()
	{
		return isReady;
	}

	/**
	 * Return if the variable is constant
	 *
	 * @return if the variable is constant
	 */
	public boolean isConst()
	{
		return isConst;
	}

	/**
	 * Set variable value
	 *
	 * @param value actual value
	 */
	public void setValue(boolean value)
	{
		// Only inputs accept a value. A delay input stores it in newValue until the next cycle
		// flips it in.
		if (!isInput) {
			return;
		}

		if (isDelay) {
			newValue = value;
		} else {
			this.value = value;
		}
	}

	/**
	 * Get variables output value
	 *
	 * @return variables output value
	 */
	public boolean getValue()
	{
		return value;
	}

	/**
	 * Inform variable cycle change ocurred.
	 */
	public void cycle()
	{
		// Inputs and constants are ready in every cycle; a delay input takes the value staged by
		// setValue.
		if ((isInput) || (isConst)) {
			isReady = true;
			flip();
			return;
		}

		// A forced value survives exactly one cycle change. The flag is then cleared, so the
		// following cycle resets the variable.
		if (isForced) {
			isForced = false;
			return;
		}

		isReady = false;
		// A delay becomes ready again at once, holding the value staged during the last cycle.
		if (isDelay) {
			flip();
		}
	}

	/**
	 * Do computation of the variable.
	 *
	 * @throws ModelException when variable computation fails
	 */
	public void compute() throws ModelException
	{
		// The base version computes nothing; it only requires the value to be ready.
		if (!isReady) {
			throw new ModelException(index, "can't compute variable");
		}
	}

	/**
	 * Update variable delay outputs.
	 */
	protected void flip()
	{
		if (isDelay) {
			value = newValue;
			isReady = true;
		}
	}

	/**
	 * Resolve dependencies until fixpoint reached.
	 *
	 * @param vars list of all variables
	 * @throws ModelException when dependency resolving fails
	 */
	protected void resolveDependencies(Variable[] vars) throws ModelException
	{
	}

	/**
	 * Get string of the variable flags.
	 *
	 * @return string of the variable flags
	 */
	public String getFlags()
	{
		// Eight positions, of which only the first four are used, in the order i, o, c, d. For
		// example, an output delay gives "_o_d____".
		char[] flags = new char[8];

		flags[0] = '_';
		flags[1] = '_';
		flags[2] = '_';
		flags[3] = '_';
		flags[4] = '_';
		flags[5] = '_';
		flags[6] = '_';
		flags[7] = '_';
		if (isInput) {
			flags[0] = 'i';
		}
		if (isOutput) {
			flags[1] = 'o';
		}
		if (isConst) {
			flags[2] = 'c';
		}
		if (isDelay) {
			flags[3] = 'd';
		}

		return new String(flags);
	}

	/**
	 * Set variable flags flags.
	 *
	 * @param flags variable flags flags
	 */
	private void setFlags(String flags)
	{
		// Any letter anywhere in the string sets its flag, and other characters such as '_' or '('
		// are ignored. Flags are only set, never cleared.
		for (int i = 0; i < flags.length(); i++) {
			switch (flags.charAt(i)) {
			case 'i':
				isInput = true;
				break;

			case 'o':
				isOutput = true;
				break;

			case 'c':
				isConst = true;
				break;

			case 'd':
				isDelay = true;
				break;
			}
		}
	}

	/**
	 * Force value of the variable.
	 *
	 * @param forcedValue forced value
	 */
	public void force(boolean forcedValue)
	{
		// Constants cannot be forced.
		if (isConst) {
			return;
		}

		value = forcedValue;
		isReady = true;
		isForced = true;
	}

	/**
	 * Return string representing the variable.
	 *
	 * @return string representing the variable
	 */
	public String toString()
	{
		// The layout matches what the parsing constructor reads, e.g. VAR#   4:  (_o_d____)  "Q1".
		String string = "VAR# " + "  " + index + ":  (" + getFlags() + ")  \"" + name + "\"";

		if (isConst) {
			string += "\tVAL = " ;
			if (value) {
				string += "1" ;
			} else {
				string += "0" ;
			}
		}

		return string;
	}
}
