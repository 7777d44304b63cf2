/*
 * Holds a location that is either a URL or a local File, depending on the constructor used.
 * Callers ask isURL or isFile to pick the matching getter.
 */
package misc;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL or File reference.<br>
 */
public class FileUrl {
    private URL url;
    private File file;

//
// 	Constructors
//
    public FileUrl (URL url) {
		this.url = url;
    }

    public FileUrl (File file) {
		this.file = file;
    }

    public FileUrl (String pathname) {
		this.file = new File (pathname);
    }
    
    /**
     * Resolves child against whichever side the parent holds, so the new instance keeps the
     * parent's kind.
     */
    public FileUrl (FileUrl fileUrl, String child) throws MalformedURLException {
		if (fileUrl.url == null)
	    	this.file = new File (fileUrl.file, child);
		else
	    	this.url = new URL (fileUrl.url, child);
    }

//
//  Methods
//
    public boolean isURL () {
		// Each constructor sets only one of url and file, so at most one of these tests is true.
		if (this.url != null)
	    	return true;
		return false;
    }
    
    public boolean isFile () {
		if (this.file != null)
	    	return true;
		return false;
    }

    public URL getURL () {
		return this.url;
    }

    public File getFile () {
		return this.file;
    }

    public String getPathname () {
		// Valid only for file-backed instances; the URL constructor leaves file unset.
		return this.file.toString();
    }

    public String toString () {
		// A URL, when set, takes precedence over the file.
		return isURL () ? url.toString () : file.toString ();
    }
}
