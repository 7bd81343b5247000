package com.evvinia.lib.shelfapps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings of one export, filled in step by step by ExportAssign (or set at once by
 * ConnectManager) and read by ShelfExporter. -1 marks formatType, target and fileType as not chosen
 * yet; shelfId -999 or -1 means no shelf, -998 a list of "id,name" pairs in shelfName.
 */
public class ExportRequest implements Serializable {
    /** output file name without extension; "*" stands for the shelf name */
    public String fileName = "";
    /** shelf title, or the "id,name,..." list for shelfId -998 */
    public String shelfName = "";
    public long shelfId = -999L;
    /** comma separated item ids chosen before the export started */
    public String selectedIds = "";
    /** which fields: 0 codes, 1 titles, 2 fixed columns, 3/4 settings order, 5 code and title, 6 custom list */
    public int formatType = -1;
    /** file layout: 1 quoted csv, 2 tab separated, 3 xml, 4 plain csv */
    public int fileType = -1;
    /** 0 save to a folder, 1 share, 2 other */
    public int target = -1;
    /** 0 not chosen / file, 1 email, 2 clipboard, 3 file */
    public int scope = 0;
    /** folder the finished file is copied to, null for none */
    public String folderPath = null;
    public String emailAddress = "";
    public String statusMessage = "";
    public List<String> savedFiles = new ArrayList<String>();
    public List<Long> pendingItems = new ArrayList<Long>();
    /** full path of the file when it is written outside the exports folder */
    public String exportPath = null;
    public int exportMethod = 0;
}
