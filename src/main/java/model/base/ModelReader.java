/*
 * Line reader for model files, opened over a Reader, File or URL through FormatReader, plus static
 * helpers that parse "NAME = number" statements and plain integers and turn every parse failure
 * into a ModelFormatException.
 */
package model.base;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;

import misc.FormatReader;

public class ModelReader extends FormatReader
{
    public ModelReader(Reader reader) throws IOException
    {
        super(reader);
    }
    
    public ModelReader(File file) throws IOException
    {
        super(file);
    }
    
    public ModelReader(URL url) throws IOException
    {
        super(url);
    }

    public static int parseEquString(String statement, String line, boolean signedValue) throws ModelFormatException
    {
        // e.g.: statement = "INPS", line = "INPS  =  12"

        line = line.trim();

        int iEqu = line.indexOf('=');
        // Rejects a line with no '=', with '=' first (no name) or with '=' last (no value); for
        // example "INPS =" fails because iEqu + 1 equals the trimmed length.
        if (iEqu < 1 || iEqu + 1 == line.length())
            throw new ModelFormatException("statement '" + statement + " =' not found in: " + line);

        String valueString = line.substring(iEqu + 1);
        String statementString = line.substring(0, iEqu).trim();

        if (!statementString.equalsIgnoreCase(statement))
            throw new ModelFormatException("statement '" + statement + " =' not found in: " + line);

        int value = 0;

        try
        {
            value = parseInt(valueString, signedValue);
        }
        catch (ModelFormatException ex)
        {
            // The inner message is replaced so the error names the statement and shows the raw
            // value text.
            throw new ModelFormatException("value of '" + statement + " =' statement is incorrect: " + valueString);
        }

        return value;
    }

    public static int parseInt(String str, boolean signed) throws ModelFormatException
    {
        int value = 0;
        str = str.trim();

        try
        {
            value = Integer.parseInt(str);
            // An unsigned parse sends a negative result down the same NumberFormatException path,
            // so "-3" ends as "invalid number: -3".
            if (!signed && value < 0)
                throw new NumberFormatException();
        }

        catch (NumberFormatException ex)
        {
            throw new ModelFormatException("invalid number: " + str);
        }

        return value;
    }
}
