/*
 * Declares the file operations that SafFile implements, with Comparable for ordering; the two
 * default methods only forward to openInputStream2 and listEntries.
 */
package app.cache;

import android.os.ParcelFileDescriptor;

import com.evvinia.lib.utility.RemoteFileEntry;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface StorageFile extends Comparable<StorageFile> {
    boolean canRead();

    boolean delete();

    StorageFile getParent();

    String getPath();

    FileReader openReader() throws IOException;

    String getName();

    /**
     * mode takes ParcelFileDescriptor flags, which SafFile turns into a ContentResolver mode
     * string.
     */
    ParcelFileDescriptor openFileDescriptor2(int mode) throws FileNotFoundException;

    boolean createFile() throws Exception;

    boolean isDirectory();

    boolean mkdirs();

    OutputStream openOutputStream2() throws FileNotFoundException;

    long length();

    FileWriter openWriter(boolean append) throws IOException;

    List<RemoteFileEntry> listEntries(boolean recurse, String searchRegEx);

    boolean exists();

    StorageFile[] listFiles();

    InputStream openInputStream2() throws FileNotFoundException;

    long lastModified();

    boolean renameTo(StorageFile destFile);

    boolean setLastModified2(long unixTime);

    OutputStream openOutputStreamMode(boolean append) throws FileNotFoundException;

    default InputStream openInputStream() throws FileNotFoundException {
        return openInputStream2();
    }

    /**
     * foldersToo is passed on as recurse; in SafFile's fallback listing that flag only controls
     * whether folders are included.
     */
    default List<RemoteFileEntry> listFiles(boolean foldersToo, String searchRegEx) {
        return listEntries(foldersToo, searchRegEx);
    }

}
