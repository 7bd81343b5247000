package com.evvinia.lib.utility;

// file entries on a remote drive
public class RemoteFileEntry {
  /**
   * Defaults are empty strings, zero and false rather than null. length and lastModified stay 0
   * until a caller sets them.
   */
  public String name = "";
  public long length = 0;
  public long lastModified = 0;
  public String folder = "";
  public String docId = "";
  public String mimeType = "";
  public boolean isDirectory = false;
  // Other callers' names for length and docId; sync() fills them in.
  public long size = 0;
  public String fileId = "";

  public void sync() {
    if (length != 0 || size == 0) size = length; else length = size;
    if (docId != null && docId.length() > 0) fileId = docId; else docId = fileId;
  }

  // readable summary of the entry
  @Override
  public String toString() {
    return "RemoteFileEntry{" +
        "name='" + name + '\'' +
        ", length=" + length +
        ", lastModified=" + lastModified +
        ", folder='" + folder + '\'' +
        ", docId='" + docId + '\'' +
        ", mime='" + mimeType + '\'' +
        ", isDirectory=" + isDirectory +
        '}';
  }

}
