/*
 * Wraps java.io.File behind the StorageFile interface so plain filesystem paths can be handled
 * like other storage documents. Most methods delegate directly to File or to java.io streams.
 * listEntries turns a directory listing into RemoteFileEntry records, optionally filtered by a
 * regular expression.
 */
package app.cache;

import android.os.ParcelFileDescriptor;

import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.RemoteFileEntry;
import com.evvinia.lib.utility.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileDocument implements StorageFile {
    private File file = null;

    private FileDocument(File f) {
        file = f;
    }

    public FileDocument(String pathname) {
        file = new File(pathname);
    }

    public FileDocument(String pathname, String filename) {
        file = new File(pathname, filename);
    }

    /**
     * Orders by absolute path string, which is case-sensitive and lexicographic.
     */
    @Override
    public int compareTo(StorageFile another) {
        return getPath().compareTo(another.getPath());
    }

    @Override
    public boolean canRead() {
        return file.canWrite();
    }

    @Override
    public boolean delete() { return file.delete(); }

    /**
     * File.getParent returns null for a root-level file, and the File(String) constructor throws
     * NullPointerException on null.
     */
    @Override
    public StorageFile getParent() { return new FileDocument(file.getParent()); }

    @Override
    public String getPath() { return file.getAbsolutePath(); }

    @Override
    public boolean exists() { return file.exists(); }

    /**
     * Returns an empty array for a non-directory, and also when File.listFiles returns null
     * because of an I/O or permission failure.
     */
    @Override
    public StorageFile[] listFiles() {
        if (!isDirectory()) { return new StorageFile[0]; }
        File[] files = file.listFiles();
        if (files == null) { return new StorageFile[0]; }
        StorageFile[] docFiles = new StorageFile[files.length];
        for (int i = 0; i < files.length; i ++) {
            docFiles[i] = new FileDocument(files[i]);
        }

        return docFiles;
    }

    @Override
    public InputStream openInputStream2() throws FileNotFoundException { return new FileInputStream(file); }

    @Override
    public OutputStream openOutputStream2() throws FileNotFoundException { return new FileOutputStream(file); }

    @Override
    public OutputStream openOutputStreamMode(boolean append) throws FileNotFoundException { return new FileOutputStream(file, append); }

    @Override
    public FileReader openReader() throws IOException { return new FileReader(file); }

    @Override
    public FileWriter openWriter(boolean append) throws IOException { return new FileWriter(file, append); }

    @Override
    public long length() { return file.length(); }

    @Override
    public long lastModified() { return file.lastModified(); }

    @Override
    public ParcelFileDescriptor openFileDescriptor2(int mode) throws FileNotFoundException { return ParcelFileDescriptor.open(file, mode); }

    @Override
    public boolean setLastModified2(long modified) { return file.setLastModified(modified); }

    /**
     * The destination must be a FileDocument; any other StorageFile throws ClassCastException.
     */
    @Override
    public boolean renameTo(StorageFile destination) { return file.renameTo(((FileDocument) destination).file); }

    /**
     * Returns true for any existing path, including a regular file.
     */
    @Override
    public boolean mkdirs() {
        if (file.exists()) { return true; }
        return file.mkdirs();
    }

    @Override
    public boolean createFile() throws IOException { return file.createNewFile(); }

    @Override
    public String getName() { return file.getName(); }

    @Override
    public boolean isDirectory() { return file.isDirectory(); }

    /**
     * pattern is a Java regular expression that must match the whole name, and a blank pattern
     * keeps every entry. mimeType starts as the file extension and is replaced by the directory
     * type for folders.
     */
    @Override
    public List<RemoteFileEntry> listEntries(boolean folderOnTop, String pattern) {
        RemoteFileEntry rfe;
        String folderPath = null;

        List<RemoteFileEntry> subs = new ArrayList<>();
        List<RemoteFileEntry> subfolders = new ArrayList<>();

        if (!isDirectory()) {
            return subs;
        }
        folderPath = getPath();
        // The trailing separator lets each entry's folder be joined directly with its name.
        folderPath = FileHelper.withTrailingSeparator(folderPath);
        File[] files = this.file.listFiles();
        if (files == null) {
            DebugLog.logDebug("file","no files found in path " + file.getAbsolutePath());
            (new Exception("")).printStackTrace();
            return subs;
        }

        for (int i = 0; i < files.length; i++) {
            File newPath = files[i];
            rfe = new RemoteFileEntry();
            rfe.name = newPath.getName();
            rfe.length = newPath.length();
            rfe.lastModified = newPath.lastModified();
            rfe.mimeType = FileHelper.extensionOf(rfe.name);
            rfe.docId = newPath.getAbsolutePath();
            rfe.folder = folderPath;

            if (StringUtil.isBlank(pattern) || rfe.name.matches(pattern)) {
                if (newPath.isDirectory()) {
                    rfe.isDirectory = true;
                    rfe.mimeType = "vnd.android.document/directory";
                    subfolders.add(rfe);
                } else {
                    subs.add(rfe);
                }
            }
        }
        if (folderOnTop) {
            // Inserting at index 0 keeps folders in listing order ahead of all files.
            subs.addAll(0,subfolders);
        }
        return subs;
    }

    @Override
    public String toString()
    {
        return getPath();
    }
}
