package misc;

/**
* Interface for notification that a file was opened for reading its contents.
*/

public interface FormatReaderListener {
    // to be called when a resource is opened (for reading)
    public void resourceOpened (FileUrl resource);
}
