/*
 * Wraps a Storage Access Framework document as a path-addressed StorageFile. It keeps the path
 * string, the display name and the DocumentFile resolved through the shared SafStorage instance. A
 * trailing separator on the path marks a folder even when no document exists yet. Write paths call
 * ensureFileExists, which creates the document under its parent before a write descriptor or
 * stream is opened; reads open the document URI through the ContentResolver. Listing and renaming
 * try the storage helper or DocumentsContract first, then fall back: to a one-level child listing
 * or plain file io, and to copy-then-delete.
 */
package app.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.RemoteFileEntry;
import com.evvinia.lib.utility.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SafFile implements StorageFile {
    /**
     * Full path used as the lookup and cache key; after the full-path constructor a folder path
     * ends with the separator, which isDirectory and the open methods also read as a folder.
     */
    private String path = "";
    private String name = "";
    /**
     * Document handle for path; createFile swaps it for the newly created document, while renameTo
     * leaves both this field and path unchanged.
     */
    private DocumentFile file;

    /**
     * Joins newName onto newPath with a separator between them when a name is given, else takes
     * the name from the last part of the path; a passed-in document is reused, so callers such as
     * clone skip the lookup.
     */
    SafFile(String newPath, String newName, DocumentFile newFile) {
        path = newPath;

        if (!StringUtil.isBlank(newName)) {
            path = FileHelper.withTrailingSeparator(newPath) + newName;
        }
        name = (!StringUtil.isBlank(newName)) ? newName : FileHelper.fileNameOf(path);

        file = newFile;

        if (newFile == null) {
            file = SafStorage.instance.getDocumentFile(path, false);
        }
    }

    public SafFile(String path, String name) {
        this(path, name, null);
    }

    /**
     * Takes a full path and always looks the document up; if it is a folder the separator is
     * appended, so getParent and renameTo, which build through here, get folder paths in the form
     * isDirectory expects.
     */
    public SafFile(String newPath) {
        // full path
        path = newPath;
        name = FileHelper.fileNameOf(newPath);
        SafStorage dh = SafStorage.instance;
        file = dh.getDocumentFile(path, false);

        if (file.isDirectory() && !path.endsWith(FileHelper.separator)) {
            dh.log("new full path, adding sep, file is directory " + path);
            path = FileHelper.withTrailingSeparator(path);
        }
    }

    @Override
    public SafFile clone() {
        try {
            // The result of super.clone is discarded; the copy is built through the package
            // constructor and shares this object's DocumentFile rather than resolving it again.
            super.clone();
        } catch (Exception ignored) {
        }
        SafFile fn = new SafFile(path, name, file);
        return fn;
    }

    public void release() {
    }

    /**
     * Makes at most one createFile attempt and swallows its errors, so only the second exists()
     * call decides the result that the write paths turn into FileNotFoundException.
     */
    private boolean ensureFileExists() {
        boolean exists = exists();
        if (exists) {
            return true;
        }
        // create empty file
        try {
            SafHelper dh = SafStorage.instance;
            dh.log("create new file if not exists " + path);
            createFile();
        } catch (Exception ignored) {
        }
        // check exists again
        return exists();
    }

    /**
     * Strips the trailing separator first so a folder's parent is the folder above it rather than
     * itself, then cuts just after the last remaining separator; a path with no separator has an
     * empty parent.
     */
    public String getParentPath() {
        String fullName = path;
        String suffix = FileHelper.separator;
        fullName = StringUtil.stripSuffixes(fullName, suffix);

        int i = fullName.lastIndexOf(FileHelper.separator);
        if (i < 0) {
            return "";
        }

        // keep the trailing separator
        fullName = fullName.substring(0, i + 1);
        return fullName;
    }

    public boolean isVirtual() {
        return file.isVirtual();
    }

    /**
     * Resolves path through findRootDocForCreate, the same lookup mkdirs uses; createFile falls
     * back to the parent's document when this returns null.
     */
    private DocumentFile getDocumentFile() {
        SafStorage dh = SafStorage.instance;
        DocumentFile docFile = dh.findRootDocForCreate(path);
        return docFile;
    }

    /**
     * For a folder the parent path is resolved; for a file the file's own path goes through
     * getDocumentFile. renameTo compares and moves with the URIs from this method on both sides,
     * so both must resolve the same way.
     */
    private DocumentFile getParentDocumentFile() {
        SafStorage dh = SafStorage.instance;
        DocumentFile docFile = (isDirectory())
                ? dh.findRootDocForCreate(getParentPath())
                : getDocumentFile();

        return docFile;
    }

    @Override
    public int compareTo(StorageFile storageFile) {
        return getPath().compareTo(storageFile.getPath());
    }

    @Override
    public boolean canRead() {
        return file.canRead();
    }

    @Override
    public boolean delete() {
        // Any exception from the document is logged and reported as false instead of being thrown.
        try {
            SafHelper dh = SafStorage.instance;
            dh.log("delete " + path);
            return file.delete();
        } catch (Exception ex) {
            SafStorage.instance.log("delete failed:" + ex.getMessage());
            return false;
        } finally {
            release();
        }
    }

    @Override
    public StorageFile getParent() {
        // Builds the parent through the full-path constructor, which looks it up again and adds
        // the trailing separator when it is a folder.
        String newPath = getParentPath();
        StorageFile file = new SafFile(newPath);
        return file;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public FileReader openReader() throws IOException {
        SafHelper dh = SafStorage.instance;
        // Checks run in order: helper initialised, not a folder, document exists; only then is a
        // read-only descriptor opened, and a read-only mode never triggers file creation.
        if (!dh.initialized) throw new IOException("Storage not initialised");

        if (file.isDirectory() || path.endsWith(FileHelper.separator)) {
            throw new FileNotFoundException("path is a directory");
        }
        if (!exists()) {
            throw new FileNotFoundException("file does not exist");
        }

        FileReader r;
        int mode = ParcelFileDescriptor.MODE_READ_ONLY;
        ParcelFileDescriptor fileDescriptor = openFileDescriptor2(mode);

        r = new FileReader(fileDescriptor.getFileDescriptor());
        return r;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor2(int mode) throws FileNotFoundException {
        SafHelper dh = SafStorage.instance;
        if (!dh.initialized) throw new FileNotFoundException("Storage not initialised");

        if (file.isDirectory() || path.endsWith(FileHelper.separator)) {
            throw new FileNotFoundException("path is a directory");
        }

        // Maps ParcelFileDescriptor flags onto a ContentResolver mode string. MODE_READ_WRITE
        // contains the MODE_WRITE_ONLY bit, so both give "rw"; MODE_READ_ONLY leaves it clear and
        // gives "r".
        String modeString = "";
        if ((mode & ParcelFileDescriptor.MODE_WRITE_ONLY) == 0) {
            modeString += "r";
        } else {
            modeString += "rw";
        }

        if ((mode & ParcelFileDescriptor.MODE_APPEND) != 0) {
            // "rwa" is not an accepted mode, appending needs "wa"
            modeString = "wa";
        } else if ((mode & ParcelFileDescriptor.MODE_TRUNCATE) != 0 && modeString.equals("rw")) {
            // Truncation is only added to a read-write mode; since MODE_APPEND is tested first,
            // append wins when both flags are set.
            modeString = "rwt";
        }

        // Every mode other than plain "r", including "wa", creates the document first, so opening
        // for append also creates a missing file.
        if (!modeString.equals("r")) {
            // file must exist before it can be written
            boolean b = ensureFileExists();
            if (!b) throw new FileNotFoundException("unable to create empty file");
        }

        ParcelFileDescriptor fileDescriptor =
                dh.getResolver().openFileDescriptor(file.getUri(), modeString);
        return fileDescriptor;
    }

    @Override
    public boolean createFile() throws IOException {
        // Returns true at once if the document exists. Otherwise mkdirs prepares the folders, then
        // the new document is created under the document resolved for this path, or under the
        // parent's document if that lookup returns null, with the MIME type looked up for the
        // current URI.
        boolean r = false;
        if (exists()) return true;

        // file does not exists
        SafStorage dh = SafStorage.instance;
        dh.log("creating file " + path);
        // ensure parent folders exist
        mkdirs();

        String parentPath = FileHelper.parentDirOf(path);

        dh.log("creating file " + parentPath + " >> " + path);
        // An empty parent leaves nothing to create under, and a parent equal to the path means the
        // path is treated as a folder; both stop before any document is created.
        if (parentPath.isEmpty()) return false;
        if (parentPath.equals(path)) return true;

        String mime = FileHelper.getMimeType(dh.getResolver(), file.getUri());
        DocumentFile docFile = getDocumentFile();
        docFile = (docFile == null) ? ((SafFile) getParent()).file : docFile;

        dh.log("creating file " + name + " , " + mime + " , " + docFile.getUri());
        DocumentFile createdFile = docFile.createFile(mime, name);
        // The created document replaces file and is cached under path; the result still goes
        // through exists(), so a document with no modification time counts as a failure.
        if (createdFile != null) {
            file = createdFile;
            dh.cacheFile(path, file, "create new file");
            r = exists();

        }

        return r;
    }

    @Override
    public boolean isDirectory() {
        // A trailing separator alone makes a path a folder, even before any document exists.
        return file.isDirectory() || path.endsWith(FileHelper.separator);
    }

    @Override
    public boolean mkdirs() {
        SafStorage dh = SafStorage.instance;
        dh.log("mkdirs " + path);
        // Success means only that findRootDocForCreate returned a document for the path.
        return dh.findRootDocForCreate(path) != null;
    }

    @Override
    public OutputStream openOutputStream2() throws FileNotFoundException {
        SafHelper dh = SafStorage.instance;
        if (!dh.initialized) throw new FileNotFoundException("Storage not initialised");

        if (file.isDirectory() || path.endsWith(FileHelper.separator)) {
            throw new FileNotFoundException("path is a directory");
        }
        // create if not exists
        boolean canCreate = ensureFileExists();
        if (!canCreate) throw new FileNotFoundException("unable to create empty file");

        // The single-argument openOutputStream uses the resolver's default "w" mode;
        // openOutputStreamMode picks "w" or "wa" explicitly.
        OutputStream stream = dh.getResolver().openOutputStream(file.getUri());
        return stream;
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public FileWriter openWriter(boolean append) throws IOException {
        int mode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE;
        if (append) {
            mode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_APPEND;
        }
        // With append the mode becomes "wa" in openFileDescriptor2; without it, "rwt".
        return new FileWriter(openFileDescriptor2(mode).getFileDescriptor());
    }

    @Override
    public List<RemoteFileEntry> listEntries(boolean recurse, String searchRegEx) {
        // Returns the helper's listing when it is non-empty; an empty or failed listing falls
        // through to a one-level listing of the document's children, and if that throws, to
        // FileDocument on the same path.
        List<RemoteFileEntry> entries = new ArrayList<>();
        if (!isDirectory()) return entries;

        List<RemoteFileEntry> folders = null;
        String folder = FileHelper.parentDirOf(path);
        try {
            SafStorage dh = SafStorage.instance;
            folders = dh.listFiles(getDocumentFile().getUri(), folder, recurse, searchRegEx);
            DebugLog.logDebug("saf", "list traverse files returned * " + folders.size());
        } catch (Exception e) {
            SafStorage.instance.log("list traverse error " + e.getMessage());
        }
        // An empty folder also takes the fallback, since a size of 0 is handled like a failed
        // listing.
        if (folders != null && folders.size() > 0) {
            return folders;
        }
        // need to use fallback
        List<RemoteFileEntry> files = new ArrayList<>();
        folders = new ArrayList<>();

        try {
            DocumentFile f = getDocumentFile();
            DocumentFile[] listedFiles = f.listFiles();
            DebugLog.logDebug("saf", "list files returned * " + files.size());

            // Children are read one level deep; recurse does not descend here, it only decides at
            // the end whether folders are returned.
            for (int i = 0; i < listedFiles.length; i++) {
                DocumentFile df = listedFiles[i];
                String n = df.getName();
                String fn = folder + n;
                RemoteFileEntry me = new RemoteFileEntry();
                me.docId = df.getUri().toString();
                me.name = df.getName();
                me.mimeType = df.getType();
                me.length = df.length();
                me.lastModified = df.lastModified();
                me.folder = folder;

                // With a filter, String.matches needs the whole name to match the expression, not
                // just part of it; children that are filtered out are not cached either.
                if (StringUtil.isBlank(searchRegEx)) {
                    // no filter, can include
                } else {
                    if (!me.name.matches(searchRegEx)) {
                        // searched but does not match
                        continue;
                    }
                }

                // Folder entries get a trailing separator on their cache key, matching the path
                // form used for folders elsewhere.
                if (df.isDirectory()) {
                    me.isDirectory = true;
                    fn = FileHelper.withTrailingSeparator(fn);
                    folders.add(me);
                } else {
                    files.add(me);
                }

                SafStorage.instance.cacheFile(fn, df, "listed files");
            }
        } catch (Exception ex) {
            // fall back to system io listing
            DebugLog.logError("saf", "list error use system io" + ex.getMessage());

            // If the document listing throws, plain file io lists the same path, and the name
            // filter is passed on.
            FileDocument fd = new FileDocument(path);
            return fd.listEntries(recurse, searchRegEx);
        }
        // With recurse, folders are placed before files; without it, folders are dropped and only
        // files are returned.
        if (recurse) {
            files.addAll(0, folders);
        }
        return files;
    }

    @Override
    public boolean exists() {
        // A document reporting a modification time of 0 counts as missing, which also decides the
        // results of createFile and ensureFileExists.
        return file.exists() && file.lastModified() > 0;
    }

    @Override
    public StorageFile[] listFiles() {
        SafHelper dh = SafStorage.instance;
        dh.log("list files for " + path);
        // Always lists with recurse true and no filter, so in the fallback folders come first.
        // Each entry becomes a new SafFile from parentPath and the entry name, which looks its
        // document up again and adds no trailing separator to folders.
        List<RemoteFileEntry> entries = listEntries(true, null);

        StorageFile[] r = new StorageFile[entries.size()];
        String parentPath = FileHelper.parentDirOf(path);

        for (int i = 0; i < entries.size(); i++) {
            RemoteFileEntry e = entries.get(i);
            StorageFile f = new SafFile(parentPath, e.name);
            r[i] = f;
        }
        return r;
    }

    @Override
    public InputStream openInputStream2() throws FileNotFoundException {
        SafHelper dh = SafStorage.instance;
        if (!dh.initialized) throw new FileNotFoundException("Storage not initialised");

        if (file.isDirectory() || path.endsWith(FileHelper.separator)) {
            throw new FileNotFoundException("path is a directory");
        }

        // Unlike openReader there is no existence check; a missing document surfaces as the
        // resolver's FileNotFoundException.
        InputStream stream = dh.getResolver().openInputStream(file.getUri());
        return stream;
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    @Override
    public boolean renameTo(StorageFile destFile) {
        // A destination of another StorageFile type is re-resolved by its path. The source must
        // exist, and moving a file onto a folder targets a file of the same name inside it. This
        // object keeps its old path and document afterwards.
        SafFile destFileSaf = (destFile instanceof SafFile) ? (SafFile) destFile : null;
        // a non-SAF destination is looked up by its path
        destFileSaf = (destFileSaf == null) ? new SafFile(destFile.getPath()) : destFileSaf;

        if (destFileSaf == null) {
            SafStorage.instance.log("cannot rename (other is not SAF)");
            return false;
        }

        SafHelper dh = SafStorage.instance;
        dh.log("rename " + path + ">" + destFileSaf.path);

        // check if fileName is the same as target
        if (path.equals(destFileSaf.path)) return true;

        release();
        destFileSaf.release();

        // source must exist for rename
        boolean exists = exists();
        if (!exists) return false;

        // if destination is a directory, add source file name
        if (destFileSaf.isDirectory() && !isDirectory()) {
            destFileSaf = new SafFile(
                    FileHelper.withTrailingSeparator(destFileSaf.path)
                    , name
            );
            dh.log("renaming to dest folder " + destFileSaf.getPath());
        }
        // remove an existing virtual destination
        if (destFileSaf.isVirtual() && destFileSaf.exists()) {
            destFileSaf.delete();
        }
        // Same parent and same name counts as done; same parent with a new name uses
        // renameDocument; same name with a different parent uses moveDocument, which needs API 24.
        // A change of both name and parent tries neither and goes to the copy.
        Uri parentUri = getParentDocumentFile().getUri();
        Uri destUri = destFileSaf.getParentDocumentFile().getUri();// folder uri
        dh.log("renaming source parent " + name + " , " + parentUri.toString());
        dh.log("renaming dest parent " + destFileSaf.name + " , " + destUri.toString());

        boolean renamed = false;
        ContentResolver r = dh.getResolver();
        if (r != null) {
            if (parentUri.toString().equals(destUri.toString())) {
                if (destFileSaf.name.equals(name)) {
                    renamed = true;
                } else {
                    try {

                        Uri newUri = DocumentsContract.renameDocument(r, file.getUri(), destFileSaf.name);
                        renamed = (newUri != null);
                    } catch (Exception ex3) {
                        SafStorage.instance.log("contract rename error: " + ex3.getMessage());
                    }
                    SafStorage.instance.log("renamed via contract rename " + renamed);
                }
            }
            if (!renamed && destFileSaf.name.equals(name)) {
                if (StringUtil.isSdkAtLeast(Build.VERSION_CODES.N)) {//24

                    SafStorage.instance.log("rename attempt change of parent folder only");
                    try {
                        Uri newUri = DocumentsContract.moveDocument(r, file.getUri(), parentUri, destUri);
                        renamed = (newUri != null);
                    } catch (Exception ex2) {
                        SafStorage.instance.log("contract move error: " + ex2.getMessage());
                    }
                    SafStorage.instance.log("renamed via contract move " + renamed);
                }
            }
        }

        if (!renamed) {
            // Folders cannot be copied this way, so a folder rename that the contract calls did
            // not complete stops here.
            boolean isDir = file.isDirectory() || destFileSaf.isDirectory();
            if (isDir) {
                SafStorage.instance.log("cannot rename folders via copy");
                return false;
            }

            // copy and delete a file instead
            renamed = FileHelper.streamCopy(this, destFileSaf, true);
            dh.log("rename copy returned " + renamed);
            if (renamed) {
                // delete source
                dh.log("rename copy returned true, deleting this file");
                delete();
            }
        }

        if (renamed) {
            release();
            destFileSaf.release();
        }
        return renamed;
    }

    @Override
    public boolean setLastModified2(long unixTime) {
        // Tries java.io.File on the path first, then the provider's COLUMN_LAST_MODIFIED. Each
        // step counts only if lastModified() then reads back exactly the given value, so the time
        // is in the milliseconds File.setLastModified takes; only the provider step needs an
        // initialised helper.
        SafHelper dh = SafStorage.instance;
        try {
            File ioFile = new File(path);
            if (ioFile.setLastModified(unixTime)) {
                long newTs = lastModified();
                if (newTs == unixTime) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }

        try {
            // set the timestamp through the content provider
            if (!dh.initialized) return false;

            ContentValues values = new ContentValues();
            values.put(DocumentsContract.Document.COLUMN_LAST_MODIFIED, unixTime);
            ContentResolver r = dh.getResolver();
            int u = r.update(file.getUri(), values, null, null);
            dh.log("timestamp updated *" + u);

            long newTs = lastModified();
            if (newTs == unixTime) {
                return true;
            }
        } catch (Exception ex) {
            SafStorage.instance.log("timestamp updated error: " + ex.getMessage());
        }
        return false;
    }

    @Override
    public String toString() {
        return getPath();
    }

    @Override
    public OutputStream openOutputStreamMode(boolean append) throws FileNotFoundException {
        // Same checks and file creation as openOutputStream2, but with an explicit mode: "wa"
        // appends, "w" is a plain write.
        SafHelper dh = SafStorage.instance;
        if (!dh.initialized) throw new FileNotFoundException("Storage not initialised");

        if (file.isDirectory() || path.endsWith(FileHelper.separator)) {
            throw new FileNotFoundException("path is a directory");
        }
        // create if not exists
        boolean canCreate = ensureFileExists();
        if (!canCreate) throw new FileNotFoundException("unable to create empty file");

        String mode = (append) ? "wa" : "w";
        OutputStream stream = dh.getResolver().openOutputStream(file.getUri(), mode);
        return stream;
    }

}
