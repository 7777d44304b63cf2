package misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Service class for reading and parsing some files, which parts begin with a  
 * definite symbol and physically take one line.<br>
 * Splits each line into tokens, which are character sequences without 
 * internal delimeters.<br>
 * All the lines beginning with a comment specifier are skipped.<br>
 * Optionally a file part can be enclosed to a pair of block delimeters.<br>
 * The default comment qualifier is ';', the default delimeters between
 * the file parts are ' ', '\t', '\n', '\r', '\f'.
 */
public class FormatReader extends BufferedReader {

// 	Private Definitions
    
    // String, which was read last.
    private String readStr;
    
    // Tokenizer. Divides the string readStr into tokens, using a set of
    // delimeters.
    private StringTokenizer st;  
    
    // Comment qualifier. Default is ';'.                
    private char comment;                   
    
    // String, containing standard delimeters: ' ', '\t', '\n', '\r', '\f'.               
    private String delimeters;              
    
    // Count of tokens that are got last.
    private int tokensCount = 0;
    
    // Tokens, that are got last
    private String [] tokens;
    
    // Reading lines count.
    private int lineCount;

    // Symbol, qualifying a beginning of a block.
    private char blockStarts = '{';
    
    // Symbol, qualifying an ending of a block.
    private char blockEnds = '}';

    // Vector of strings, readed from a some block.
    private Vector block = null;

    // Vector of registered listeners for this reader.
    private static Vector listeners = null;
   
    // default comment qualifier   
    private final static char defaultComment = ';';   
    
    // default delimeters
    private final static String defaultDelimeters = " \t\n\r\f";                       




//  ================================================================================
//  Constructors
// =================================================================================


    public FormatReader(FileUrl fileUrl) throws IOException {
		this(fileUrl, defaultComment, defaultDelimeters);
    }

    public FormatReader(FileUrl fileUrl, char comment, String delimeters) throws IOException {
		this (fileUrl.isFile()? 
					new FileReader(fileUrl.getFile()) :
					new InputStreamReader(fileUrl.getURL().openStream()),
	  	  	  comment, delimeters);
	    processEvent (fileUrl);
	}

	public FormatReader(File f) throws IOException {
		this(new FileReader(f));
	}

	public FormatReader(URL url) throws IOException {
		this(new InputStreamReader(url.openStream()));
	}

	public FormatReader(Reader r) {
		this(r, defaultComment, defaultDelimeters);
	}

	public FormatReader(Reader r, char comment, String delimeters) {
		super(r);
		this.comment = comment;             
		this.delimeters = delimeters;                 
		lineCount=0;
		this.tokens = new String [0];
	}


// =========================================================================
//  public methods
// =========================================================================

    /** Reads a line and increments the line count. */
    public String readLine() throws IOException {
    	// Counts every physical line, including comments, blanks and the final null read at EOF;
    	// error messages report this count.
    	lineCount++;
        return readStr = super.readLine();
    }

    /** Reads a file part, where block qualifiers are located at a beginning and 
    an ending of the part.<br> These qualifying "{" and "}" are not 
    stored in the read block.<br> The block is null in EOF case.<br> Throws IOException
    in each parsing error. */
    public void readBlock() throws IOException {
		// Stays null only if EOF comes before any significant line.
		block = null;
		String s;
		
		if ((s = readSignificantLine())==null)
			return;
		
		// The block start must be the first character of the first significant line; the rest of
		// that line is ignored.
		if (s.charAt(0)!=blockStarts)
	    	throw new IOException("Line " + lineCount + ", " + blockStarts + " expected...");
	    
		block = new Vector(10, 20);
	    
		// A line starting with the block end closes the block, and any text after it is dropped.
		// Stored lines are already trimmed and stripped of comments.
		while ((s = readSignificantLine())!=null && s.charAt(0)!=blockEnds)
	    	block.addElement(s);

		// EOF before the closing symbol is a parse error.
		if (s==null)
	    	throw new IOException("Line " + lineCount + ", " + blockEnds + " expected...");
    }


