/*
 * Imports item records from a text or XML file into the shelf database, then copies the matching
 * images. readImportFile reads the first line to pick a file type, reopens the source and hands it
 * to a FileParser or XmlParser set up for that type. saveImport walks the job's cursor, or reads
 * the file again, calling importNextRow for each row. importNextRow resolves context, resolver and
 * database and calls importRow, which inserts or updates one item and records the row's id and the
 * new item id in job.imageRefs. importImages then copies each referenced image under the new id,
 * and the static importGeneration counter lets a newer read or save thread stop older ones.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.net.Uri;

import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.RemoteFileEntry;
import com.evvinia.lib.utility.StringUtil;
import app.cache.StorageFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.InputSource;

public class ImportTasks {
    /**
     * Incremented each time a read or save thread starts. A CopyProgress whose generation no
     * longer matches belongs to a superseded run, and the checks in readImportFile and
     * importNextRow stop it. It is volatile so that worker threads see each new value.
     */
    public static volatile int importGeneration=0;
    /**
     * These two-byte prefixes are compared only against the first two bytes of a file, in
     * encodingFromBom.
     */
    public static final byte[] BOM_UTF8=new byte[]{(byte)0xEF, (byte)0xBB};
    public static final byte[] BOM_UTF16_BE=new byte[]{(byte)0xfe, (byte)0xff};
    public static final byte[] BOM_UTF16_LE=new byte[]{(byte)0xff, (byte)0xfe};
    public static final byte[] BOM_UNKNOWN=new byte[]{(byte)0xfd, (byte)0xfd};

    /**
     * Opens its own stream, reads up to two bytes and maps them through encodingFromBom, returning
     * 16, 8 or 0. Any exception while opening or reading yields 0, so the caller keeps its chosen
     * encoding. The stream is closed here because readImportFile opens the file again.
     */
    private static int readBomBytes(StorageFile file){
        InputStream stream=null;
        int res=0;
        try{
            stream=file.openInputStream2();
            byte[] test=new byte[2];
            // A short read leaves the unread slots of the array at zero.
            stream.read(test,0,2);
            res=encodingFromBom(test);
        }catch(Exception e){
            res=0;
        }finally{
        	if(stream!=null){
        		try {
					stream.close();
				} catch (IOException e) {
				}
        	}
        }
        return res;
    }
    /**
     * Returns 16 for either UTF-16 byte order or the BOM_UNKNOWN pair, 8 for the BOM_UTF8 pair,
     * and 0 otherwise, including for a null or too-short array. For example, bytes FF FE match
     * BOM_UTF16_LE and give 16.
     */
    private static int encodingFromBom(byte[] test){
        int res=0;
        if(test==null || test.length<2)
            return res;
        if(test[0]==BOM_UTF16_BE[0] && test[1]==BOM_UTF16_BE[1])
            res=16;
        if(test[0]==BOM_UTF16_LE[0] && test[1]==BOM_UTF16_LE[1])
            res=16;
        if(test[0]==BOM_UNKNOWN[0] && test[1]==BOM_UNKNOWN[1])
            res=16;
        if(test[0]==BOM_UTF8[0] && test[1]==BOM_UTF8[1])
            res=8;
        DebugLog.logDebug("READ IMPORT FILE", "start="+test[0]+","+test[1]+" = "+res);
        return res;

    }
    /**
     * Creates a settings column for each enabled field that has no column id yet, and stores the
     * new id and type back on the field so importRow can map values to column names. Fields named
     * _id_ are disabled here, which keeps the id column from becoming a column. Returns null on
     * success, or a message for the first field that fails, leaving later fields unprocessed.
     */
    public static String createMissingFields(Context appContext,ImportJob job){
    	SharedPreferences prefs =ShelfSettings.prefs(appContext);
        int colType;
        int fid;
    	for(ImportField f:job.fields){
    		if(f.name.equalsIgnoreCase("_id_")){
				f.enabled=false;
				continue;
			}
    		if(!f.enabled)
    			continue;
    		try{
                // Fields already mapped to a positive columnId are left as they are.
                if(f.columnId<=0){
                    colType=f.columnType;
                    // With no type given, numeric fields get type 22 and all others get 21.
                    if(colType<=0){
                        if(f.numeric)
                            colType=22;
                        else
                            colType=21;
                    }
                    fid= ShelfSettings.addColumn(appContext,prefs,f.name,colType,f.index,0,0);
            		// A non-positive id from addColumn counts as failure and ends the loop.
            		if(fid<=0)
            			return "Unable to create field: "+f.name;
            		f.columnType=colType;
            		f.columnId=fid;
        		}
    		}catch(Exception e){
    			return e.getMessage();
    		}
        }
    	return null;
	}

	/**
	 * Copies each image listed in job.imageRefs from the job's image folder to the images folder,
	 * renamed to the new item id. Returns true when no image folder is set. Otherwise it returns
	 * false if any copy failed, but it still copies the rest. Exceptions from getImageSourcePath
	 * propagate to the caller.
	 */
	public static boolean importImages(ImportJob job) throws Exception{
		if(StringUtil.isBlank(job.imageFolder))
			return true;
        DebugLog.logDebug("import","start image import");
		String srcPath=getImageSourcePath(job);
		String tgtPath=FileHelper.imagesPath;
        DebugLog.logDebug("import","image import "+srcPath+" "+tgtPath);
		// Progress runs over twice the row count because the first half is the row import, so
		// image progress starts at rowsRead. With 50 rows all read, done climbs from 50 toward a
		// total of 100.
		int total=job.totalRows*2;
		int n=0;
		if(job.imageProgress!=null)
			n=job.rowsRead;
        int totalCopied=0;
        String src,tgt;
        boolean success=true;
		for(int i=0;i<job.imageRefs.length;i++){
			src=job.imageRefs[i][0];
			tgt=job.imageRefs[i][1];
            // Rows that importRow left without ids, such as skipped duplicates, still hold nulls
            // and are passed over.
            if(src==null || tgt==null){
                DebugLog.logDebug("import","skipping image - missing id"+(src==null?" original ":"")+(tgt==null?" new ":""));
                continue;
            }

			// The source gets .jpg only when its name lacks it, while the target always gets it.
			// For example, source 'cover' becomes 'cover.jpg' and target '42' becomes '42.jpg'.
			if(!src.toLowerCase().contains(".jpg"))
                src=src+".jpg";
            tgt=tgt+".jpg";
            // A source that fails this check is logged and skipped without counting as a failure.
            if(!FileHelper.canWriteFile(srcPath,src)){
                DebugLog.logDebug("import","skipping image - not exists "+src);
            }else{
                DebugLog.logDebug("import","copy image "+src+" to "+tgt);

                // An existing target is deleted first so the copy replaces it.
                if(FileHelper.fileExistsIn(tgtPath,tgt)){
                    FileHelper.deleteFileUri(tgtPath+tgt);
                }
                if(!FileHelper.copyFileFallback(srcPath,tgtPath,src,tgt,true)){
                    success=false;
                }else{
                    totalCopied++;
                }
            }
			// Errors while publishing are swallowed so that progress reporting cannot stop the
			// copy.
			if(job.imageProgress!=null){
				job.imageProgress.done=n+i;
				job.imageProgress.total=total;
				try{
					job.imageProgress.publish();
				}catch(Exception e){
					
				}
			}
		}
        DebugLog.logDebug("import","image import  finished "+success+" *"+totalCopied+"/"+job.imageRefs.length);
		return success;
	}
    /**
     * Lists file names from the exports folder, newest first by FILE_ORDER. Hidden dot-files and
     * empty files are dropped, and at most 15 names are returned. An empty folder gives an empty
     * array.
     */
    public static CharSequence[] listRecentFiles(){
        StorageFile folder=FileHelper.openDirectory(FileHelper.exportsPath);
        List<RemoteFileEntry> items=folder.listEntries(false,null);
        Collections.sort(items, FILE_ORDER);
        int i;
        // Iterating backward keeps the remaining indexes valid while items are removed.
        for(i=items.size()-1;i>=0;i--){
            if(items.get(i).name.startsWith(".") || items.get(i).length==0){
                items.remove(i);
            }
        }
        i=Math.min(items.size(),15);
        CharSequence[] res=new CharSequence[i];
        for(int j=0;j<i;j++){
            res[j]=items.get(j).name;
        }
        return res;
    }
	/**
	 * Builds ContentValues from the cursor's current row and writes one item. It returns false
	 * only when no item id is obtained. It walks job.sourceFields in step with the cursor columns,
	 * pulling out the filename (column 11), the author (column 5) and the _id_ value. Other
	 * enabled fields are stored under their column names, with dates normalized. A duplicate found
	 * by filename is either renamed in mode 1 or skipped with a true result. On success,
	 * imageRefs[index] holds the row's _id_ value and the new item id.
	 */
	private static boolean importRow(Context appContext,ContentResolver cr,ImportJob job,int index) {
		int i=-1,id;
		ContentValues values=new ContentValues();

		String name=job.defaultTitle,value,filename="",author="";
		Iterator<ImportField> sourceFields=job.sourceFields.iterator();
		ImportField base;
		while(true){
			// without an id column the value used below stays empty
			if(!sourceFields.hasNext()){
				value="";
				break;
			}
			ImportField f=sourceFields.next();
			// Cursor column i belongs to the i-th source field, so i advances before any empty
			// value is skipped.
			value=job.cursor.getString(++i);
			if(value==null || value.length()==0)
				continue;
			// The id column ends the walk, so fields after it are not read, and value keeps the id
			// for the steps below.
			if(f.name.equalsIgnoreCase("_id_")){
				break;
			}
			base=f.base;
			if(!base.enabled)
				continue;
			if(base.columnId==11 && f.index==1){ //name always in first group
				filename=value;
				continue;
			}
            // The title is kept for the duplicate lookup and then falls through to be stored like
            // any other column.
            if(base.columnId==1 && f.index==1){
                name=value;
            }
            if(base.columnId==5 && f.index==1){
                author=value;
                continue;
            }
			if(base.columnType==1)
				value=DateUtil.normalizeDate(value);
			// A numeric source value goes only to the numeric column, and only when its base field
			// is numeric as well.
			if(f.numeric){
				if(f.base.numeric)
					values.put(ColumnNames.numericColumnName(f.base.columnId, f.index), value);
				continue;
			}
			values.put(ColumnNames.columnName(f.base.columnId,f.index),value);
		}
        // With no author value, an image named after the row id in the image folder marks the
        // author as 'imported'. For example, id '17' checks imageFolder + '17.jpg'.
        if(job.imageFolder!=null && value.length()>0 && author.length()==0){
            author=job.imageFolder+value;
            if(!author.toLowerCase().contains(".jpg"))
                author+=".jpg";
            if(FileHelper.fileExists(author)){
                author="imported";
            }else{
                author="";
            }
        }
        if(author.length()>0){
            values.put(ColumnNames.columnName(5, 1), author);
        }

        long targetId=0;
        // A positive id targets an existing item only when its flags are neither blank nor '1'.
        // Otherwise the row is inserted as new.
        if(job.useIdColumn && !value.isEmpty()){
            targetId=StringUtil.parseLongOr(value,0);
            if(targetId>0){
                String linky=job.database.getItemString(targetId,"flags");
                if(StringUtil.isBlank(linky) || linky.equalsIgnoreCase("1") ){
                    targetId=0;
                }
            }
        }

		// Duplicate checks by filename run only for inserts, not when a targeted item is being
		// updated.
		if(filename.length()>0 && targetId<=0){
            // A non-negative job.mode overrides the global scanDuplicates setting.
            int dupMode=job.mode >= 0 ? job.mode : ShelfSettings.scanDuplicates;
			i=MediaFileUpdater.findItemIdInt(appContext,cr,filename,true, dupMode,name,job.database);
            if(i>0){
				id=i;
                // mode 1 keeps the duplicate under a numbered filename, other modes skip it
                if(dupMode==1){
                    // A filename without a dot gets the found id appended, so 'movie' with id 12
                    // becomes 'movie.12'.
                    if(!filename.contains("."))
                        filename=filename+"."+i;
                } else {
                    long pre = -1;
                    // When the lookup returned exactly 1 and update on duplicate is enabled, the
                    // existing item's id is found again so importImages can still refresh its
                    // image.
                    if (i == 1 && job.updateOnDuplicate && value.length() > 0) {
                        pre = MediaFileUpdater.findItemId(appContext, cr, filename, true, dupMode, name, true, false, job.database);
                        if (pre > 0) {
                            job.imageRefs[index][0] = value;
                            job.imageRefs[index][1] = pre + "";
                        }
                    }
                    DebugLog.logDebug("IMPORT ", "Duplicate " + filename + " *" + id + " (" + value + ") = "+pre);
                    return true;
                }
			}
				
			values.put(ColumnNames.columnName(11, 1), filename);
		}
	    // Defaults from the settings fill only those columns the row did not supply.
	    if(ShelfSettings.setOwned && !values.containsKey(ColumnNames.columnName(7,1)))
	    	values.put(ColumnNames.columnName(7,1), "1");
	    if(ShelfSettings.setWanted && !values.containsKey(ColumnNames.columnName(9,1)))
	    	values.put(ColumnNames.columnName(9,1), "1");
	    if(ShelfSettings.setViewed && !values.containsKey(ColumnNames.columnName(8,1)))
	    	values.put(ColumnNames.columnName(8,1), "1");
        if(ShelfSettings.defaultFormat!=null && ShelfSettings.defaultFormat.length()>0 && !values.containsKey(ColumnNames.columnName(13, 1))){
            values.put(ColumnNames.columnName(13, 1), ShelfSettings.defaultFormat);
        }
        if(job.defaultTitle!=null && job.defaultTitle.length()>0 && !values.containsKey(ColumnNames.columnName(1, 1))){
            values.put(ColumnNames.columnName(1, 1), job.defaultTitle);
        }

		// Column 2 always gets a value: the filename, or 'new' when there is none.
		if(!values.containsKey(ColumnNames.columnName(2,1)))
			values.put(ColumnNames.columnName(2,1), filename.length()==0?"new":filename);
		
		//check if exists, update if it does else insert
        long readid=0;
        // Writes go through quickDb first. On an exception it is cleared, and this row falls
        // through to the content resolver.
        if(job.quickDb!=null){
            try {
                if(targetId>0)
                    readid = job.quickDb.writeItem(targetId, values);
                else
                    readid = job.quickDb.saveItem(values);
            }catch(Exception e){
                DebugLog.logError("Import", "Closing quick DB:"+e.getMessage());
                job.quickDb=null;
            }
        }
        // A targeted update that quickDb did not complete is sent to the provider. If no row
        // changes, the item is inserted instead.
        if(readid<=0 && targetId>0) {
            i = cr.update(ContentUris.withAppendedId(ShelfContentProvider.itemUri, targetId), values, null, null);
            if(i>0)
                readid=targetId;
        }
        if(readid<=0){
		    Uri resuri=cr.insert(ShelfContentProvider.itemUri, values);
		
		    if(resuri!=null)
                readid= ContentUris.parseId(resuri);
        }
	   if(readid<=0){
	    	return false;
	    }
		job.imageRefs[index][0]=value;
	    job.imageRefs[index][1]=readid+"";
	    
	    DebugLog.logDebug("IMPORT ", "Added "+readid+" ("+value+")");
	    return true;
	}
	
	/**
	 * Used for fileType 1. It sets csvMode only and leaves the parse error, or null, in job.error.
	 */
	private static void parseBasic(ImportJob job,InputSource stream){
		FileParser parser=new FileParser();
		parser.job=job;

        parser.csvMode=true;
        parser.tabMode=false;
        parser.keyValueMode=false;
        parser.collectMode=false;
        parser.keepBlankLines=false;


		job.error=parser.parse(stream);		
	}

    /**
     * Used for fileType 6, where the first line starts with '*'. Collect mode keeps blank lines,
     * treats no row as a header, supplies its own three-name header and passes the listed
     * placeholder names as excludedNames.
     */
    private static void parseWithOptions(ImportJob job,InputSource stream){
        FileParser parser=new FileParser();
        parser.job=job;

        parser.csvMode=false;
        parser.tabMode=false;
        parser.keyValueMode=false;
        parser.collectMode=true;
        parser.keepBlankLines=true;
        parser.firstRowIsHeader=false;
        parser.excludedNames=new String[]{"","*","* ...","...","Show More"};
        parser.presetHeader=new String[]{"Title","Author","Date Released"};

        job.error=parser.parse(stream);
    }

	/**
	 * Used for fileType 4, the plain-line case, with every mode off.
	 */
	private static void parseSimple(ImportJob job,InputSource stream){
		FileParser parser=new FileParser();
		parser.job=job;
		parser.csvMode=false;
		parser.tabMode=false;
		parser.keyValueMode=false;
		parser.collectMode=false;
        parser.keepBlankLines=false;
		job.error=parser.parse(stream);		
	}
	
	/**
	 * Used for fileType 2, chosen when the first line contains a tab. Both csvMode and tabMode are
	 * set.
	 */
	private static void parseWithFlags(ImportJob job,InputSource stream){
		FileParser parser=new FileParser();
		parser.job=job;
		parser.csvMode=true;
		parser.tabMode=true;
		parser.keyValueMode=false;
		parser.collectMode=false;
        parser.keepBlankLines=false;
		job.error=parser.parse(stream);		
	}
	
	/**
	 * Used for fileType 5, chosen when the first line contains a colon. Only keyValueMode is set.
	 */
	private static void parseFlagged(ImportJob job,InputSource stream){
		FileParser parser=new FileParser();
		parser.job=job;
		parser.csvMode=false;
		parser.tabMode=false;
		parser.keyValueMode=true;
		parser.collectMode=false;
        parser.keepBlankLines=false;
		job.error=parser.parse(stream);		
	}
	
	/**
	 * After XML parsing, any column id of 100 or more is reset to 0, so createMissingFields
	 * creates a new column for that field.
	 */
	private static void parseXml(ImportJob job,InputSource stream){
		XmlParser parser=new XmlParser(job);
		job.error=parser.parse(stream);
		for(ImportField f:job.fields){
			if(f.columnId>=100)
				f.columnId=0;
		}
	}

    /**
     * Returns the image folder with a trailing separator, or null when either folder is unset. It
     * throws when the source is the images folder itself, since each copy deletes an existing
     * target first.
     */
    private static String getImageSourcePath(ImportJob job)throws Exception {
        if(StringUtil.isBlank(job.imageFolder)){
            return null;
        }
        String dupPath = FileHelper.imagesPath;
        if (StringUtil.isBlank(dupPath)) {
            return null;
        }
        String srcPath=job.imageFolder;
        srcPath=FileHelper.withTrailingSeparator(srcPath);
        if(dupPath.equalsIgnoreCase(FileHelper.uriToPath(Uri.parse(srcPath)))){
            throw new Exception("cannot import images from current image folder");
        }
        return srcPath;
    }

	/**
	 * Runs readImportFile on a new thread and publishes progress when it returns. Bumping the
	 * generation makes any earlier read or save stop at its next check.
	 */
	public static void startImportRead(final Context appContext,final String path,final ImportJob job,final CopyProgress progress){
		progress.generation=++importGeneration;
		Thread thr=new Thread(new Runnable(){
			 public void run() {
				 readImportFile(path,job,progress,appContext);
				 progress.publish();
			 }
		 },"ImportRead");
		thr.start();
	}
	/**
	 * Tries the given resolver, then a ContentResolver held in progress.resolverRef, then the
	 * context's own. The result may be null.
	 */
	private static ContentResolver resolveResolver(ContentResolver cr,Context appContext, CopyProgress progress){
		ContentResolver resolver=cr;
		if(resolver==null && progress!=null && progress.resolverRef!=null && progress.resolverRef instanceof ContentResolver)
			resolver=(ContentResolver)progress.resolverRef;
		if(resolver==null && appContext!=null)
			resolver=appContext.getContentResolver();
		return resolver;
	}
	/**
	 * Falls back from the given context to job.appContext, then to progress.contextRef. That
	 * reference may be a Context or an ImportJob, whose context is then used.
	 */
	private static Context resolveContext(Context appContext,ImportJob job, CopyProgress progress){
		Context ctx=appContext;
        if(ctx==null)
            ctx=job.appContext;
		if(ctx==null && progress!=null && progress.contextRef!=null){

            Object obj=progress.contextRef;
            if(obj!=null) {
                if(obj instanceof Context) {
                    ctx = (Context) obj;
                }
                if(obj instanceof ImportJob){
                    ctx=((ImportJob)obj).appContext;
                }
            }

        }
		return ctx;
	}
    /**
     * Makes database and quickDb refer to the same helper when only one is set. When neither is
     * set and a context is available, it creates an ItemDatabase for both.
     */
    private static void ensureDatabase(Context appContext,ImportJob job){
        if(job.database==null && job.quickDb!=null){
            job.database=job.quickDb;
        }
        if(job.quickDb==null && job.database!=null){
            job.quickDb=job.database;
        }
        if(appContext==null)
            appContext=job.appContext;
        if(job.database==null && appContext!=null){
            job.quickDb=job.database= new ItemDatabase(appContext);
        }
    }
    /**
     * Imports the cursor's current row as row number rowsRead+1, throwing if progress, resolver or
     * database cannot be found. Rows at or below savedRows were stored in an earlier pass and are
     * only counted, so a repeated pass does not import them twice. Afterward it checks for
     * cancellation and reports progress, doubling the total when images will follow.
     */
    public static void importNextRow(ImportJob job,Context appContext,ContentResolver cr,CopyProgress progress)throws Exception{
        if(progress==null)
            progress=job.progress;
		if(progress==null)
			throw new Exception("No Import Info");
		appContext=resolveContext(appContext, job, progress);
		cr=resolveResolver(cr, appContext, progress);
		if(cr==null)
			throw new Exception("No Import CR");
        ensureDatabase(appContext, job);
		if(job.database==null)
			throw new Exception("No Import Database Helper");
		
		job.rowsRead++;
		// For example, with savedRows at 10, rows 1 to 10 are skipped and row 11 goes to importRow
		// at imageRefs index 10.
		if(job.rowsRead>job.savedRows){
			if(!importRow(appContext,cr,job,job.rowsRead-1))
				throw new Exception("Error importing row "+job.rowsRead);
			job.savedRows=job.rowsRead;
		}
		// Cancellation is checked after the row is stored, so the current row is kept.
		if(progress.generation!=importGeneration)
			throw new Exception("Import Cancelled");
		
		if(job.imageProgress!=null && job.totalRows>0){
			job.imageProgress.done=job.rowsRead;
			job.imageProgress.total=job.totalRows*(StringUtil.isBlank(job.imageFolder)?1:2);
			try{
                job.imageProgress.publish();
            }catch(Exception e){

            }
		}
    }
	/**
	 * Runs saveImport on a new thread, which takes the job from progress.contextRef. The
	 * generation bump cancels earlier runs.
	 */
	public static void startImportSave(final Context context,final CopyProgress progress){
		progress.generation= ++importGeneration;
		Thread thr=new Thread(new Runnable(){
			 public void run() {
				 saveImport(context,progress);
				 progress.publish();
			 }
		 },"ImportSave");
		thr.start();
	}
    /**
     * The state must be an ImportJob at run time, or the cast throws.
     */
    public static void flushPendingRow(ListViewState state)throws Exception{
		flushPendingRow((ImportJob)state);
	}
    /**
     * Imports the cursor's last row, if there is one, and then replaces the cursor with an empty
     * MatrixCursor that has the same columns, so the row is not imported again. Passing nulls
     * makes importNextRow take progress and context from the job.
     */
    public static void flushPendingRow(ImportJob job)throws Exception{
		if(job.cursor==null)
			return;
		if(!job.cursor.moveToLast())
			return;
		importNextRow(job,null,null,null);
		job.cursor=new MatrixCursor(job.cursor.getColumnNames());
	}

	/**
	 * Reads the first line to choose the file type, then reopens the source and hands it to the
	 * matching parser. Content URIs are opened through the resolver with the job's encoding. File
	 * paths are also checked for a two-byte BOM and switch to UTF-16 when one matches. Failures
	 * set both progress.errorMessage and job.error before returning, and the method returns
	 * quietly once a newer generation has started.
	 */
	public static void readImportFile(String path,ImportJob job,CopyProgress progress,Context appContext){
	    if(job==null){
	    	progress.errorMessage="internal error: no data supplied";
	    	return;
	    }
	    appContext=resolveContext(appContext, job, progress);
	    InputSource stream=null;
	    BufferedReader reader=null;
	    ContentResolver cr=resolveResolver(null, appContext, progress);
        ensureDatabase(null, job);
        String encoding;
        job.path=path;

        // An encoding of 1 means UTF-16, and any other value means UTF-8.
        if(job.encoding==1)
            encoding="UTF-16";
        else
            encoding="UTF-8";
	    
	    try{

	    	StorageFile file=null;
	    	if(path.toLowerCase().startsWith("content:")){
                reader=new BufferedReader(new InputStreamReader(cr.openInputStream(Uri.parse(path)),encoding));
	    	}else{	
	    		file= FileHelper.openFile(path);
	    		if(!file.exists())
	    			throw new Exception("file not found");
	    		if(readBomBytes(file)==16){
                    encoding="UTF-16";
                    job.encoding=1;
                }
                reader=new BufferedReader(new InputStreamReader(file.openInputStream2(),encoding));
	    	}
            String line=reader.readLine();
            if(line==null)
                throw new Exception("no data in file");
            // A leading BOM character is stripped so the first-character tests below see the real
            // text.
            if(line.startsWith("\uFEFF"))
                line=line.substring(1);
		    // The order of the tests matters: '<' or an .xml extension, then a .csv extension,
		    // tab, quoted comma, colon, leading '*', any comma, and finally plain lines. For
		    // example, 'Title: X, Y' gives type 5 because the colon test comes before the comma
		    // test.
		    if(line.startsWith("<") || path.toLowerCase().endsWith(".xml")){
                job.fileType=3;
            }else{
                if(path.toLowerCase().endsWith(".csv")){
                    job.fileType=1;
                }else{
                    if(line.contains("\t")){
                        job.fileType=2;
                    }else{
                        if(line.startsWith("\"") && line.contains(",")){
                            job.fileType=1;
                        }else{
                            if(line.contains(":")){
                                job.fileType=5;
                            }else{
                                if(line.startsWith("*")){
                                    job.fileType=6;
                                }else{
                                    if(line.contains(",")){
                                        job.fileType=1;
                                    }else{
                                        job.fileType=4;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // the header reader is closed before the data is read again
            try{
                reader.close();
            }catch(IOException e){

            }
            reader=null;
	    	// Parsing is skipped if another read or save has started in the meantime.
	    	if(progress.generation!=importGeneration)
	    		return;
	    	
	    	try{
		    	if(path.toLowerCase().startsWith("content:")){
                    stream=new InputSource(new InputStreamReader(cr.openInputStream(Uri.parse(path)),encoding));
                }else{	
                    stream=new InputSource(new InputStreamReader(file.openInputStream2(),encoding));
                }
            	switch(job.fileType){
            		case 1: parseBasic(job,stream);
            			break;
                    case 6: parseWithOptions(job,stream);
                        break;
            		case 2: parseWithFlags(job,stream);
            			break;
            		case 5: parseFlagged(job,stream);
            			break;
            		case 4: parseSimple(job,stream);
            			break;
            		case 3: parseXml(job,stream);
            			break;
            	}
            	// A parser error is rethrown so that the handler below reports it like any other
            	// read failure.
            	if(job.error!=null)
            		throw new Exception(job.error);
            }catch(Exception e){
                DebugLog.logError("import error", " read file data failed "+e.getMessage());
                e.printStackTrace();
                progress.errorMessage=e.getMessage();
                job.error=e.getMessage();
                return;
            }finally{
            	if(stream!=null)
            		try{stream.getCharacterStream().close();}catch(Exception e){}
            }
			
	    	if(progress.generation!=importGeneration)
	    		return;
	    	
	    }catch(Exception e){
	    	DebugLog.logError("import error", " read file header failed "+e.getMessage());
	    	e.printStackTrace();
	    	progress.errorMessage=e.getMessage();
			job.error=e.getMessage();
			return ;
		}finally{
			if(reader!=null)
	    		try{
                    reader.close();
                }catch(IOException e){

                }
		}
	}

	
	/**
	 * Saves the parsed job on the worker thread. With saveState 0 it walks the cursor already in
	 * memory. Otherwise it sets saveState 2, attaches progress to the job and runs readImportFile
	 * again. Images are copied afterward when a folder is set. It sets resultCode 0 on success, or
	 * -1 with the message on failure, and always detaches progress from the job.
	 */
	private static void saveImport(Context appContext,CopyProgress progress){
		ImportJob job=null;
		try{	    
			job=(ImportJob)progress.contextRef;
	    	// A missing job or cursor is reported through code -1 rather than resultCode.
	    	if(job==null || job.cursor==null){
	    		progress.code=-1;
	    		progress.errorMessage="No Import Data";
	    		return;
	    	}
	    	appContext=resolveContext(appContext, job, progress);
		    ContentResolver cr=resolveResolver(null, appContext, progress);
		    if(cr==null)
		    	throw new Exception("import start save: content resolver not set");
		    ensureDatabase(appContext, job);
			
			// An empty image folder is treated as none, so importRow and importImages skip images.
			if(job.imageFolder!=null && job.imageFolder.length()==0)
				job.imageFolder=null;
			
			// imageRefs needs one slot per row, using totalRows when it is known and the cursor
			// count otherwise. The array is reallocated when its size differs.
			int cnt=job.cursor.getCount();
			if(job.totalRows>0)
				cnt=job.totalRows;
			if(job.imageRefs==null || job.imageRefs.length !=cnt)
				job.imageRefs=new String[cnt][2];
			
            if(job.saveState==0){
                // rowsRead restarts at 0 so that each row maps to its imageRefs index, while rows
                // up to savedRows are still skipped.
                job.rowsRead=0;
                for(boolean more=job.cursor.moveToFirst() ; more ; more =job.cursor.moveToNext()){
                    importNextRow(job,appContext,cr,progress);
                }
            }else{
                // the file is read again with this progress attached to the job
                job.saveState=2;
                job.rowsRead=0;
                job.progress=progress;
    	    	readImportFile(job.path,job, progress, appContext);
    			if(progress.errorMessage!=null){
                    return;
                }
            }
    	    
    		if(job.imageFolder!=null)
    			importImages(job);
    		
    		progress.resultCode=0;
    		
	    }catch(Exception e){
	    	progress.errorMessage=e.getMessage();
	    	progress.resultCode=-1;
		}finally{
            if(job!=null)
                job.progress=null;
        }
	}
    /**
     * Used by listRecentFiles, so its 15-name cap keeps the most recently modified files.
     */
    private static Comparator<? super RemoteFileEntry> FILE_ORDER = new Comparator<RemoteFileEntry>() {
        public int compare(RemoteFileEntry lhs, RemoteFileEntry rhs) {
            // newest first, then by name
            int ret=-Long.compare(lhs.lastModified, rhs.lastModified);
            if(ret==0){
                ret=lhs.name.compareToIgnoreCase(rhs.name);
            }
            return ret;
        }
    };
}
