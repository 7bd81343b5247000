/*
 * Reconciles the items in the local shelf database with an item list received line by line from a
 * remote side, and applies remote item data locally. Parsed remote lines go into remoteItems and
 * remoteFiles, and refreshLocalItems loads localItems. resolve then pairs the two lists into
 * SyncDiff entries carrying a status, and an image indicator when images are considered.
 * applyActions turns each diff into an action and an indicatorAction, drops diffs that need
 * neither, and returns the latest stamp seen; limitActions can then cut the list short.
 * updateLocalItem writes one remote response into the database, and the aborted and stopRequested
 * flags are shared across a run.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.cache.StorageFile;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.BarcodeTools;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.FileHelper2;
import com.evvinia.lib.utility.ImageUtils;
import com.evvinia.lib.utility.RemoteFileEntry;
import com.evvinia.lib.utility.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

// status codes: 1 skipped, 2 remote only, 3 local only, 4 matched, 5 local newer, 6 remote newer
// action codes: 10 means no action
public class ShelfSyncManager
{
    /**
     * Read with stopRequested by copyRemoteImage, only to pick the error message when a copy
     * fails; clearAll lowers it.
     */
    public boolean aborted=false;

    /**
     * Raised by the caller to stop a running action; clearAll lowers it.
     */
    public boolean stopRequested=false;

    /**
     * One entry per line accepted by addRemoteFile; emptied by clearRemoteFiles and clearAll.
     */
    public ArrayList<RemoteFileEntry> remoteFiles=new ArrayList<RemoteFileEntry>();
    /**
     * Written both by loadImageEntries (database rows with a positive image size) and by
     * listDiskImages (every file in a folder); listDiskImages appends, so prepareFolder clears the
     * list first.
     */
    public ArrayList<RemoteFileEntry> imageEntries=new ArrayList<RemoteFileEntry>();
    /** The same list as imageEntries. */
    public final ArrayList<RemoteFileEntry> localFiles=imageEntries;
    /**
     * Filled by addRemoteItem; resolve takes out every entry it pairs with a local item, so after
     * resolve only unpaired remote entries remain here.
     */
    public ArrayList<SyncItem> remoteItems=new ArrayList<SyncItem>();

    /**
     * Filled by refreshLocalItems and drained to empty by resolve, so it must be reloaded before
     * resolve runs again.
     */
    public ArrayList<SyncItem> localItems=new ArrayList<SyncItem>();
    private Context context=null;
    /**
     * Both helpers are created in the constructor and set to null by release, so no database
     * method may run after release.
     */
    private ShelfDatabase shelfDatabase =null;
    private ItemDatabase itemDatabase=null;

    public ShelfSyncManager(Context context)
    {
        this.context=context;
        this.shelfDatabase =new ShelfDatabase(context);
        this.itemDatabase=new ItemDatabase(context);

    }

    /**
     * Moves the matching entries of matchItems into extractedItems, which is cleared first. When
     * both codes are empty, entries match only by a case-insensitive title, and only if both
     * titles are non-empty. Otherwise they match by case-insensitive code, so an empty code never
     * matches a non-empty one. Among code matches, those whose title also matches are full
     * matches, and when there is more than one code match these full matches win.
     */
    private void removeMatches(String matchCode, String matchTitle, ArrayList<SyncItem> matchItems, ArrayList<SyncItem> extractedItems)
    {
        extractedItems.clear();
        ArrayList<SyncItem> extractedMatchingItems=new ArrayList<SyncItem>();

        // The walk runs from the end, so extractedItems holds the matches in reverse list order.
        for (int i=matchItems.size()-1; i>=0; i--)
        {
            SyncItem item=matchItems.get(i);

            // without codes, items only match by title
            if ((matchCode.isEmpty()) && (item.code.isEmpty()))
            {
                if (!matchTitle.isEmpty() && !item.titleKey.isEmpty())
                    if (item.titleKey.equalsIgnoreCase(matchTitle))
                        extractedItems.add(item);
                continue;
            }

            if (item.code.equalsIgnoreCase(matchCode))
            {
                extractedItems.add(item);

                if (!matchTitle.isEmpty() && !item.titleKey.isEmpty())
                    if (item.titleKey.equalsIgnoreCase(matchTitle))
                        extractedMatchingItems.add(item);
            }
        }

        // Example: local code X, title "Dune"; remote A has code X and title "Dune", remote B has
        // code X and title "Emma". Both are code matches, only A is a full match, so only A is
        // kept and B stays in matchItems for later local items.
        if (extractedItems.size()>1)
            if (extractedMatchingItems.size()>0)
            {
                DebugLog.logDebug("resolve","using full matches * " + extractedMatchingItems.size() + " vs " + extractedItems.size());
                extractedItems.clear();
                extractedItems.addAll(extractedMatchingItems);
            }

        // Removal happens only after the choice above, so code matches dropped in favour of full
        // matches stay available.
        for (int i=0;i<extractedItems.size();i++)
            matchItems.remove(extractedItems.get(i));
    }

    /**
     * Moves every entry whose id equals matchID into extractedItems; the backward walk keeps the
     * unvisited indices valid while entries are removed.
     */
    private void takeByLocalId(long matchID, ArrayList<SyncItem> matchItems, ArrayList<SyncItem> extractedItems)
    {
        extractedItems.clear();
        for (int i=matchItems.size()-1; i>=0; i--)
        {
            SyncItem item=matchItems.get(i);

            if (item.id==matchID)
                extractedItems.add(matchItems.remove(i));
        }
    }

    /**
     * Pairs each local item with a remote entry on the same shelf (case-insensitive). The first
     * same-shelf remote is taken unless a later one also has the local id. Example: remotes R1
     * (shelf "a", id 5) and R2 (shelf "a", id 9) against local id 9 on shelf "A": R1 is chosen
     * first, then R2 replaces it. Both lists are consumed; remote entries left over stay in
     * remoteItems, which resolve hands back to its main list.
     */
    private void resolveMultiple(ArrayList<SyncItem> localItems,ArrayList<SyncItem> remoteItems, ArrayList<SyncDiff> resultList, boolean includeImages) throws Exception
    {
        DebugLog.logDebug("resolve","multiple loc/rem: " + localItems.size() + "/" + remoteItems.size());
        while (localItems.size()>0)
        {
            SyncItem localItem=localItems.remove(0);
            SyncItem remoteItem=null;

            for (int i=0;i<remoteItems.size(); i++)
            {
                SyncItem r=remoteItems.get(i);
                if (localItem.shelf.equalsIgnoreCase(r.shelf))
                    if ((remoteItem==null) || (r.id==localItem.id))
                        remoteItem=r;
            }

            if (remoteItem==null)
            {
                DebugLog.logDebug("resolve","about to add multiple no match, add local, push to remote: "+localItem.toString());
                // No remote on the same shelf, so the local item goes out alone.
                addLocalOnly(includeImages,resultList,localItem);
            }
            else
            {
                DebugLog.logDebug("resolve","about to add multiple match: "+localItem.toString()+" , "+remoteItem.toString());
                // Removal stops this remote from being paired with a later local item in the same
                // group.
                remoteItems.remove(remoteItem);
                addMatched(includeImages,resultList,localItem,remoteItem);
            }
        }
    }

    /**
     * Sets the status of a pair from its modified stamps: 4 when they are equal, 5 when the local
     * one is greater and 6 when the remote one is greater. Stamps are compared as text, ignoring
     * case, so for example local "B" against remote "A" gives 5.
     */
    private void addMatched(boolean includeImages,ArrayList<SyncDiff> resultList, SyncItem localItem, SyncItem remoteItem) throws Exception
    {
        SyncDiff r=new SyncDiff();
        r.status=4;
        r.localFile=localItem;
        r.remoteFile=remoteItem;

        int compare=localItem.modified.compareToIgnoreCase(remoteItem.modified);

        if (compare>0)
            r.status=5;
        if (compare<0)
            r.status=6;

        // Flags 1 is the value deleteItem writes. When both sides carry it, the pair is skipped
        // (status 1) if the stamps are equal and forced to 6 if they differ.
        if ((r.remoteFile.flags==1) && (r.localFile.flags==1))
        {
            r.status=1;
            if (compare!=0)
                r.status=6;
        }

        DebugLog.logDebug("resolve","adding matched: "+r.describeFull());
        addAction(resultList,r, includeImages);
    }

    /**
     * An active remote-only entry (flags 0) gets status 2; any other flags value gets status 1.
     */
    private void addRemoteOnly(boolean includeImages,ArrayList<SyncDiff> resultList, SyncItem remoteItem)
    {
        SyncDiff r=new SyncDiff();
        r.remoteFile=remoteItem;

        if (remoteItem.flags==0)
        {
            r.status=2;
            DebugLog.logDebug("resolve","adding remote only, pull to local: "+r.describeFull());
        }
        else
        {
            DebugLog.logDebug("resolve","skipping remote only, not active: "+r.describeFull());
            r.status=1;
        }
        addAction(resultList,r, includeImages);
    }
    /**
     * An active local-only item (flags 0) gets status 3; any other flags value gets status 1.
     */
    private void addLocalOnly(boolean includeImages,ArrayList<SyncDiff> resultList, SyncItem localItem)
    {
        SyncDiff r=new SyncDiff();
        r.localFile=localItem;

        if (localItem.flags==0)
        {
            r.status=3;
            DebugLog.logDebug("resolve","adding local only, push to remote: "+r.describeFull());
        }
        else
        {
            DebugLog.logDebug("resolve","skipping local - not active");
            r.status=1;
        }

        addAction(resultList,r, includeImages);
    }

    /**
     * Resets the indicator to 1 and recomputes it only when images are considered, so without
     * images every diff keeps indicator 1, which decideIndicatorAction treats like an unchanged
     * pair.
     */
    private void addAction(ArrayList<SyncDiff> resultList, SyncDiff r, boolean includeImages)
    {
        r.indicator=1;
        if (includeImages)
            decideImageAction(r);
        resultList.add(r);
        DebugLog.logDebug("resolve","added "+r.describeFull());
    }

    /**
     * Sets r.action from the status and the type; applyActions starts it at 10 (no action). Types
     * 2 and 3 handle the remote-to-local side (codes 11 and 13), and types 1 and 3 handle the
     * local-to-remote side (codes 12 and 14). The blocks run in order, and for types 1 and 2 the
     * last block, when shouldReplaceUnsynced is set, overrides earlier choices.
     */
    private void decideAction(int synchronizationType, boolean shouldSync, boolean shouldReplaceMismatched, boolean shouldReplaceUnsynced, boolean shouldSkipIncomplete, SyncDiff r)
    {
        int status=r.status;
        // Matched, skipped or unset statuses change only when shouldReplaceUnsynced and
        // shouldSkipIncomplete are both set. For type 1, a remote side gives 14, then an active
        // local side gives 12; type 2 mirrors this with 13 and 11.
        if ((status==4) || (status==1) || (status==0))
        {
            if (shouldReplaceUnsynced)
                if (shouldSkipIncomplete)
                {
                    if (synchronizationType==1)
                    {
                        if (r.remoteFile != null)
                            r.action=14;
                        if ((r.localFile != null) && (r.localFile.flags == 0))
                            r.action=12;
                    }

                    if (synchronizationType==2)
                    {
                        if (r.localFile != null)
                            r.action=13;
                        if ((r.remoteFile != null) && (r.remoteFile.flags == 0))
                            r.action=11;
                    }
                }

            return;
        }

        // For a newer remote, 11 is chosen unless the remote side carries flags 1, in which case
        // 13 is chosen; status 6 always has a remote side because addMatched sets it.
        if ((synchronizationType==2) || (synchronizationType==3))
        {
            if (shouldSync)
                if (status==2)
                    r.action=11;

            if (shouldReplaceMismatched)
            {
                if (status==6)
                {
                    r.action=11;
                    if (r.remoteFile.flags==1)
                        r.action=13;
                }
            }
        }

        // Mirrors the block above for local-only (3) and local-newer (5) statuses, choosing 12, or
        // 14 when the local side carries flags 1.
        if ((synchronizationType==1) || (synchronizationType==3))
        {
            if (shouldSync)
                if (status==3)
                    r.action=12;

            if (shouldReplaceMismatched)
            {
                if (status==5)
                {
                    r.action=12;
                    if (r.localFile.flags==1)
                        r.action=14;
                }
            }
        }

        if ((synchronizationType==1) && shouldReplaceUnsynced)
        {
            if (status==2)
                r.action=14;
            if ((status==6) || (r.action==11))
            {
                if ((r.localFile != null) && (!r.localFile.modified.isEmpty()) && (r.localFile.flags != 1))
                    r.action=12;
                else
                    r.action=14;
            }
            // With shouldSkipIncomplete, a present local side is decided again from its stamp and
            // flags alone, overriding everything above: 12 if it has a stamp and flags other than
            // 1, otherwise 14.
            if (r.localFile == null)
                r.action=14;
            else if (shouldSkipIncomplete)
            {
                if ((!r.localFile.modified.isEmpty()) && (r.localFile.flags != 1))
                    r.action=12;
                else
                    r.action=14;
            }
        }

        if ((synchronizationType==2) && shouldReplaceUnsynced)
        {
            if (status==3)
                r.action=13;
            if ((status==5) || (r.action==12))
            {
                if ((r.remoteFile != null) && (!r.remoteFile.modified.isEmpty()) && (r.remoteFile.flags != 1))
                    r.action=11;
                else
                    r.action=13;
            }
            // A missing remote side always ends at 13 here; with shouldSkipIncomplete a present
            // remote side decides between 11 and 13 by its stamp and flags alone.
            if (r.remoteFile == null)
                r.action=13;
            else if (shouldSkipIncomplete)
            {
                if ((!r.remoteFile.modified.isEmpty()) && (r.remoteFile.flags != 1))
                    r.action=11;
                else
                    r.action=13;
            }
        }
    }

    /**
     * Returns the greatest of name, sysItem.modified and the formatted image time, compared as
     * strings; empty candidates never win. Example: name "A", modified "C", image time formatting
     * to "B" gives "C". A null sysItem returns name unchanged.
     */
    public static String preferredName(String name, SyncEntry sysItem) {
        String timestamp=name;
        if (sysItem == null) return timestamp;
        if (!sysItem.modified.isEmpty())
            if (timestamp.isEmpty() || sysItem.modified.compareTo(timestamp)>0)
                timestamp=sysItem.modified;
        String imgStr = DateUtil.formatMillis(sysItem.imageModified);
        if (!imgStr.isEmpty())
            if (timestamp.isEmpty() || imgStr.compareTo(timestamp)>0)
                timestamp=imgStr;
        return timestamp;
    }


    /**
     * Linear search of remoteItems that returns the first entry with this id, or null. Entries
     * that resolve has already paired are no longer in the list.
     */
    private SyncItem findById(long id)
    {
        for (int i=0; i<remoteItems.size(); i++)
        {
            SyncItem item=remoteItems.get(i);
            if (item.id==id)
                return item;
        }
        return null;
    }

    /**
     * Builds the comma list used in fetchItemData's IN clause: the four fixed ids 2, 11, 1, 3,
     * then each enabled column in columnOrder order. Example: columnOrder {5, 7} with only 5
     * enabled gives "2,11,1,3,5". An enabled column that is one of the fixed four is listed twice,
     * which an IN list accepts.
     */
    private String visibleColumnIds()
    {
        int[] cids=ShelfSettings.columnOrder;
        String columnIds="";
        columnIds+="2";
        columnIds+=",11";
        columnIds+=",1";
        columnIds+=",3";

        for (int i=0; i<cids.length; i++)
        {
            int column_id=cids[i];
            FieldInfo colInfo=ShelfSettings.columnInfo(column_id);
            if (colInfo.enabled)
                columnIds += "," + column_id;
        }
        return columnIds;
    }

    /**
     * Takes the file name, lowercases it, strips the last extension and returns the rest as a
     * number only if it is all digits, otherwise 0. Examples: "123.jpg" gives 123; "123_2.jpg"
     * gives "123_2" and so 0; "-1.jpg" gives "-1", which fails the digit pattern, so 0.
     */
    private long parseNumericId(String sysName)
    {
        String a=FileHelper.fileNameOf(sysName);

        a=a.toLowerCase();
        int pos=a.lastIndexOf(".");
        if (pos>=0)
            a=a.substring(0,pos);
        if (a.matches("^[0-9]+$"))
            return (StringUtil.parseLongOr(a,0));

        return 0;
    }


    /**
     * Reads each summary row into a SyncItem. Only rows with a positive id are returned.
     */
    public ArrayList<SyncItem> loadLocalItems(boolean lookForImages) throws Exception
    {
        ArrayList<SyncItem> locals=new ArrayList<SyncItem>();
        SQLiteDatabase db=shelfDatabase.getWritable();
        Cursor cursor=null;
        try
        {
            cursor=db.rawQuery(ShelfQueries.itemSummaryQuery,null);

            int idIndex=cursor.getColumnIndex("_id");
            int modifiedIndex=cursor.getColumnIndex("modified");
            int codeIndex=cursor.getColumnIndex("code");
            int shelfIndex=cursor.getColumnIndex("shelf");
            int titleIndex=cursor.getColumnIndex("_title");
            int seriesIndex=cursor.getColumnIndex("series");
            int imageIndex=cursor.getColumnIndex("image");
            int flagsIndex=cursor.getColumnIndex("flags");
            int imageModifiedIndex=cursor.getColumnIndex("img_modified");
            int imageSizeIndex=cursor.getColumnIndex("img_size");

            boolean isMore=cursor.moveToFirst();
            while (isMore)
            {
                SyncItem item=new SyncItem();
                item.id= cursor.getLong(idIndex);
                item.modified= cursor.getString(modifiedIndex);
                item.code= cursor.getString(codeIndex);
                // Codes are normalised through BarcodeTools so that local codes compare in the
                // same form inside removeMatches.
                item.code= BarcodeTools.toIsbn13(item.code);
                item.shelf= cursor.getString(shelfIndex);
                item.flags=cursor.getInt(flagsIndex);

                // The title key is the title and series joined by one space and trimmed, so an
                // empty series leaves just the title.
                item.titleKey=cursor.getString(titleIndex)+" "+cursor.getString(seriesIndex);
                item.titleKey=item.titleKey.trim();

                // An empty stamp stands in for null, so later string comparisons and isEmpty
                // checks never see null.
                if (item.modified==null)
                    item.modified="";

                if (lookForImages)
                {
                    item.imageModified= cursor.getLong(imageModifiedIndex);
                    item.imageSize=cursor.getLong(imageSizeIndex);


                    if (item.id==-1)
                    {
                        DebugLog.logDebug("sync","!!-1!! image mod D,I:"+item.modified+","+item.imageModified+"/"+DateUtil.formatMillis(item.imageModified));
                    }

                    // A zero image time in the database triggers a look at the disk. When <id>.jpg
                    // exists and resizeImageForCloud returns true, the file's time and size are
                    // taken and written back, so the next load reads them from the database.
                    if (item.imageModified==0)
                    {
                        if (item.id==-1)
                        {
                            DebugLog.logDebug("sync","!!-1!! - db image modified = 0, check file system");
                        }

                        String folder= FileHelper.imagesPath;
                        String fName=item.id + ".jpg";
                        if (FileHelper.fileExistsIn(folder,fName))
                        {
                            if (FileHelper2.resizeImageForCloud(folder,fName,false))
                            {
                                StorageFile resizedFile=FileHelper.openChild(folder,fName);
                                item.imageModified=resizedFile.lastModified();
                                item.imageSize=resizedFile.length();
                                updateImageTimestamp(item.id,item.imageSize,item.imageModified,true);
                                DebugLog.logDebug("sync","resized image "+item.id+" file image modified = "+item.imageModified+"="+DateUtil.formatMillis(item.imageModified));
                            }
                        }
                    }

                    // imageTimestamp keeps the image time as read, before the deletion marker
                    // below may replace imageModified.
                    item.imageTimestamp=item.imageModified;
                    String img=cursor.getString(imageIndex);
                    // An image value starting with "deleted" is turned into a negative
                    // imageModified: minus the item's modified time in milliseconds, or -1 when
                    // the stamp is empty or cannot be parsed. decideImageAction compares absolute
                    // values, and decideIndicatorAction reads a negative time as a deleted image.
                    if (img.startsWith("deleted"))
                    {
                        item.deleted=true;
                        item.imageModified=-1;
                        if (!item.modified.isEmpty())
                            try {
                                item.imageModified=-DateUtil.dateTimeFormat.parse(item.modified).getTime();
                            } catch (Exception ignore) { }

                        if (item.id==-1)
                        {
                            DebugLog.logDebug("sync","!!-1!! - image was deleted, updated ts = "+ item.imageModified);
                        }
                    }
                }

                if (item.id==-1)
                    DebugLog.logDebug("sync","!!-1!! entry "+item.id +","+item.code+","+item.shelf+","+item.modified+","+item.imageModified+" ("+lookForImages+")");

                // Rows with an id of zero or below, including the id -1 row traced in the log
                // lines, are not returned.
                if (item.id>0)
                    locals.add(item);
                isMore=cursor.moveToNext();
            }

        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            if (cursor!=null)
                cursor.close();
        }

        return locals;
    }

    /**
     * Does nothing when limitAmount is 0 or below or when a licence is present. Otherwise it moves
     * one-sided diffs after the paired ones, keeping the order within each group. It then keeps
     * diffs from the start until limitAmount counted diffs have been passed, and drops the rest. A
     * diff is counted only when the side it would act on is active (flags 0).
     */
    public void limitActions(ArrayList<SyncDiff> diffs, int limitAmount)
    {
        if ((limitAmount<=0) || (AppPrefs.hasLicense()))
        {
            DebugLog.logDebug("Sync","no limit "+limitAmount+","+ AppPrefs.hasLicense());
            return;
        }

        DebugLog.logDebug("Sync","limit st * "+diffs.size());

        // items present on one side only are moved to the end
        ArrayList<SyncDiff> pairedList=new ArrayList<SyncDiff>();
        ArrayList<SyncDiff> oneSidedList=new ArrayList<SyncDiff>();

        int totalDiff =diffs.size();
        for (int i=0; i<totalDiff; i++)
        {
            SyncDiff d=diffs.get(i);
            // A diff counts as one-sided when either its status or its image indicator is 2 or 3.
            if ((d.status==3) || (d.indicator==3) || (d.status==2) || (d.indicator==2))
                oneSidedList.add(d);
            else
                pairedList.add(d);
        }
        diffs.clear();
        diffs.addAll(pairedList);
        diffs.addAll(oneSidedList);


        // grabbedDiff counts every diff visited, counted or not, so inactive diffs before the cut
        // are kept. Example: limit 2 with [matched and both active, local-newer with local flags
        // 1, local-only and active] counts 1, 1, 2 and keeps all three.
        int grabbedDiff =0;
        int diffCount =0;
        for (int i=0; i<totalDiff; i++)
        {
            grabbedDiff++;
            SyncDiff d=diffs.get(i);

            if ((d.status==3) || (d.indicator==3))
            {
                if ((d.localFile!=null) && (d.localFile.flags==0))
                    diffCount++;
            }
            else if ((d.status==2) || (d.indicator==2))
            {
                if ((d.remoteFile!=null) && (d.remoteFile.flags==0))
                    diffCount++;
            }
            else if ((d.status==5) || (d.indicator==5))
            {
                if ((d.localFile!=null) && (d.localFile.flags==0))
                    diffCount++;
            }
            else if ((d.status==6) || (d.indicator==6))
            {
                if ((d.remoteFile!=null) && (d.remoteFile.flags==0))
                    diffCount++;
            }
            else if (d.status==4)
            {
                // Status 4 always has both sides, because only addMatched and updateLocalItem set
                // it, and the latter also fills in localFile.
                if ((d.localFile.flags==0) || (d.remoteFile.flags==0))
                    diffCount++;
            }

            if (diffCount >=limitAmount)
            {
                break;
            }
        }


        // Cuts the list from the end back to the number of visited diffs.
        while (totalDiff>grabbedDiff)
        {
            totalDiff--;

            diffs.remove(totalDiff);
        }

        DebugLog.logDebug("Sync","limit eo * "+ diffCount +" , "+ diffs.size() +" @ "+grabbedDiff);
    }

    /**
     * Also empties localFiles, which is the same list as imageEntries.
     */
    public void clearAll()
    {
        this.imageEntries.clear();
        this.remoteFiles.clear();
        this.localItems.clear();
        this.remoteItems.clear();
        this.aborted=false;
        this.stopRequested=false;
    }

    /**
     * Builds the diff list by taking local items one at a time from the front. In cloud mode the
     * remotes with the same id are taken; otherwise remotes are taken by code and title through
     * removeMatches. No match makes a local-only diff, exactly one makes a matched diff, and
     * several go to resolveMultiple. Every remote still unpaired after the loop becomes a
     * remote-only diff. localItems ends empty, and remoteItems keeps the remote-only entries.
     */
    public ArrayList<SyncDiff> resolve(boolean considerImages, boolean cloudSync) throws Exception
    {
        ArrayList<SyncDiff> diffList=new ArrayList<SyncDiff>();
        ArrayList<SyncItem> foundLocal=new ArrayList<SyncItem>();
        ArrayList<SyncItem> matchedRemote=new ArrayList<SyncItem>();

        DebugLog.logDebug("resolve","local *"+localItems.size()+ " remote *"+remoteItems.size()+" img:"+considerImages+" cloud:"+cloudSync);

        while (localItems.size()>0)
        {
            DebugLog.logDebug("resolve"," *"+localItems.size()+" / "+diffList.size());
            // lc is read before removal and is the same object placed in foundLocal, so foundLocal
            // always holds exactly one item here.
            SyncItem lc=localItems.get(0);
            foundLocal.clear();
            matchedRemote.clear();

            if (cloudSync)
            {
                foundLocal.add(localItems.remove(0));
                takeByLocalId(lc.id,remoteItems,matchedRemote);
            }
            else
            {
                foundLocal.add(localItems.remove(0));
                removeMatches(lc.code, lc.titleKey, remoteItems, matchedRemote);
            }

            DebugLog.logDebug("resolve",lc.id+"="+foundLocal.size()+" v "+matchedRemote.size());

            if (matchedRemote.size()==0)
            {
                for (int i=0;i<foundLocal.size();i++)
                {
                    DebugLog.logDebug("resolve",lc.id+"=not in remote");
                    addLocalOnly(considerImages,diffList,foundLocal.get(i));
                }
            }
            else
                if ((matchedRemote.size()==1) && (foundLocal.size()==1))
                {
                    DebugLog.logDebug("resolve",lc.id+"=matched 1");
                    addMatched(considerImages,diffList,foundLocal.get(0),matchedRemote.get(0));
                }
                else
                {
                    DebugLog.logDebug("resolve",lc.id+"=matched multiple");
                    resolveMultiple(foundLocal,matchedRemote,diffList,considerImages);

                    // Remotes that resolveMultiple left unpaired go back to the main list, where
                    // later local items can still match them or they end up as remote-only diffs.
                    remoteItems.addAll(matchedRemote);
                }
        }

        for (int i=0;i<remoteItems.size();i++)
        {
            addRemoteOnly(considerImages,diffList,remoteItems.get(i));
        }
        DebugLog.logDebug("resolve","finished *"+diffList.size());

        return diffList;
    }


    /**
     * Sets the image indicator. A one-sided diff gets 2 or 3 only when that side has a positive
     * image time and is active, otherwise 1; the side that is present must not be null. A pair
     * starts from its status and then takes 5 or 6 by the larger absolute image time, so a
     * deletion marker competes by the time it encodes. Example: local -5000 against remote 3000
     * gives 5.
     */
    public  void decideImageAction(SyncDiff r)
    {
        r.indicator= 1;

        if (r.localFile==null)
        {
            if ((r.remoteFile.imageModified>0) && (r.remoteFile.flags==0))
                r.indicator= 2;
            return;
        }

        if (r.remoteFile==null)
        {
            if ((r.localFile.imageModified>0) && (r.localFile.flags==0))
                r.indicator= 3;
            return;
        }

        // When the absolute image times are equal, the indicator keeps the status value, which may
        // come from the item stamps.
        r.indicator=r.status;

        DebugLog.logDebug("sync", "matched image check: L=" + r.localFile.imageModified+ " R=" + r.remoteFile.imageModified + " "  + r.describeFull());

        if ((Math.abs(r.localFile.imageModified)>Math.abs(r.remoteFile.imageModified)))
            r.indicator= 5;
        if ((Math.abs(r.remoteFile.imageModified)>Math.abs(r.localFile.imageModified)))
            r.indicator=6;

        // Two inactive sides, or no positive image time on either side, reset the indicator to 1.
        if (((r.remoteFile.flags==1) && (r.localFile.flags==1)))
            r.indicator= 1;

        if ( ((r.remoteFile.imageModified<=0) && (r.localFile.imageModified<=0)))
            r.indicator= 1;


    }


    /**
     * Picks one of two statement sets from ShelfQueries by markAsNew, fills in {id} and runs them
     * on the main database. It returns true, or passes any failure on as an exception.
     */
    public boolean deleteItemRows(long id, boolean markAsNew) throws Exception
    {
        SQLiteDatabase db=shelfDatabase.getDatabase();
        try
        {
            String[] sql=ShelfQueries.setCameraImageStatements();
            if (!markAsNew)
                sql=ShelfQueries.markCameraImageDeletedStatements();

            StringUtil.replaceInArray(sql,"{id}",""+id);
            ShelfDatabase.runStatements(db,sql);
            return true;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    public boolean updateImageTimestamp(long itemId, long imageSize, long imageModified, boolean touchExisting)
    {
        return itemDatabase.setImageTimestamp(itemId,imageSize, imageModified,touchExisting);
    }

    /**
     * The bind arguments are timestamp then id, so their order must match the placeholders in
     * markItemModifiedSql.
     */
    public boolean updateModified(long id,String timestamp) throws Exception
    {
        SQLiteDatabase db=shelfDatabase.getDatabase();
        try
        {
            db.execSQL(ShelfQueries.markItemModifiedSql,new Object[]{timestamp,id});
            return true;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    /**
     * Writes the rows serialised in colItems into the item with this id through the content
     * provider: it inserts when id is 0 or below and updates otherwise. Each row names a column
     * and a series index; the value is taken from the numeric, lookup or text field according to
     * the column's sortMode. Numeric columns also fill their numeric alias, with a null value
     * written as "". It returns the new or existing id and throws when the insert yields an id of
     * 0 or below or the update touches no row.
     */
    public long saveLocalItem(long id,String colItems) throws Exception
    {
        Cursor cursor=ImageUtils.deserializeCursor(colItems);
        ContentValues content=new ContentValues();
        Uri uri;

        // Only for an existing item whose clearItems call reports false, every enabled column is
        // first set to "" for series 1 to level, so values absent from colItems end up blank
        // instead of unchanged.
        if ((id>0) && (!this.itemDatabase.clearItems(id)))
        {
            int[]  cids=ShelfSettings.columnOrder;
            for (int i=0;i<cids.length; i++)
            {
                int cid=cids[i];
                FieldInfo fi=ShelfSettings.columnInfo(cid);

                if (fi.enabled)
                {
                    String colHeader= ShelfQueries.resultAlias(fi.kind,"");
                    String colHeaderNumeric=ShelfQueries.resultNumericAlias(fi.kind,"");

                    for (int j=1;j<=fi.level;j++)
                    {
                        String seriesIndex=""+j;
                        content.put(colHeader+seriesIndex, "");
                        if (fi.isNumeric())
                            content.put(colHeaderNumeric+seriesIndex, "");
                    }
                }
            }
        }

        boolean isMore=cursor.moveToFirst();
        if (isMore)
        {
            int col_1=cursor.getColumnIndex("column_id");
            int col_2=cursor.getColumnIndex("column_index");

            int col_4_num=cursor.getColumnIndex("value_numeric");
            int col_4_text=cursor.getColumnIndex("value_text");
            int col_4_lookup=cursor.getColumnIndex("lookup_value_text");

            while (isMore)
            {
                int columnId=cursor.getInt(col_1);
                int seriesIndex=cursor.getInt(col_2);
                FieldInfo fi=ShelfSettings.columnInfo(columnId);
                String colHeader=ShelfQueries.resultAlias(fi.kind,""+seriesIndex);
                String colHeaderNumeric=ShelfQueries.resultNumericAlias(fi.kind,""+seriesIndex);

                if (fi.sortMode==2)
                {
                    String val=cursor.getString(col_4_num);
                    content.remove(colHeader);
                    content.put(colHeader, val);
                }
                else
                    if (fi.sortMode==1)
                    {
                        String val=cursor.getString(col_4_lookup);
                        content.remove(colHeader);
                        content.put(colHeader, val);
                    }
                    else
                    {
                        String val=cursor.getString(col_4_text);
                        content.remove(colHeader);
                        content.put(colHeader, val);
                    }

                if (fi.isNumeric())
                {
                    String val=""+cursor.getString(col_4_num);
                    if (val.equalsIgnoreCase("null"))
                        val="";
                    content.remove(colHeaderNumeric);
                    content.put(colHeaderNumeric,val);
                }

                isMore=cursor.moveToNext();
            }
        }

        Uri selectedUri=ShelfContentProvider.itemUri;

        if (id<=0)
        {
            uri=context.getContentResolver().insert(selectedUri, content);

            // A null insert result raises no exception and returns the incoming id, which is 0 or
            // below; updateLocalItem then treats 0 as a failure.
            if (uri!=null)
            {
                id= ContentUris.parseId(uri);
                if (id<=0)
                    throw new Exception("data not added");
            }
        }
        else
        {
            uri= ContentUris.withAppendedId(selectedUri, id);
            int updateCount=context.getContentResolver().update(uri, content, null, null);
            if (updateCount==0)
                throw new Exception("data not updated");
        }

        return id;
    }


    /**
     * Copies the fixed sync image file from folderLib into the image folder as <itemId>.jpg and
     * records the id through addRecentId. A missing source is only logged. A failed copy throws
     * "Action Stopped" when a stop was raised, otherwise a copy error. It returns itemId
     * unchanged.
     */
    public long copyRemoteImage(String folderLib, long itemId) throws Exception
    {
        String folderImage= FileHelper.imagesPath;
        String syncName="remotesync_image"+".jpg";
        String fileName=itemId + ".jpg";
        if (FileHelper.fileExistsIn(folderLib, syncName))
        {
            if (!FileHelper.copyFileFallback(folderLib, folderImage, syncName, fileName, true))
            {
                if (aborted || stopRequested) throw new Exception("Action Stopped");
                else throw new Exception("Cannot copy image file");
            }
            FileHelper2.addRecentId(itemId);
        }

        else
            DebugLog.logDebug("SYNC","remote image file not found");

        return itemId;
    }

    /**
     * Fills the {where} token with the visible-column filter and {id} with the item, removes any
     * tokens left over, runs the query and serialises the cursor to a string. A null or closed
     * cursor gives "".
     */
    public String fetchItemData(long itemId) throws Exception
    {
        SQLiteDatabase db=shelfDatabase.getWritable();
        Cursor cursor=null;

        try
        {
            String sql= ShelfQueries.itemDataQuery().trim();
            sql = sql.replace("{where}", " AND v.column_id IN ( " + visibleColumnIds() + ") ");
            sql = sql.replace("{id}",""+itemId);
            sql=ShelfDatabaseManager.removeTemplateTokens(sql);

            cursor=db.rawQuery(sql,null);

            boolean isOk=(cursor!=null && !cursor.isClosed());

            if (!isOk)
                return "";

            return ImageUtils.serializeCursor(cursor);

        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            if (cursor!=null)
                cursor.close();
        }

    }

    /**
     * Brings the image sizes and times stored in the database into line with the jpg files in the
     * image folder.
     */
    public void checkImageSizes()
    {
        String folderImage=FileHelper.withTrailingSeparator(FileHelper.imagesPath);

        List<RemoteFileEntry> dbList=new ArrayList<RemoteFileEntry>();
        loadImageEntries(folderImage);
        dbList.addAll(imageEntries);


        // Keys the database entries by file name. Each entry matched to a disk file has its name
        // blanked below, and because the map and the list share the same objects, the list pass at
        // the end sees which entries were found.
        HashMap<String,RemoteFileEntry> dbMap=new HashMap<String, RemoteFileEntry>();
        for (int i=0; i<dbList.size(); i++)
        {
            RemoteFileEntry entry=dbList.get(i);
            if (entry.length!=0)
                dbMap.put(entry.name,entry);
            if (entry.name.equals("-1.jpg"))
                DebugLog.logDebug("sync","!!-1!! image size on db "+entry.name+" *"+entry.length+" @"+entry.lastModified+","+ DateUtil.formatMillis(entry.lastModified));
        }


        StorageFile imgFolder=FileHelper.openFile(folderImage);
        // Only names made of digits, with an optional underscore and digits suffix, followed by
        // .jpg are listed.
        List<RemoteFileEntry> diskList=imgFolder.listEntries(false,"^[0-9]+([_][0-9]+)?\\.jpg");

        DebugLog.logDebug("sync","check image sizes, db *"+dbList.size()+" disk *"+diskList.size());

        for (int i=0; i<diskList.size(); i++)
        {
            RemoteFileEntry fe=diskList.get(i);
            RemoteFileEntry fd=dbMap.get(fe.name);

            if (fe.name.equals("-1.jpg"))
                DebugLog.logDebug("sync","!!-1!! image size on disk "+fe.name+" *"+fe.length+" @"+fe.lastModified+","+ DateUtil.formatMillis(fe.lastModified));


            boolean resizedFile;
            // A file resized here gets its new size and time, and a resize alone forces a database
            // update even when the sizes already agree.
            if (FileHelper2.resizeImageForCloud(folderImage,fe.name,false))
            {
                StorageFile imgFile=FileHelper.openChild(folderImage,fe.name);
                fe.length=imgFile.length();
                fe.lastModified=imgFile.lastModified();
                DebugLog.logDebug("sync","resized image "+fe.name);
                resizedFile=true;
            }
            else
                resizedFile=false;

            // Example: database "12.jpg" with size 500 and disk "12.jpg" with size 480: the
            // database gets 480 and the file's time. A suffixed name such as "12_1.jpg" parses to
            // 0, so its database row is not touched.
            if ((fd==null) || (fd.length!=fe.length) || (resizedFile))
            {
                long itemId=parseNumericId(fe.name);
                if (itemId!=0)
                {
                    DebugLog.logDebug("sync","update image ts by size "+itemId+","+fe.length+" (db:"+((fd==null)?"(no match)":fd.length)+") resized:"+resizedFile);
                    boolean di=updateImageTimestamp(itemId,fe.length,fe.lastModified,true);
                    if (fe.name.equals("-1.jpg"))
                        DebugLog.logDebug("sync","!!-1!! update image size in db "+itemId+" "+di + " *"+fe.length+" @"+fe.lastModified+","+ DateUtil.formatMillis(fe.lastModified));

                }
            }

            // mark the db entry as found on disk
            if (fd!=null)
                fd.name="";

        }

        // Database entries with a non-empty name were not found on disk, so their size and time
        // are reset to 0; a row with an image time of 0 is one loadLocalItems may later fill from
        // the disk again.
        for (int i=0; i<dbList.size(); i++)
        {
            RemoteFileEntry fe=dbList.get(i);
            if (fe.length==0)
                continue;
            if (fe.name.isEmpty())
                continue;

            long itemId=parseNumericId(fe.name);
            if (itemId!=0)
            {
                DebugLog.logDebug("sync","update image ts to 0 (not found on disk) "+itemId);
                boolean di=updateImageTimestamp(itemId,0,0,true);
                if (fe.name.equals("-1.jpg"))
                    DebugLog.logDebug("sync","!!-1!! reset image size/ts to 0 in db "+itemId+" "+di);
            }
        }

    }

    /**
     * Applies one remote response to the local item of diff r; r.remoteFile must not be null. It
     * returns false when saving or deleting fails, and true otherwise. Unless the item ends up
     * deleted for lack of a title, r is then marked matched with no action pending, and its
     * indicator is marked likewise when twoWaySync is set.
     */
    public boolean updateLocalItem(SyncDiff r, boolean matchByID, String response, boolean twoWaySync, boolean syncImages, String syncFolder) throws Exception
    {
        long itemId=0;
        if (r.localFile!=null)
            itemId=r.localFile.id;

        // With matchByID and no local side, the remote id becomes the local row id, so
        // saveLocalItem updates that row instead of inserting and throws if no such row exists.
        if (matchByID && (itemId==0))
            itemId=r.remoteFile.id;

        DebugLog.logDebug("SYNC","update local item "+itemId+" ("+r.remoteFile.id+")");
        // An image is copied only in two-way mode and only when an image action was chosen for
        // this diff.
        boolean copyImage=twoWaySync && (r.indicatorAction!=10);

        // After the fixed prefix, the response is split on "]=]" and needs at least four parts.
        // Part 1 starting with "1" offers an image, and the item data is part 3. When there are
        // five or more parts, part 3 starting with "1" asks for deletion and the data moves to
        // part 4.
        response=response.substring(14);
        String[] bits=StringUtil.splitArray(response, "]=]");
        if (bits.length<4)
            throw new Exception("Returned item data incorrect");
        boolean hasImage=(copyImage && bits[1].startsWith("1"));
        String bookData=bits[3];
        boolean deleteItem=false;
        if (bits.length>=5)
        {
            deleteItem = bits[3].startsWith("1");
            bookData = bits[4];
        }
        boolean markedAsDeleted=false;

        // When syncing images, a non-deleted item with a blank value for field "2", series "1" is
        // deleted instead of updated. Both actions are set to 14 and both stamps to the current
        // time.
        if ( (syncImages) && (!deleteItem) )
        {
            String title=ImageUtils.lookupValue("2", "1", bookData);

            if (StringUtil.isBlank(title))
            {
                DebugLog.logDebug("sync","deleting instead of updating - no title");
                r.action=14;
                r.indicatorAction=14;
                r.remoteFile.modified= DateUtil.dateTimeFormat.format(new Date());
                if (r.localFile!=null)
                    r.localFile.modified=r.remoteFile.modified;
                deleteItem=true;
                markedAsDeleted=true;
            }
        }

        if (deleteItem)
        {
            DebugLog.logDebug("sync","update item - deleting");
            if (itemId>0)
                if (!deleteItem(itemId,r.remoteFile.modified))
                    return false;

            // After a deletion caused by a missing title, the method returns at once, so the
            // status is left unchanged and the sync image file is not removed.
            if (markedAsDeleted)
                return true;
        }
        else
        {
            // An action of 10 leaves the stored data as it is, but an offered image is still
            // copied below.
            if (r.action!=10)
            {
                DebugLog.logDebug("sync","update item - updating");
                itemId=saveItemData(itemId,r.remoteFile.modified,bookData);
                r.note=ImageUtils.lookupValue("5", "1", bookData);

                if (itemId==0)
                    return false;
            }
            else
            {
                DebugLog.logDebug("sync","update item - skipped no sync");
            }


            if (hasImage)
            {
                if (itemId>0)
                    copyRemoteImage(syncFolder,itemId);
            }
        }

        // The temporary image is removed whether or not it was copied, so it cannot be applied to
        // the next item.
        FileHelper.deleteFileIn(syncFolder,"remotesync_image.jpg");

        // A newly inserted item gets a stub local side holding only its id, so later steps see the
        // diff as paired.
        if ((r.localFile==null) && (itemId>0)  && (!deleteItem))
        {
            r.localFile=new SyncItem();
            r.localFile.id=itemId;
        }


        if (!markedAsDeleted)
        {
            r.status=4;
            r.action=10;

            if  (twoWaySync)
            {
                r.indicator= 4;
                r.indicatorAction=10;
            }
        }

        return true;
    }

    /**
     * Saves the data, then writes the stamp to the id that was returned, so a newly inserted row
     * also gets the remote stamp.
     */
    public long saveItemData(long itemId, String timestamp, String bookData) throws Exception
    {
        long id=saveLocalItem(itemId,bookData);
        DebugLog.logDebug("SYNC","updated item "+id+" ("+itemId+") "+timestamp);
        updateModified(id,timestamp);
        return id;
    }

    /**
     * Parses a line of the form name[!]length[!]lastModified; for example "5.jpg[!]2048[!]99"
     * gives name 5.jpg, length 2048 and time 99. A line without the separator is ignored. A
     * missing second separator or a non-numeric field throws inside the try, and the line is only
     * logged and skipped.
     */
    public void addRemoteFile(String str)
    {
        String pat="[!]";
        int pos= str.indexOf(pat);
        if (pos<0)
            return;

        try
        {
            RemoteFileEntry r=new RemoteFileEntry();
            r.name=str.substring(0,pos);
            str=str.substring(pos+pat.length());
            pos= str.indexOf(pat);
            r.length=Long.parseLong(str.substring(0,pos));
            r.lastModified=Long.parseLong(str.substring(pos+pat.length()));
            remoteFiles.add(r);
        }
        catch (Exception ex)
        {
            DebugLog.logDebug("Action","could not parse incoming file listing");
        }
    }

    /**
     * Parses id[!]modified[!]code[!]shelf[!]imageModified[!]flags[!]titleKey, where the last two
     * fields are optional and need at least five parts. An id of 0 or below drops the line, and
     * fewer than five parts throw and are only logged. An empty image field leaves imageModified
     * at its default.
     */
    public void addRemoteItem(String str)
    {
        String pat="[!]";
        int pos= str.indexOf(pat);
        if (pos<0)
            return;

        try
        {
            SyncItem s=new SyncItem();
            String[] parts= StringUtil.splitArray(str,pat);

            s.id= StringUtil.parseLongOr(parts[0],0);
            if (s.id==0) DebugLog.logDebug("sync","invalid line #0...." + str);
            if (s.id<=0) return;

            s.modified=parts[1];
            s.code=parts[2];
            s.shelf=parts[3];

            if (!parts[4].isEmpty())
                s.imageModified= StringUtil.parseLongOr(parts[4],0);

            if (parts.length>=6)
                s.flags=StringUtil.parseIntOr(parts[5],0);

            if (parts.length>=7)
                s.titleKey=parts[6];

            remoteItems.add(s);
        }
        catch (Exception ex)
        {
            DebugLog.logDebug("Action","could not parse incoming item listing");
        }

    }

    /**
     * Sets r.indicatorAction for images the way decideAction sets r.action, using the indicator
     * instead of the status. An image counts as present only when its time is positive. A negative
     * time, the deletion marker from loadLocalItems, makes the push side choose 14 and the pull
     * side choose 13 or 10 in place of 12 or 11. Example: type 3, pushAll, indicator 5, local
     * image time -7000 gives 12 and then 14.
     */
    public void decideIndicatorAction(int twoWaySync, boolean pullAll, boolean pushAll, boolean replMismatch, boolean ignoreAlreadyChecked, SyncDiff r)
    {
        int indicator=r.indicator;
        if ( (indicator==4) || (indicator==1) || (indicator==0))
        {
            if (replMismatch)
                if (ignoreAlreadyChecked)
                {
                    if (twoWaySync==1)
                    {
                        r.indicatorAction=10;

                        if ((r.remoteFile!=null) && (r.remoteFile.imageModified>0))
                            r.indicatorAction=14;

                        if (r.localFile!=null)
                            if ((r.localFile.imageModified>0) && (!r.localFile.deleted) && (r.localFile.flags==0))
                                r.indicatorAction=12;
                    }

                    if (twoWaySync==2)
                    {
                        r.indicatorAction=10;

                        if (r.remoteFile!=null)
                            if ((r.remoteFile.imageModified>0) && (!r.remoteFile.deleted) && (r.remoteFile.flags==0))
                                r.indicatorAction=11;
                    }
                }

            return;
        }

        if ((twoWaySync==2) || (twoWaySync==3))
        {
            if (pullAll)
                if (indicator==2)
                    r.indicatorAction=11;

            if (pushAll)
            {
                if (indicator==6)
                {
                    r.indicatorAction=11;
                    if (r.remoteFile!=null)
                        if ( (r.remoteFile.flags==1) || (r.remoteFile.imageModified<0) )
                            r.indicatorAction=13;
                }
            }
        }

        if ((twoWaySync==1) || (twoWaySync==3))
        {
            if (pullAll)
                if (indicator==3)
                    r.indicatorAction=12;

            if (pushAll)
            {
                if (indicator==5)
                {
                    r.indicatorAction=12;
                    if (r.localFile!=null)
                        if ( (r.localFile.flags==1) || (r.localFile.imageModified<0) )
                            r.indicatorAction=14;
                }
            }
        }

        if ((twoWaySync==1) && replMismatch)
        {
            if (indicator==2)
                r.indicatorAction=14;
            if ((indicator==6) || (r.indicatorAction==11))
            {
                if ((r.localFile!=null) && (r.localFile.imageModified>0) && (r.localFile.flags!=1))
                    r.indicatorAction=12;
                else
                    r.indicatorAction=14;
            }
            if (indicator==13)
                r.indicatorAction=14;
            if (r.localFile==null)
                r.indicatorAction=14;
            else if (ignoreAlreadyChecked)
            {
                if ((r.localFile.imageModified>0) && (r.localFile.flags!=1))
                    r.indicatorAction=12;
                else
                    r.indicatorAction=14;
            }
        }

        if ((twoWaySync==2) && replMismatch)
        {
            if (indicator==3)
                r.indicatorAction=10;
            if ((indicator==5) || (r.indicatorAction==12))
            {
                if ((r.remoteFile!=null) && (r.remoteFile.imageModified>0) && (r.remoteFile.flags!=1))
                    r.indicatorAction=11;
                else
                    r.indicatorAction=10;
            }
            if (indicator==14)
                r.indicatorAction=1;
            if (r.remoteFile==null)
                r.indicatorAction=10;
            else if (ignoreAlreadyChecked)
            {
                if ((r.remoteFile.imageModified>0) && (r.remoteFile.flags!=1))
                    r.indicatorAction=11;
                else
                    r.indicatorAction=10;
            }
        }

        // Without the mismatch switch, a one-sided image that is inactive or marked deleted still
        // gets an action: 14 for a local-only one and 10 for a remote-only one.
        if (!replMismatch)
        {
            if (indicator==3)
                if ((r.localFile!=null) && ((r.localFile.flags==1) || (r.localFile.imageModified<0)))
                    r.indicatorAction=14;
            if (indicator==2)
                if ((r.remoteFile!=null) && ((r.remoteFile.flags==1) || (r.remoteFile.imageModified<0)))
                    r.indicatorAction=10;
        }
    }


    /**
     * Runs the data upgrade and conversion on a new thread and returns at once. The thread reads
     * shelfDatabase and context when it runs, not when it is started.
     */
    public void startCleanup(final boolean allow)
    {

        new Thread (new Runnable()
        {
            @Override
            public void run()
            {
                DataUpgrader.updateData(ShelfSyncManager.this.shelfDatabase.getDatabase());
                DataUpgrader.startConversion(ShelfSyncManager.this.context);
            }
        }).start();
    }

    /**
     * Handles a line id[!]stamp[!]... with at least four parts. It ignores a negative id, a blank
     * stamp and a stamp starting with "/". For a remote entry with that id still in remoteItems,
     * it resets the image time to 0, or to -1 when it was negative, keeping the deletion sign. A
     * later decideImageAction then gives 5 whenever the local image time is non-zero, for example
     * local 4000 against 0. Entries that resolve has already paired are not found.
     */
    public void forceImageUpload(String item)
    {
        String pat="[!]";
        if (item.indexOf(pat)<0) return;

        try
        {
            String parts[]=StringUtil.splitArray(item, pat);
            if (parts.length<4) return;

            long itemId=Long.parseLong(parts[0]);
            if (itemId<0) return;
            String ts=parts[1];
            if (StringUtil.isBlank(ts))
                return;
            if (ts.startsWith("/"))
                return;


            SyncItem syncItem=findById(itemId);
            if (syncItem==null)
                return;

            if (syncItem.imageModified<0)
                syncItem.imageModified=-1;
            else
                syncItem.imageModified=0;

            DebugLog.logDebug("cloud","force image upload "+itemId+"="+ts);
        }
        catch (Exception ex)
        {
            DebugLog.logDebug("Action","could not parse incoming image listing");
        }

    }

    public void clearRemoteFiles(String folder)
    {
        this.remoteFiles.clear();
    }
    public void clearRemoteItems(String folder)
    {
        this.remoteItems.clear();
    }


    /**
     * Clears all lists and flags, closes both database helpers and drops the context; the object
     * cannot be used afterwards.
     */
    public void release()
    {
        clearAll();
        if (shelfDatabase !=null)
        {
            shelfDatabase.closeNonMain();
            shelfDatabase =null;
        }
        if (itemDatabase!=null)
        {
            itemDatabase.close();
            itemDatabase=null;
        }

        this.context=null;
    }

    /**
     * Deletes the item row through the content provider and throws when no row is removed. It then
     * writes flags 1, and the modified stamp when one is given, to the same item uri; the count
     * from that update is not read.
     */
    public boolean deleteItem(long id, String modified) throws Exception
    {
        try
        {
            final Uri item= ContentUris.withAppendedId(ShelfContentProvider.itemUri, id);
            int count=context.getContentResolver().delete(item, null, null);
            if (count<=0)
            {
                throw new Exception("item not deleted");
            }

            ContentValues content=new ContentValues();
            if (!StringUtil.isBlank(modified))
                content.put("modified",modified);
            content.put("flags",1);
            context.getContentResolver().update(item,content,null,null);

            return true;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    /**
     * Walks the diffs from the end so that removing one never shifts those not yet visited. Both
     * actions start at 10, and the indicator action is decided only when setTag is set. A diff
     * whose two actions both stay 10 is removed. The flags are passed by position: pullAll and
     * pushAll go first, then ignoreAlreadyChecked and ignoreValidated fill the last two switches
     * of both decide methods.
     */
    public String applyActions(ArrayList<SyncDiff> diffs, String existingLatestModified, int twoWaySync, boolean pullAll, boolean pushAll, boolean replMismatch, boolean ignoreAlreadyChecked, boolean setTag, boolean ignoreValidated)
    {
        DebugLog.logDebug("Sync","actions st * "+diffs.size() +", tgt img reset force:"+twoWaySync+" "+setTag+" "+ignoreAlreadyChecked+" "+ignoreValidated);
        String latestModified=existingLatestModified;
        for (int i=diffs.size()-1; i>=0;i--)
        {
            SyncDiff d= diffs.get(i);
            d.action=10;
            d.indicatorAction=10;

            if (setTag)
                decideIndicatorAction( twoWaySync,  pullAll,  pushAll,  ignoreAlreadyChecked,  ignoreValidated, d);

            decideAction( twoWaySync,  pullAll,  pushAll,  ignoreAlreadyChecked,  ignoreValidated, d);

            if ((d.action==10) && (d.indicatorAction==10))
            {
                diffs.remove(i);
            }
            else
            {
                DebugLog.logDebug("Sync","action #"+i+": "+d.describe());
            }

            // Removed diffs still count toward the returned stamp, which is the greatest of
            // existingLatestModified and every local and remote stamp and image time.
            latestModified=preferredName(latestModified,d.localFile);
            latestModified=preferredName(latestModified,d.remoteFile);
        }

        DebugLog.logDebug("Sync","actions eo * "+diffs.size());


        return latestModified;
    }

    /**
     * Returns the ids, as strings, of summary rows whose flags are 0.
     */
    public ArrayList<String> listItemIds(boolean isZylom) throws Exception
    {
        ArrayList<String> ids=new ArrayList<String>();

        SQLiteDatabase db=shelfDatabase.getWritable();
        Cursor cursor=null;
        try
        {

            cursor=db.rawQuery(ShelfQueries.itemSummaryQuery,null);
            int xId=cursor.getColumnIndex("_id");
            int flagsIndex=cursor.getColumnIndex("flags");
            boolean isMore=cursor.moveToFirst();
            while (isMore)
            {
                if (cursor.getInt(flagsIndex)==0)
                {
                    long id=cursor.getLong(xId);
                    ids.add(""+id);
                }
                isMore=cursor.moveToNext();
            }

        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            if (cursor!=null)
                cursor.close();
        }
        return ids;
    }

    /**
     * Rebuilds imageEntries from the database, one entry <id>.jpg for each row with a positive
     * image size, with docId set to the folder path plus that name.
     */
    public void loadImageEntries(String folderImages)
    {
        imageEntries.clear();


        folderImages=FileHelper.withTrailingSeparator(folderImages);


        SQLiteDatabase db=shelfDatabase.getWritable();
        Cursor cursor=null;
        try
        {
            cursor=db.rawQuery(ShelfQueries.itemImageInfoQuery,null);


            int x_id=cursor.getColumnIndex("_id");
            int imageModifiedIndex=cursor.getColumnIndex("img_modified");
            int imageSizeIndex=cursor.getColumnIndex("img_size");

            boolean isMore=cursor.moveToFirst();
            while (isMore)
            {
                long isc=cursor.getLong(imageSizeIndex);
                if (isc>0)
                {
                    RemoteFileEntry fe=new RemoteFileEntry();
                    fe.name= cursor.getLong(x_id)+".jpg";
                    fe.lastModified= cursor.getLong(imageModifiedIndex);
                    fe.length=isc;
                    fe.folder=folderImages;
                    fe.docId=folderImages+fe.name;
                    this.imageEntries.add(fe);
                }

                isMore=cursor.moveToNext();
            }

        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            if (cursor!=null)
                cursor.close();
        }
    }

    /**
     * Appends one entry for every name in the folder, with no filtering and without clearing the
     * list first.
     */
    public void listDiskImages(String folder)
    {

        String[] files=FileHelper.listNames(folder);
        for (String filename : files)
        {
            StorageFile im=FileHelper.openChild(folder,filename);
            RemoteFileEntry fe=new RemoteFileEntry();
            fe.name=im.getName();
            fe.length=im.length();
            fe.lastModified=im.lastModified();
            imageEntries.add(fe);
        }

    }

    /**
     * Replaces localItems with a fresh load from the database; resolve needs this before each run
     * because it drains the list.
     */
    public void refreshLocalItems(boolean readInImages)  throws Exception
    {
        localItems.clear();
        localItems.addAll(this.loadLocalItems(readInImages));
    }

    // Names used by ConnectManager and CloudSync for the methods above.

    /**
     * Nothing to set up: each step fills the lists it needs.
     */
    public void init()
    {
    }

    /**
     * Replaces localFiles with the files found in folder.
     */
    public void prepareFolder(String folder)
    {
        imageEntries.clear();
        listDiskImages(folder);
    }

    /**
     * Fills imageEntries from the folder through prepareFolder, the same as calling it directly.
     */
    public void loadRemoteList(String folder)
    {
        prepareFolder(folder);
    }

    /**
     * Empties remoteFiles; the argument is passed along to clearRemoteFiles.
     */
    public void startRemoteFileList(String count)
    {
        clearRemoteFiles(count);
    }

    public void addRemoteFileEntry(String line)
    {
        addRemoteFile(line);
    }

    public void startRemoteItemList(String count)
    {
        clearRemoteItems(count);
    }

    public void addRemoteItemEntry(String line)
    {
        addRemoteItem(line);
    }

    /**
     * Empties remoteItems, the same as startRemoteItemList.
     */
    public void reportCount(String count)
    {
        clearRemoteItems(count);
    }

    /**
     * Returns a new list of the loaded local items, typed as RemoteItem, which SyncItem entries
     * are assignable to.
     */
    public ArrayList<RemoteItem> listItems(boolean lookForImages) throws Exception
    {
        return new ArrayList<RemoteItem>(loadLocalItems(lookForImages));
    }

    public void prepareItems(boolean readInImages) throws Exception
    {
        refreshLocalItems(readInImages);
    }

    public void prepareQuery(boolean readInImages) throws Exception
    {
        refreshLocalItems(readInImages);
    }

    public ArrayList<SyncDiff> buildSyncList(boolean considerImages, boolean cloudSync) throws Exception
    {
        return resolve(considerImages, cloudSync);
    }

    public ArrayList<SyncDiff> fetchItems(boolean considerImages, boolean cloudSync) throws Exception
    {
        return resolve(considerImages, cloudSync);
    }

    public void applyLimit(ArrayList<SyncDiff> diffs, int limitAmount)
    {
        limitActions(diffs, limitAmount);
    }

    public String syncDiffs(ArrayList<SyncDiff> diffs, String existingLatestModified, int twoWaySync, boolean pullAll, boolean pushAll, boolean replMismatch, boolean ignoreAlreadyChecked, boolean setTag, boolean ignoreValidated)
    {
        return applyActions(diffs, existingLatestModified, twoWaySync, pullAll, pushAll, replMismatch, ignoreAlreadyChecked, setTag, ignoreValidated);
    }

    public String computeSyncStamp(ArrayList<SyncDiff> diffs, String existingLatestModified, int twoWaySync, boolean pullAll, boolean pushAll, boolean replMismatch, boolean ignoreAlreadyChecked, boolean setTag, boolean ignoreValidated)
    {
        return applyActions(diffs, existingLatestModified, twoWaySync, pullAll, pushAll, replMismatch, ignoreAlreadyChecked, setTag, ignoreValidated);
    }

    public boolean applyRemoteItem(SyncDiff r, boolean matchByID, String response, boolean twoWaySync, boolean syncImages, String syncFolder) throws Exception
    {
        return updateLocalItem(r, matchByID, response, twoWaySync, syncImages, syncFolder);
    }

    public boolean storeRemoteItem(SyncDiff r, boolean matchByID, String response, boolean twoWaySync, boolean syncImages, String syncFolder) throws Exception
    {
        return updateLocalItem(r, matchByID, response, twoWaySync, syncImages, syncFolder);
    }

    /**
     * Deletes the item and writes flags 1 through deleteItem, the same as deleteLocalItem.
     */
    public boolean updateItemLabel(long id, String modified) throws Exception
    {
        return deleteItem(id, modified);
    }

    public boolean deleteLocalItem(long id, String modified) throws Exception
    {
        return deleteItem(id, modified);
    }

    public String getItemData(long itemId) throws Exception
    {
        return fetchItemData(itemId);
    }

    public String getItemValue(long itemId) throws Exception
    {
        return fetchItemData(itemId);
    }

    public long updateItemField(long itemId, String timestamp, String bookData) throws Exception
    {
        return saveItemData(itemId, timestamp, bookData);
    }

    /**
     * Copies the fixed sync image into place for itemId through copyRemoteImage.
     */
    public long markImageUsed(String folderLib, long itemId) throws Exception
    {
        return copyRemoteImage(folderLib, itemId);
    }

    /**
     * Returns the ids of active rows, not titles, through listItemIds.
     */
    public ArrayList<String> listTitles(boolean isZylom) throws Exception
    {
        return listItemIds(isZylom);
    }

    public void clearSession()
    {
        clearAll();
    }

    public boolean setImageInfo(long itemId, long imageSize, long imageModified, boolean touchExisting)
    {
        return updateImageTimestamp(itemId, imageSize, imageModified, touchExisting);
    }

    /**
     * Runs one of the two statement sets in deleteItemRows, chosen by markAsNew.
     */
    public boolean updateImageRecord(long id, boolean markAsNew) throws Exception
    {
        return deleteItemRows(id, markAsNew);
    }

    /**
     * Recomputes only the image indicator of r from its two sides.
     */
    public void resetLocalState(SyncDiff r)
    {
        decideImageAction(r);
    }

    public void applyLocalChanges(int twoWaySync, boolean pullAll, boolean pushAll, boolean replMismatch, boolean ignoreAlreadyChecked, SyncDiff r)
    {
        decideIndicatorAction(twoWaySync, pullAll, pushAll, replMismatch, ignoreAlreadyChecked, r);
    }

    /**
     * Starts the background data upgrade thread.
     */
    public void checkRequiredFields(boolean allow)
    {
        startCleanup(allow);
    }

    /**
     * Before a full sync, brings the image sizes and times in the database in line with the files.
     */
    public void clearQueue()
    {
        checkImageSizes();
    }

    /**
     * Releases lists, databases and context; the object cannot be used afterwards.
     */
    public void shutdown()
    {
        release();
    }
}
