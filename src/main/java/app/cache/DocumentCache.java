/*
 * Resolves filesystem-style paths to Storage Access Framework DocumentFile objects, falling back
 * to File-backed documents when no tree URI applies. getDocumentFile tries these sources in order:
 * the per-instance path caches, a cached parent folder with the static folder listings, a tree URI
 * from resolveSafPath walked by ensureSubFolders, and finally a content URI made by buildChildUri.
 * Found documents are stored through cacheFileDoc and cacheSingleFileDoc, and every cache map and
 * order list is guarded by the fileDocs monitor. The static listings are only consulted after
 * startDynamicCache has been called with a non-null folder list.
 */
package app.cache;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class DocumentCache extends SafHelper {
    /**
     * Holds only paths that end in fileSeparator; cacheFileDoc puts them here with no size bound,
     * and getCachedDoc reads them.
     */
    private final HashMap<String, DocumentFile> folderDocs = new HashMap<>();
    /**
     * Non-folder path entries, paired with fileOrder, which records first-insertion order so
     * cacheFileDoc can evict the oldest key.
     */
    private final HashMap<String, DocumentFile> fileDocs = new HashMap<>();
    private final ArrayList<String> fileOrder = new ArrayList<>();
    /**
     * Filled by cacheSingleFileDoc, including docs made by fromSingleUri; bounded through
     * singleFileOrder the same way as fileDocs.
     */
    private final HashMap<String, DocumentFile> singleFileDocs = new HashMap<>();
    private final ArrayList<String> singleFileOrder = new ArrayList<>();

    /**
     * Static, so every instance shares it. Each entry maps a file name to its child doc, keyed
     * either by a folder string from startDynamicCache or by a root's URI from getDynamicDoc.
     */
    private static HashMap<String, HashMap<String, DocumentFile>> rootCaches = new HashMap<>();
    /**
     * Set only by startDynamicCache; while false, both dynamic lookups return null without
     * touching rootCaches.
     */
    private static boolean dynamicCacheEnabled = false;

    /**
     * Lists rootDoc once and indexes its children by FileHelper.fileNameOf of each name, so a
     * later child with the same resulting key replaces an earlier one; any listing already under
     * key is replaced.
     */
    private void createDynamicCache(DocumentFile rootDoc, String key) {
        HashMap<String, DocumentFile> cacheDocs = new HashMap<>();

        for (DocumentFile sub : rootDoc.listFiles()) {
            cacheDocs.put(FileHelper.fileNameOf(sub.getName()), sub);
        }
        if (debug) { log("dynamic cache create " + key + " * " + cacheDocs.size());}

        rootCaches.put(key, cacheDocs);
    }

    /**
     * The single-file map and the static listings are left untouched here.
     */
    private void clearCaches() {
        synchronized (fileDocs) {
            folderDocs.clear();
            fileDocs.clear();
            fileOrder.clear();
        }
    }

    /**
     * Keyed by the root's URI, so each root folder has its own listing. The first lookup under
     * a URI lists the folder and later lookups reuse that listing.
     */
    private DocumentFile getDynamicDoc(DocumentFile rootDoc, String name) {
        if(!dynamicCacheEnabled) {
            return null;
        }

        String key = rootDoc.getUri().toString();
        if (debug) { log("check dynamic cache root " + key + " / " + name); }
        if (!rootCaches.containsKey(key)) {
            createDynamicCache(rootDoc, key);
        }
        return getDynamicCached(key, name);
    }

    /**
     * Unlike getDynamicDoc this never builds a listing, so a key with no listing yields null;
     * getDocumentFile passes a folder path string, which only matches folders given to
     * startDynamicCache.
     */
    private DocumentFile getDynamicCached(String key, String name) {
        if(!dynamicCacheEnabled) {
            return null;
        }

        if (rootCaches.containsKey(key)) {
            if (rootCaches.get(key).containsKey(name)) {
                if (debug) {
                    log("dynamic cache get " + key + " / " + name);
                }
                return rootCaches.get(key).get(name);
            }
        }
        return null;
    }

    /**
     * A path ending in fileSeparator is looked up in folderDocs only. A hit that no longer exists
     * is evicted and the search moves on to singleFileDocs, whose hits are returned whether or not
     * they exist, so callers check exists themselves.
     */
    private DocumentFile getCachedDoc(String path, String tag) {
        synchronized (fileDocs) {
            DocumentFile docFile = fileDocs.get(path);
            if (path.endsWith(fileSeparator)) {
                docFile = folderDocs.get(path);
            }
            if (docFile != null) {
                if (docFile.exists()) {
                    log("cache file doc found (" + tag + ")" + path);
                    return docFile;
                }
                else {
                    log("cache file doc found but does not exist (" + tag + ")" + path);
                    removeCached(path);
                }
            }

            DocumentFile singleFile = singleFileDocs.get(path);
            if (singleFile != null) {
                if (!singleFile.exists()) {
                    log("cache single file doc found (" + tag + ")" + path);
                    return singleFile;
                }
                else {
                    log("cache single file doc found but does exist (" + tag + ")" + path);
                    return singleFile;
                }
            }
        }

        log("cache file doc NOT found (" + tag + ") " + path);
        return null;
    }

    /**
     * Takes no lock itself; its shown caller already holds the fileDocs monitor.
     */
    private void removeCached(String path) {
        if (path == null) {return;}
        folderDocs.remove(path);
        fileDocs.remove(path);
        fileOrder.remove(path);
    }

    /**
     * Both kinds of listing are dropped, including those keyed by root URI. The flag is set before
     * the loop, so getDocumentFile calls made while the loop runs can already see listings built
     * for earlier folders; folders that resolve to null are skipped.
     */
    public void startDynamicCache(String[] cacheFolders) {
        rootCaches.clear();
        dynamicCacheEnabled = false;

        if (cacheFolders == null) {
            return;
        }
        dynamicCacheEnabled = true;
        if (debug) { log("dynamic cache start");}

        for(String folder : cacheFolders) {
            DocumentFile rootDoc = getDocumentFile(folder, true);
            if (rootDoc == null) {continue;}
            createDynamicCache(rootDoc,folder);
        }
    }

    /**
     * Returns the document for the parent directory of path, creating missing intermediate
     * folders. partUri[0] is a tree URI and partUri[1] goes through getContentPath;
     * resolveSafPathAlt is tried only when the first lookup gives a blank tree URI.
     */
    DocumentFile findRootDocForCreate(String path) {
        final String pathRoot;
        String[] partUri;

        pathRoot = FileHelper.parentDirOf(path);

        DocumentFile rootDoc = getCachedDoc(pathRoot, "createFolders");
        if (rootDoc != null) {
            log("root doc cache found (for createFolders) " + rootDoc.getUri().toString());
            return rootDoc;
        }
        log("root doc cache NOT found (for createFolders) " + pathRoot);

        partUri = resolveSafPath(pathRoot, "create folders");
        if (StringUtil.isBlank(partUri[0])) {
            partUri = resolveSafPathAlt(pathRoot, "create folders");
        }
        if (!StringUtil.isBlank(partUri[0])) {
            DocumentFile docTemp = DocumentFile.fromTreeUri(appContext, Uri.parse(partUri[0]));
            String tempPath = getContentPath(partUri[1]);
            if (docTemp != null) {
                if (debug) {log("root doc (create folders) " + docTemp.getUri().toString());}
                docTemp = ensureSubFolders(docTemp,tempPath, pathRoot, true);
                if (docTemp != null) {
                    return docTemp;
                }
            }
        }

        if (debug)  {log("no root doc (create folders) " + pathRoot);}
        // Also reached when a tree URI was found but ensureSubFolders returned null.
        return DocumentFile.fromFile(new File(pathRoot));
    }

    /**
     * Walks down from docFile one folder name at a time, taking each from the dynamic listing,
     * then findFile, then createDirectory when allowed. A missing folder with createIfNeeded
     * false, or a failed create, returns null. The final folder is cached under a key derived from
     * pathRoot, not from path.
     */
    protected DocumentFile ensureSubFolders(DocumentFile docFile, String path, String pathRoot, boolean createIfNeeded) {
        path = FileHelper.parentDirOf(path);
        if (StringUtil.isBlank(path)) {
            return docFile;
        }
        DocumentFile cached = null;

        // A cache hit on this key returns before any walk, so a second call with the same pathRoot
        // skips all SAF queries.
        final String folderPath = FileHelper.stripFileScheme(FileHelper.parentDirOf(pathRoot));
        cached = getCachedDoc(folderPath, "ensureSubFolders");
        if (cached != null) {
            return cached;
        }

        String pathFull = FileHelper.parentDirOf(path);

        String subPath = StringUtil.stripPrefixes(pathFull, FileHelper.separator);
        String [] parts = StringUtil.splitArray(subPath, FileHelper.separator);
        // Trailing blank parts are dropped, so parts ["a","b",""] give depth 1 and the loop visits
        // indices 0 and 1; blank parts in between are skipped inside the loop.
        int depth = parts.length-1;
        while (depth >= 0 && StringUtil.isBlank(parts[depth])) {
            depth--;
        }
        log("creating sub folders *" + depth + "(" + parts.length + ") " + path + " " + subPath);
        for (int i = 0; i <=depth; i ++) {
            String name = parts[i];
            log("checking sub folder " + i + "=" + name + "=");
            if (!StringUtil.isBlank(name)) {
                // Keyed by the current folder's URI, so the first lookup in each folder lists it
                // and later segments in it reuse that listing.
                DocumentFile newDoc = getDynamicDoc(docFile, name);
                if (newDoc == null) {
                    newDoc = docFile.findFile(name);
                }
                    if (newDoc == null || !newDoc.exists()) {
                        if (createIfNeeded) {
                            log("creating sub folder " + name + " in " + docFile.getUri().toString());
                            newDoc = docFile.createDirectory(name);
                        } else {
                            log("not creating sub folder " + name + " in " + docFile.getUri().toString());
                            return null;
                        }
                    }
                if (newDoc != null) {
                    docFile = newDoc;
                }
                else {
                    log("failed to create sub folder " + name + " in " + docFile.getUri().toString());
                    return null;
                }
            }
        }
        cacheFileDoc(folderPath, docFile, "ensure sub folders");
        return docFile;
    }

    /**
     * Builds a content URI under the same authority by appending path to the encoded path of
     * documentUri. If documentSegment is absent, it and the last name of the encoded path are
     * appended first, which turns it into a document URI for that root.
     */
    Uri buildChildUri(Uri documentUri, String path) {
        StringBuilder sb = new StringBuilder();
        String uriDocPath;
        char ch;
        int sublen, i;

        sb.setLength(0);
        uriDocPath = documentUri.getEncodedPath();
        sb.append(uriDocPath);
        if (!uriDocPath.contains(documentSegment)) {
            sb.append(documentSegment);
            uriDocPath = documentUri.getEncodedPath();
            sb.append(FileHelper.fileNameOf(uriDocPath));
        }
        // This test uses the original encoded path, not the builder; a %2F is added only if no
        // separator, %2F or %3A is already present.
        if (! path.startsWith(fileSeparator) &&
            ! uriDocPath.endsWith(fileSeparator) && ! uriDocPath.endsWith("%2F") && ! uriDocPath.endsWith("%3A")
           ) {
           sb.append("%2F");
        }
        // append rest of path as encoded
        sublen = path.length();
        // Separators become %2F and percent signs become %25, so "a/50%" appends "a%2F50%25";
        // other characters are copied unencoded.
        for(i = 0; i < sublen; i++) {
            ch = path.charAt(i);
            if (ch == File.separatorChar) {
                sb.append("%2F");
            } else if (ch == '%') {
                sb.append("%25");
            } else {
                sb.append(ch);
            }
        }
        // build the content uri
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority(documentUri.getAuthority());
        builder.encodedPath(sb.toString());
        return builder.build();
    }
        
    /**
     * Tries, in order: a direct File for protected paths, the path cache, the cached parent
     * folder, a tree walk from resolveSafPath, and a URI built from the tree root. Any branch that
     * finds nothing falls back to a File-backed document.
     */
    DocumentFile getDocumentFile(String path, boolean allowDirect) {
        DocumentFile docFile = null;

        // if can create direct, do it first
        if (FileHelper.isProtectedPath(path) && !allowDirect) {
            if (debug) { log("create file direct (data) " + path);}
            return DocumentFile.fromFile(new File(path));
        }

        // file doc
        docFile = getCachedDoc(path, "get doc file");
        if (docFile != null) {
            if (debug) {log("file doc from cache " + path + " " + docFile.getUri().toString());}
            if (docFile.exists()) {
                return docFile;
            }
        }

        // root doc
        final String folderPath = FileHelper.stripFileScheme(FileHelper.parentDirOf(path));
        DocumentFile rootDoc = getCachedDoc(folderPath, "getDocumentFile root");
        if (rootDoc != null) {
            if (path.endsWith(FileHelper.separator)) {
                if (debug) {log("root doc cache used (for folder) " + rootDoc.getUri().toString());}
                return rootDoc;
            }
            String fileName = FileHelper.fileNameOf(path);

            // check dynamic cache
            docFile = getDynamicCached(folderPath, fileName);
            if (docFile != null) {
                if (debug) {
                    log("root doc cache used (via find file) " + rootDoc.getUri().toString());
                }
                cacheFileDoc(path, docFile, "root folder doc");
                return docFile;
            }

            // single doc
            Uri childUri = buildChildUri(rootDoc.getUri(), fileName);
            docFile = DocumentFile.fromSingleUri(appContext, childUri);
            if (docFile != null) {
                if (debug) {
                    log("root doc cache used to generate single file " + fileName + " " + docFile.getUri().toString());
                }
                cacheSingleFileDoc(path, docFile, "single doc from root");
                return docFile;
            }
        }

        final String[] partUri;

        partUri = resolveSafPath(path, "get doc file");
        if (StringUtil.isBlank(partUri[0])) {
            if (debug) {log("create file direct (no tree) " + path);}
            return DocumentFile.fromFile(new File(path));
        }

        DocumentFile docTemp = DocumentFile.fromTreeUri(appContext, Uri.parse(partUri[0]));
        String tempPath = getContentPath(partUri[1]);
        Uri dirUri;

        if (docTemp != null) {
            if (debug) {log("root doc found " + docTemp.getUri().toString());}
            // Nothing is created here, so a missing folder gives null and control drops to the URI
            // built at the next step.
            docTemp = ensureSubFolders(docTemp,tempPath, folderPath, false);
            if (docTemp != null) {
                if (debug) {log("sub Folder doc found " + docTemp.getUri().toString());}
                if (path.endsWith(FileHelper.separator)) {
                    cacheFileDoc(path, docTemp, "sub folder (no file) document");
                    return docTemp;
                }
                String docName = FileHelper.fileNameOf(tempPath);
                docTemp = docTemp.findFile(docName);
            }
            if (docTemp != null) {
                if (debug) {log("create doc from sub folders " + path + " " + docTemp.getUri().toString());}
                cacheFileDoc(path, docTemp, "file from sub folder find");
                return docTemp;
            }
        }

        dirUri = buildChildUri(Uri.parse(partUri[0]), tempPath);
        if (debug) {log("create from uri " + dirUri.toString());}

        // For folder paths a tree document is tried, and it is discarded when its URI differs from
        // dirUri after trailing %2F is stripped and case is ignored.
        if (!tempPath.isEmpty()) {
            if (path.endsWith(FileHelper.separator)) {
                docTemp = DocumentFile.fromTreeUri(appContext, dirUri);
                if (debug) {log("created tree uri " + (docTemp == null ? "(no doc)" : docTemp.getUri().toString()));}
                if (docTemp != null && !StringUtil.stripSuffixes(docTemp.getUri().toString(), "%2F").equalsIgnoreCase(StringUtil.stripSuffixes(dirUri.toString(), "%2F"))) {
                    if (debug) { log("(reset) unmatched tree uri vs " + dirUri);}
                    docTemp = null;
                }
            }
        }
        // Falls back to a single-document URI when there is no doc, or when the tree doc's URI
        // ends in %3A while tempPath is non-empty.
        if (docTemp == null || (docTemp.getUri().toString().endsWith("%3A")) && !tempPath.isEmpty()) {
            docTemp = DocumentFile.fromSingleUri(appContext, dirUri);
            if (docTemp != null) {
                cacheSingleFileDoc(path, docTemp, "single doc from tree");
            }
            if (debug) {log("created single uri " + (docTemp != null ? docTemp.getUri().toString() : "(no doc)"));}
        }

        if (docTemp == null) {
            if (debug) {
                log("create file direct (no doc) " + path);
            }
            return DocumentFile.fromFile(new File(path));
        }
        return docTemp;
    }

    /**
     * Folder paths go to folderDocs unbounded. For file paths, once fileDocs holds more than 250
     * entries, a new path evicts the oldest fileOrder key, so the map stays at most 251. An empty
     * order list makes remove(0) throw, and that exception is swallowed.
     */
    void cacheFileDoc(String path, DocumentFile newDoc, String func) {
        log("cache file doc add (" + func + ")" + path + " " + newDoc.getUri().toString());
        synchronized (fileDocs) {
            if (path.endsWith(fileSeparator)) {
                folderDocs.put(path, newDoc);
                log("cache folder doc added (" + func + ")" + path);
                // cacheSingleFileDoc rejects folder paths, so this call adds nothing.
                cacheSingleFileDoc(path, newDoc, func);
                return;
            }
            if (fileDocs.size() > 250) {
                if (! fileOrder.contains(path)) {
                    try {
                        String oldkey = fileOrder.remove(0);
                        fileDocs.remove(oldkey);
                    } catch (Exception ex) {
                    }
                }
            }
            fileDocs.put(path, newDoc);
            if (!fileOrder.contains(path)) {
                fileOrder.add(path);
            }
            log("cache file doc added (" + func + ")" + path);
            // The same document is also put in singleFileDocs unless its URI ends in %2F; the
            // monitor is reentrant, so the nested lock is fine.
            cacheSingleFileDoc(path, newDoc, func);
        }
    }

    /**
     * Rejects null docs, paths ending in fileSeparator and URIs ending in %2F, then applies the
     * same oldest-first eviction as cacheFileDoc.
     */
    void cacheSingleFileDoc(String path, DocumentFile newDoc, String func) {
        if (newDoc == null) {
            if (debug) {log("cache single file doc NOT added cos no doc (" + func + ") " + path);}
            return;
        }
        if (path.endsWith(fileSeparator) || newDoc.getUri().toString().endsWith("%2F")) {
            if (debug) {log("cache single file doc NOT added cos is folder (" + func + ") " + path + " " + newDoc.getUri().toString());}
            return;
        }
            if (debug) {log("cache single file doc add (" + func + ") " + path + " " + newDoc.getUri().toString());}
        synchronized (fileDocs) {
            if (singleFileDocs.size() > 250) {
                    if (! singleFileOrder.contains(path)) {
                        try {
                            String oldkey = singleFileOrder.remove(0);
                            singleFileDocs.remove(oldkey);
                        } catch (Exception ex) {
                        }
                    }
            }
            singleFileDocs.put(path, newDoc);
            if (!singleFileOrder.contains(path)) {
                singleFileOrder.add(path);
            }
            if (debug) {log("cache single file doc added (" + func + ")" + path);}
        }
    }

    /**
     * The folder and file caches are emptied before the tree is added, so later paths are resolved
     * again; single-file entries and the static listings stay.
     */
    @Override
    public void addToTreeCache(String path, String subfolder) {
        clearCaches();
        super.addToTreeCache(path,subfolder);
    }
}
