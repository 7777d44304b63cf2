package model.base;

public class ModelFormatException extends ModelException

{
    private static final long serialVersionUID = -55359021554362704L;

    public ModelFormatException(String mess)
    {
        super(mess);
    }

    /**
     * Prefixes the message with a line number, e.g. "Error (line 12): ..."; readModel uses this
     * form to locate format errors.
     */
    public ModelFormatException(int lineNo, String mess)
    {
        super("Error (line " + lineNo + "): " + mess);
    }

    public ModelFormatException(String mess, Exception source)
    {
        super(mess, source);
    }
}