    /** Returns null in EOF case.<br> Otherwise readLine() method is called until a 
    non-empty line is received. Lines that begin with the comment symbol are regarded 
    as comments, so they are not returned; trailing comments are cut off. */
    public String readSignificantLine() throws IOException {
    	// Clearing the tokenizer makes getTokens() and countTokens() tokenize the new line instead
    	// of the previous one.
    	st = null;
    	int i;
    	while ((readStr=readLine())!=null) {
    		// indexOf gives 0 for a comment line, which is skipped whole, and -1 when there is no
    		// comment. A positive index cuts a trailing comment, so "a b ; x" becomes "a b".
    		if ((i=readStr.indexOf(comment))!=0) {
    			if (i > 0) 
    				readStr = readStr.substring(0,i);
    			readStr = readStr.trim();
	
    			if (readStr.length()>0 && i!=0) {
    				return readStr;  
    			}
    		}
    	} 
    	return null;
    }
    

    /** Calls readSignificantLine() method and tokenizes current line to 
    words. */
    public int tokenizeSignificantLine() throws IOException {
		// At EOF readStr is null, so this returns 0.
		readSignificantLine();
		return tokenizeCurrentLine();                
    }                                           

    /** Returns count of tokens in current line */
    public int countTokens() {
		// Tokenizes lazily, because readSignificantLine() clears st.
		if (st == null) tokenizeCurrentLine();
		return tokensCount;              
    }


    /** Reads block of lines and returns all read lines like array. */
    public String [] readLines() throws IOException {
		readBlock();
		return getLines();
    }

    /** Returns lines of the block that are got last. */
    public String [] getLines() {
		if (block == null) return null;
	
		String [] block = new String [this.block.size()];
	
		for (int i = 0; i < block.length; i++)
	    	block[i] = (String)this.block.elementAt (i);
	    
		return block;
    }

    public String[] getTokens () {
		if (st == null)
	    	tokenizeCurrentLine();
	
		return tokens;
    }

    /** Sets comment symbol. Default is ';'. */
    public void setComment(char ch) {
		comment = ch;
    }
    
    /** Sets new set of delimeters, which separates tokens. */
    public void setDelimeters(String delimeters) {
		this.delimeters = delimeters;
    }

   /** Sets new block delimeters. */
    public void setBlockQualifier(char begin, char end) {
		this.blockStarts = begin;
		this.blockEnds = end;
    }

    public String getLine () {
		return readStr; }
    public int getLineCount () {
		return lineCount; }
    /**
     * True only after a read has returned null; before the first read it is false.
     */
    public boolean isEOF () {
		if (readStr == null && lineCount > 0)
	    	return true;
		return false;
    }

    /**
     * Listeners are static, so every reader shares them. Only the FileUrl constructor notifies
     * them, after the stream is opened.
     */
    public static void addReaderListener (FormatReaderListener l) {
		if (listeners == null)
	    	listeners = new Vector (5, 5);
		listeners.addElement (l);
    }

    /**
     * Requires an earlier addReaderListener call, since the list is created there.
     */
    public static void removeReaderListener (FormatReaderListener l) {
		listeners.removeElement (l);
    }                                 


// ============================================================================
//  non public methods
// =============================================================================
    protected void processEvent (FileUrl resource) {
		if (listeners == null)
	    	return;
	
		for (int i = 0; i < listeners.size (); i++)
	    	((FormatReaderListener)listeners.elementAt (i))
	    					.resourceOpened (resource);
    }


    private int tokenizeCurrentLine() {
		// A null line (EOF) yields zero tokens rather than an exception.
		if (readStr == null)  st = new StringTokenizer (new String(), this.delimeters);
		else st = new StringTokenizer (readStr, this.delimeters);
	
		tokensCount = st.countTokens();
		tokens = new String [tokensCount];
	
		for (int i = 0; i < tokens.length; i++)
	    	tokens[i] = st.nextToken().trim();
	    
		return tokensCount; 
    }
}
