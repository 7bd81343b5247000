/*
 * Walks the user through export settings held in an ExportRequest (format, target, folder or
 * scope, file type, shelf, filename) and then runs the export. Each step opens a dialog; its
 * answer comes back through handleResult, keyed by request code, or through onActivityResult for
 * activity and storage-picker results. Each handler updates exportState and calls
 * startExportIfReady, and continueExport opens the first step still missing, ending with a confirm
 * prompt whose yes restarts the export. exportPending, exporting and progressDialog are shared by
 * all of these paths, and saveState together with initExportData carries exportState and exporting
 * across recreation.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ads.AdManager;
import app.drawer.ThemeState;
import app.drawer.ThemeUtils;
import app.cache.SafStorage;

import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;

@SuppressLint("CutPasteId")
public class ExportAssign extends ActivityBase
{
    /**
     * True while the step chain should advance on its own. onCreate sets it on a fresh start;
     * cancels, the confirm prompt and runExport clear it.
     */
    protected boolean exportPending = false;
    /**
     * True between showProgress and dismissProgress; it is saved as "inExport" so a recreated
     * activity shows progress again.
     */
    protected boolean exporting = false;
    protected AlertDialog progressDialog = null;

    /**
     * Holds every choice the user makes. If it is null after initExportData, the activity
     * finishes.
     */
    protected ExportRequest exportState = null;

    /**
     * Aborts and reports RESULT_CANCELED, but leaves the activity open.
     */
    private void cancelAssign(boolean userRequested)
    {
        abortExport(userRequested);

        setResult(RESULT_CANCELED);
    }
    
    /**
     * Clears exportPending first so continueExport will not reopen this prompt. A yes (resultCode
     * 1) under request code 10320 calls restartExport.
     */
    private void startFilenamePrompt() {
      //confirm the export with the chosen filename
      exportPending = false;
      CopyProgress result = new CopyProgress(0L, 10320, "", callbackHandler);
      String msg = LanguageStrings.getStringById(this, StringIds.export_overwrite_prompt) + "\n" + exportState.fileName;
      dialog = UiUtils.showYesNoDialog(this, LanguageStrings.getStringById(this, StringIds.confirm_title), msg, result);
    }
    
    /**
     * ShelfExporter records the result in the request's status; then progress is hidden and the
     * rows are redrawn.
     */
    private void onExportFinished(CopyProgress result)
    {
        DebugLog.logDebug("export assign", "export finished " + result.resultCode + "/" + result.resultText);
        
        //update status
        ShelfExporter.onExportFinished(this, exportState, result);

        dismissProgress();
        updateViews();
        
        exportPending = false;
    }

    private void chooseFields()
    {
      dialog = ShelfExporter.showFormatDialog(this, callbackHandler);
    }

    private void chooseFilename()
    {
      dialog = ShelfExporter.showFilenameDialog(this, exportState, callbackHandler);
    }
    
    /**
     * Scope is reset on every call, so a target change always asks again. Returns false without a
     * dialog for any target other than 1.
     */
    private boolean chooseShelfFolder()
    {
      exportState.scope = 0; //reset scope
      if (exportState.target != 1)
        return false; //scope only applies to target 1
        
      dialog = ShelfExporter.showScopeDialog(this, callbackHandler);
      return true;
    }

    private void chooseShelf()
    {
        dialog = ShelfExporter.showShelfPickDialog(this, callbackHandler, null);
    }

    private void chooseTarget()
    {
        dialog = ShelfExporter.showLayoutDialog(this, callbackHandler);
    }

    /**
     * Clears folderPath on every call. Only target 0 opens the tree picker, which starts at the
     * exports dir and answers under request code 10267 in onActivityResult; the inflated view and
     * the preference key let the user turn off the prompt.
     */
    private boolean requestSafFolder() {
        //clear folder value
        exportState.folderPath = null;
        if (exportState.target != 0)
            return false; //skip if not export to folder
        
        //start request with settings
        String title = LanguageStrings.getStringById(this, StringIds.export_folder_title);
        String msg = LanguageStrings.getStringById(this, StringIds.export_folder_message);
        String msgNoAsk = LanguageStrings.getStringById(this,StringIds.do_not_ask_again);
        
        View noAskView = View.inflate(this, LayoutIds.dialog_do_not_ask , null); 
        String folderPath = FileHelper.getExportsDir();
        dialog = SafStorage.instance.showOpenTreeDialog(this, ShelfSettings.prefs(this), 
                10267,-1,folderPath,noAskView, title,msg,msgNoAsk, "pref_not_ask_saf_export");
        return true;
    }
      
     private void chooseFileType()
    {
      dialog = ShelfExporter.showNumberingDialog(this, callbackHandler);
    }

    /**
     * If dismiss throws IllegalArgumentException, the exception is ignored and progressDialog
     * stays set.
     */
    private void dismissProgress()
    {
        exporting = false;

        //progress spinner
        UiUtils.setProgressIndeterminate(this, false); 

        //progress window
        if (progressDialog != null)
            try
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
            catch (IllegalArgumentException ignore)
            {
            }
    }
    
    /**
     * Fills every row from exportState and returns if there is none; a blank filename is generated
     * first. A value of -1 shows empty text, and codes absent from a switch (for example
     * formatType 4) leave the old text in place.
     */
    private void updateViews() {
      //update display text
      if(exportState == null) return;
      TextView tv;
      if(exportState.fileName==null || exportState.fileName.length() == 0) 
          ShelfExporter.prepareFilename(this, exportState, false);
      
      //format type
      tv = (TextView) findViewById(ResourceIds.export_assign_format);
      switch(exportState.formatType) {
          case -1:
            tv.setText("");
            break;
          case 0:
              tv.setText(LanguageStrings.getStringById(this, StringIds.export_format_0));
              break;
          case 1:
              tv.setText(LanguageStrings.getStringById(this, StringIds.export_format_1));
              break;
          case 2:
              tv.setText(LanguageStrings.getStringById(this, StringIds.export_format_2));
              break;
          case 3:
              tv.setText(LanguageStrings.getStringById(this, StringIds.export_format_3));
              break;
         case 5:
              tv.setText(LanguageStrings.getStringById(this, StringIds.export_format_5));
              break;
         case 6:
              tv.setText(LanguageStrings.getStringById(this, StringIds.export_format_6));
              break;
      }
      
      //shelf title
      boolean isPreselected = !StringUtil.isBlank(exportState.selectedIds);
      tv = (TextView) findViewById(ResourceIds.export_assign_shelf);
      if(isPreselected)
          tv.setText(LanguageStrings.getStringById(this, StringIds.shelf_preselected));
      else if(exportState.shelfId == -999L || exportState.shelfId==-1L)
          tv.setText("");
      else if(exportState.shelfId == -998L)
          tv.setText(LanguageStrings.getStringById(this, StringIds.shelf_new));          
      else
          tv.setText(exportState.shelfName);
      
      //hide choose shelf and show preselected message
      findViewById(ResourceIds.export_assign_shelf_row).setVisibility(isPreselected ? View.GONE : View.VISIBLE);
      findViewById(ResourceIds.export_assign_preselected_row).setVisibility(isPreselected ? View.VISIBLE : View.GONE);
      
      //target
      tv = (TextView) findViewById(ResourceIds.export_assign_target);
      switch(exportState.target) {
          case -1:
            tv.setText("");
            break;
          case 0:
            tv.setText(LanguageStrings.getStringById(this, StringIds.export_target_0));
            break;
          case 1:
            tv.setText(LanguageStrings.getStringById(this, StringIds.export_target_1));
            break;
          case 2:
            tv.setText(LanguageStrings.getStringById(this, StringIds.export_target_2));
            break;
      }
            
      tv = (TextView) findViewById(ResourceIds.export_assign_folder);
      //folder
      if(exportState.target != 0)
        tv.setVisibility(View.GONE);
      else {
        if(exportState.folderPath == null) 
          tv.setText(LanguageStrings.getStringById(this, StringIds.export_folder_not_set));
        else
          tv.setText(exportState.folderPath);
        tv.setVisibility(View.VISIBLE);
      }
      //scope
      tv = (TextView) findViewById(ResourceIds.export_assign_scope);
      if(exportState.target != 1)
        tv.setVisibility(View.GONE);
      else {
        // Only target 1 shows scope; scopes 0 and 1, like any code other than 2 or 3, show the
        // default label.
        switch(exportState.scope)
        {
          case 2:
              tv.setText(LanguageStrings.getStringById(this, StringIds.export_scope_2));
              break;
          case 3:
              tv.setText(LanguageStrings.getStringById(this, StringIds.export_scope_3));
              break;
          default:
              tv.setText(LanguageStrings.getStringById(this, StringIds.export_scope_default));
              break;
        }
        tv.setVisibility(View.VISIBLE);
      }
      
      //file type
      tv = (TextView) findViewById(ResourceIds.export_assign_filetype);
      switch(exportState.fileType) {
          case -1:
            tv.setText("");
            break;
          case 1:
              tv.setText(LanguageStrings.getStringById(this, StringIds.export_filetype_1));
              break;
          case 2:
          // File type 5 shares its label with type 2.
          case 5:
              tv.setText(LanguageStrings.getStringById(this, StringIds.export_filetype_2));
              break;
          case 3:
              tv.setText(LanguageStrings.getStringById(this, StringIds.export_filetype_3));
              break;
          
      }
      
      //filename
      tv = (TextView) findViewById(ResourceIds.export_assign_filename);
      tv.setText(exportState.fileName);
      
      //folder group only for folder target
      boolean chosenFolder = exportState.target == 0;
      findViewById(ResourceIds.export_assign_folder_group).setVisibility(chosenFolder ? View.VISIBLE : View.GONE);
      
      //message
      String msg = exportState.statusMessage;
      // statusMessage must be non-null here, since isEmpty is called on it directly.
      if(msg.isEmpty()) 
        msg = LanguageStrings.getStringById(this, StringIds.export_status_default);
      ((TextView) findViewById(ResourceIds.export_assign_status)).setText(msg);
  }

  /**
   * Shows the overwrite prompt for the chosen shelf and then refreshes the rows.
   */
  private void applyShelfChoice()
  {
      dialog = ShelfExporter.showOverwritePrompt(this, exportState, callbackHandler);
      updateViews();
  }

  /**
   * Reuses an existing progress dialog. Cancelling it aborts the whole export with a toast, and
   * target 1 replaces the progress message with its own.
   */
  private void showProgress()
  {
    exporting = true;
      //show spinner
      UiUtils.setProgressIndeterminate(ExportAssign.this, true); 

      //show dialog
      if (progressDialog == null)
          progressDialog = new ProgressDialog(ExportAssign.this);

      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
          @Override
          public void onCancel(DialogInterface dialog)
          {
              try
              {
                  abortExport(true); // cancel entire export
              }
              catch (Exception ignore)
              {
              }
          }
      });

      progressDialog.setTitle(LanguageStrings.getStringById(ExportAssign.this, StringIds.export_progress_title));
      progressDialog.setMessage(LanguageStrings.getStringById(ExportAssign.this, StringIds.export_progress_message));
      if(exportState.target == 1)
        progressDialog.setMessage(LanguageStrings.getStringById(ExportAssign.this, StringIds.export_progress_message_target_1));
      progressDialog.show();
  }
  
  //***** PIPELINE FUNCTIONS 
  private boolean startExportIfReady() {
    return continueExport(false);
  }
   
  /**
   * Returns true when it opened a dialog. Step 1 runs whatever the pending flag: with target 0 and
   * no folder, the picker opens and true is returned. Step 2 needs exportPending or forceUserAlert
   * and opens the first unset item in the order format, target, file type, shelf, filename. When
   * everything is set, a pending chain gets the confirm prompt, while a forced call returns false.
   */
  private boolean continueExport(boolean forceUserAlert) {
    
    updateViews(); //update steps
    
    //step 1: folder for target 0, scope for target 1
    if(exportState.target == 0 && exportState.folderPath == null) {
        requestSafFolder();
        return true;
    }
    if(exportState.target == 1 && exportState.scope == 0) {
        chooseShelfFolder();
        return true;
    }
    
    //if not ready, wait
    if(!exportPending && !forceUserAlert) return false;
    
    //step 2: checks, format, target, type, shelf, filename
    if(exportState.formatType == -1)
      chooseFields();
    else if(exportState.target == -1)
      chooseTarget();
    else if(exportState.fileType == -1)
      chooseFileType();
    else if(exportState.shelfId == -999L || exportState.shelfId == -1L) // no shelf chosen
      chooseShelf();
    else if(StringUtil.isBlank(exportState.fileName))
      chooseFilename();
    else if(exportPending)
      startFilenamePrompt();
    else //false if no dialog started
      return false;
    
    return true;
  }
  
  /**
   * Starts ShelfExporter with request code 10138. When the export completes, onComplete sends the
   * result to sharedHandler if there is one; otherwise it clears onComplete and finishes the
   * result directly. A start failure is logged and the dialog is dismissed.
   */
  private void runExport() {
    //start exporting
    exportPending = false;
    Runnable progressTask = new Runnable() { @Override public void run()  { showProgress(); } };

    final CopyProgress result = new CopyProgress(1L, 10138, exportState.fileName, callbackHandler);
    final Message message = new Message();
    message.obj = result;

    result.onComplete = new Runnable()
    {
        public void run()
        {
            Handler handler = sharedHandler;
            if (handler != null)
                handler.dispatchMessage(message);
            else
            {
                result.onComplete = null;
                result.finish();
            }
        }
    };
    
    //call asynchronous export code
    try {
        ShelfExporter.startExport(this, exportState, callbackHandler, progressTask, result);
    } catch(Exception x) {
        DebugLog.logDebug("export", "export start failed: " + x.getMessage());
        dismissDialog();
    }
  }
  
  /**
   * Pending items are cleared so the new run starts from an empty list.
   */
  private void restartExport() {
    exportState.pendingItems.clear();
    runExport();
  }
  
  /**
   * Hides progress, ends the chain and bumps ShelfExporter.exportCounter. The canceled status is
   * set after updateViews, so it appears on the next redraw, such as in onResume.
   */
  private void abortExport(boolean toastMsg) {
    //update status and hide spinner
    dismissProgress();
    updateViews();
    exportPending = false;
    
    ShelfExporter.exportCounter++;
    
    exportState.statusMessage = LanguageStrings.getStringById(this, StringIds.export_canceled); //canceled export status
    
    if(toastMsg)
      UiUtils.showToastResource(this, StringIds.export_canceled);
  }

    /**
     * Sets the header and button texts, and the hint text of each value row.
     */
    private void setupLabels() {
        //update text view labels
        LanguageStrings.setActivityText(this, ResourceIds.export_assign_header, StringIds.export_assign_header, 0);
        LanguageStrings.setActivityText(this, ResourceIds.export_assign_format, 0, StringIds.export_format_hint); //format
        LanguageStrings.setActivityText(this, ResourceIds.export_assign_target, 0, StringIds.export_target_hint); //target
        LanguageStrings.setActivityText(this, ResourceIds.export_assign_filetype, 0, StringIds.export_filetype_hint); //file type
        LanguageStrings.setActivityText(this, ResourceIds.export_assign_shelf, 0, StringIds.export_shelf_hint); //shelf
        LanguageStrings.setActivityText(this, ResourceIds.export_assign_filename, 0, StringIds.export_filename_hint); //filename
        LanguageStrings.setActivityText(this, ResourceIds.export_assign_fields_button, StringIds.export_choose_fields, 0);
        LanguageStrings.setActivityText(this, ResourceIds.export_assign_target_button, StringIds.export_choose_target, 0);
        LanguageStrings.setActivityText(this, ResourceIds.export_assign_filetype_button, StringIds.export_choose_filetype, 0);
        LanguageStrings.setActivityText(this, ResourceIds.export_assign_shelf_button, StringIds.export_choose_shelf, 0);
        LanguageStrings.setActivityText(this, ResourceIds.export_assign_filename_button, StringIds.export_choose_filename, 0);
        ((TextView)findViewById(ResourceIds.export_assign_help)).setText(LanguageStrings.getStringById(this, StringIds.export_help));
    }    
    
    /**
     * Reads the shelf, shelfid and preselected extras; returns true if any was present. A missing
     * shelfid value defaults to 0. The filename is always regenerated, flagged by whether ids are
     * preselected.
     */
    @Override
    protected boolean handleIntent(Intent intent)
    {
        boolean found = false;
        //shelf title
        if (intent.hasExtra("shelf"))
        {
            exportState.shelfName = intent.getStringExtra("shelf");
            found = true;
        }

        //shelf id
        if (intent.hasExtra("shelfid"))
        {
            exportState.shelfId = intent.getLongExtra("shelfid", 0);
            found = true;
        }

        if (intent.hasExtra("preselected"))
        {
            exportState.selectedIds = intent.getStringExtra("preselected");
            found = true;
        }
        
        //update filename
        ShelfExporter.prepareFilename(this, exportState, !StringUtil.isBlank(exportState.selectedIds));
        
        return found;
    }
    
    /**
     * The base class gets first refusal. dialog is cleared because the dialog that produced this
     * result is done. Any exception shows an error toast and returns false.
     */
    @Override
    protected boolean handleResult(final CopyProgress result)
    {
        dialog = null;
        if(super.handleResult(result)) return true;
        
        try {
        int requestCode = result.requestCode;
        // The assignment inside the test stores resultText even when it is blank. A non-blank name
        // becomes a new shelf (-998) with a fresh filename.
        if (requestCode == 10177)
        {
            //new shelf name entered
            if (!StringUtil.isBlank(exportState.shelfName = result.resultText)) {
                exportState.shelfId = -998L;
                exportState.shelfName = result.resultText;
                ShelfExporter.prepareFilename(this, exportState, true);
                applyShelfChoice();
            } else
              exportPending = false;
            return true;
        }
        // Finishes the current run and starts another, both on the UI thread.
        if (requestCode == 10178)
        {
            ExportAssign.this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    onExportFinished(result);
                    runExport();
                }
            });
            return true;
        }
        // Folder and scope depend on target, so both are cleared. A negative resultCode means
        // cancel.
        if (requestCode == 10192)
        {
            //target chosen
            if (result.resultCode >= 0)
            {
                exportState.target = result.resultCode;
                exportState.scope = 0; //reset
                exportState.folderPath = null;
                startExportIfReady();
            } else
                exportPending = false;
            updateViews(); //refresh values
            return true;
        }
        // Maps list positions 0 to 4 onto format types 0, 1, 5, 2, 3; for example, position 2
        // gives format 5. Position 5 opens column selection instead of continuing.
        if (requestCode == 10207)
        {
            //format chosen
            if (result.resultCode == 0)
                exportState.formatType = 0;
            if (result.resultCode == 1)
                exportState.formatType = 1;
            if (result.resultCode == 2)
                exportState.formatType = 5;
            if (result.resultCode == 3)
                exportState.formatType = 2;
            if (result.resultCode == 4)
                exportState.formatType = 3;
            if (result.resultCode == 5)
                dialog = ShelfExporter.openColumnSelect(this);
            else if(result.resultCode >= 0) 
                startExportIfReady();
            else
                //cancel pending state no/cancel
                exportPending = false;
            return true;
        }
        // Reopens the format dialog.
        if (requestCode == 10265)
        {
            dialog = ShelfExporter.showFormatDialog(this, callbackHandler);
            return true;
        }
        // Positions 0, 1 and 2 give scopes 1, 2 and 3. Any other non-negative position leaves
        // scope 0, so for target 1 continueExport opens the scope dialog again.
        if (requestCode == 10324)
        {
            //scope chosen
            exportState.scope = 0;
            if (result.resultCode >= 0)
            {
                if (result.resultCode == 0)
                    exportState.scope = 1;
                if (result.resultCode == 1)
                    exportState.scope = 2;
                if(result.resultCode == 2)
                    exportState.scope = 3;
                startExportIfReady();
            } else {
              //cancel pending state no/cancel
              exportPending = false;
            }
            return true;
        }
        // resultCode 1 sets a fixed filename; any answer continues the chain.
        if (requestCode == 10319)
        {
            if (result.resultCode == 1)
                exportState.fileName = "export_shelves";
            startExportIfReady();
            return true;
        }
        // Only a yes (resultCode 1) starts the export; other answers leave it stopped, since
        // exportPending was already cleared.
        if (requestCode == 10320)
        {
            //export confirmed
            if (result.resultCode == 1)
                restartExport();
            return true;
        }
        switch (requestCode)
        {
            // onExportFinished touches views, so it is posted to the UI thread.
            case 10138:
                //export completed
                ExportAssign.this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        onExportFinished(result);
                    }
                });
                return true;
            // Only a positive result is accepted, and the entered text is turned into a slug
            // before use.
            case 10139:
                //filename entered
                if (result.resultCode > 0)
                {
                    exportState.fileName = StringUtil.toSlug(result.resultText);
                    startExportIfReady();
                }
                else
                  exportPending = false;
                return true;
            case 10140:
                //file type chosen
                if (result.resultCode >= 0)
                {
                    // Compares fileType with the chosen position plus one. With fileType 2,
                    // position 1 gives 2 and keeps the filename; position 0 gives 1 and
                    // regenerates it.
                    boolean refreshFilename = exportState.fileType != (result.resultCode + 1);

                    // Positions 0, 1 and 2 give file types 1, 2 and 3.
                    if (result.resultCode == 0)
                        exportState.fileType = 1;
                    if (result.resultCode == 1)
                        exportState.fileType = 2;
                    if (result.resultCode == 2)
                        exportState.fileType = 3;
                    
                    if(refreshFilename) 
                      ShelfExporter.prepareFilename(this, exportState, false);
                    
                    startExportIfReady();//refresh and proceed
                } else
                  //cancel pending state no/cancel
                  exportPending = false;
                return true;
            default:
                break;
        }
        } catch(Exception x) {
            UiUtils.showToastResource(activity, StringIds.error_result_failed);
        }
        return false;
    }

    /**
     * Stores the whole ExportRequest plus the exporting flag, which initExportData reads back.
     */
    @Override
    public Object saveState()
    {
        //save instance data
        try
        {
            DebugLog.logWarning("EXPORT ASSIGN", "SAVE DATA");
            ThemeState instanceData = new ThemeState();
            instanceData.payload = exportState;
            instanceData.extras.put("inExport", exporting);
            return instanceData;
        }
        catch (Exception x)
        {
            DebugLog.logError("InstanceData", x.getMessage());
        }
        return null;
    }

    /**
     * Restored state wins over intent extras and clears needsInitialLoad, so onCreate does not
     * restart the chain. Any exception nulls exportState; a toast then shows, the result is set to
     * canceled and the activity finishes.
     */
    protected void initExportData() {
      // abort if exporting data lost
      Intent intent;
      try {
         intent = getIntent();
         boolean needsInit = true;
         if (exportState == null)
             exportState = new ExportRequest();
            
         DebugLog.logDebug("INIT EXPORT ASSIGN", "misc");
         //restore saved state
         ThemeState instanceData = loadThemeState();
         if(instanceData != null && instanceData.payload != null) {
             needsInitialLoad = false;
             exportState = (ExportRequest)instanceData.payload;
             exporting = (Boolean)instanceData.extras.get("inExport");
             needsInit = false;
         }
       
         //get values from extras
         if (needsInit)
           handleIntent(intent);
           
         updateViews();
       }
       catch (Exception ex) //hard fail
      {
        DebugLog.logError("INIT EXPORT ASSIGN", ex.getMessage());
        exportState = null;
      }

      if (exportState == null) {
          UiUtils.showLongToast(this, LanguageStrings.getStringById(this, StringIds.error_title) + " internal export data transfer error (1)");
          setResult(RESULT_CANCELED, null);
          finish();
          return;
      }
      DebugLog.logWarning("INIT EXPORT ASSIGN", "ready");
    }

    /**
     * These click handlers reopen a single dialog whatever the pending flag is.
     */
    public void export_assign_fields_clicked(View v)
    {
        chooseFields();
    }

    public void export_assign_filename_clicked(View v)
    {
      chooseFilename();
    }

    public void export_assign_filetype_clicked(View v)
    {
        chooseFileType();
    }

    public void export_assign_shelf_clicked(View v) { 
        chooseShelf();
    }


    public void export_assign_target_clicked(View v)
    {
      chooseTarget();
    }

    //ACTIVIY METHODS
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Handles results from activities and the storage picker, alongside the dialog results in
        // handleResult.
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode) {
        case 10269:
            // The column-select route sets format 6 only once ShelfExporter reports it is
            // configured.
            if(ShelfExporter.isConfigured()) {
                exportState.formatType = 6;
                startExportIfReady();
            } else
              exportPending = false;
            break;
        case 10264:
            refreshAfterResult();
            break;
        case 10104:
            refreshAfterResult();
            break;
            // The filename becomes the full URI string of the chosen document.
            case 10281:
                if(resultCode == RESULT_OK) {
                    //apply new filename
                    exportState.fileName = intent.getData().toString();

                    //run
                    ExportAssign.this.runOnUiThread(new Runnable() {
                        public void run() {
                            startExportIfReady();
                        }
                    });
                } else
                    exportPending = false;
            break;
            case 10267:
                //folder picked through the storage access framework
                if (resultCode == RESULT_OK)
                {
                    // The picked tree URI is turned into a path, given a trailing separator and
                    // stripped of its file scheme, then cached against that URI.
                    exportState.folderPath = FileHelper.uriToPath(intent.getData());
                    exportState.folderPath = FileHelper.withTrailingSeparator(exportState.folderPath);
                    exportState.folderPath = FileHelper.stripFileScheme(exportState.folderPath);
                    SafStorage.instance.addToTreeCache(exportState.folderPath, intent.getData().toString());
                    DebugLog.logDebug("saf", "selected export folder: " + exportState.folderPath);
                }
                else
                    exportPending = false;
                // A picked folder only moves on when an export is pending; a cancel ends it.
                if (exportPending)
                    startExportIfReady();
            break;
        }
    }

    /**
     * screenName must be set before super.onCreate. Labels need the layout, and initExportData
     * must run before the exporting check. A restored export shows progress and skips the chain; a
     * fresh start sets exportPending and begins it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        screenName = "screen-export"; //set first
        super.onCreate(savedInstanceState);
      
        //restore values
        ThemeUtils.getSavedBundle(this.getIntent(), savedInstanceState);
        
        setContentView(LayoutIds.export_assign);
        setTitle(LanguageStrings.getStringById(this, StringIds.export_title));
        
        setupLabels();
        
        UiUtils.hideKeyboard(this);
        
        initExportData();
        
        if(exporting) { //progress not shown
            showProgress();
            needsInitialLoad = false;
        }
        
        if(needsInitialLoad) { //skip if restored
            exportPending = true;
            startExportIfReady();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.export_assign, menu);
        ShelfDialogs.setupMenuLabels(this, menu);
        return true;
    }

    /**
     * isFinishing separates a final close from a recreation, so only the final close aborts,
     * without a toast.
     */
    @Override
    protected void onDestroy() {
        if(isFinishing())
          abortExport(false);
      
        AdManager.init();
        super.onDestroy();
    }

    /**
     * OK forces the chain. When nothing is missing it returns false and the export restarts at
     * once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ResourceIds.menu_cancel)
            this.cancelAssign(true);
        else if (item.getItemId() == ResourceIds.menu_ok) {
            if (!continueExport(true)) //start dialogs again
                restartExport();
        }
        else if (item.getItemId() == ResourceIds.menu_search_type)
            dialog = ShelfDialogs.showSearchTypePicker(this, callbackHandler);
        else if (item.getItemId() == ResourceIds.menu_preferences)
          ShelfDialogs.openPreferences(this); 
        else
            return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * The progress window is dropped, so the next showProgress builds a new one; exporting stays
     * as it was.
     */
    @Override
    protected void onPause() { 
        super.onPause();
        
        //hide progress window
        if(progressDialog != null) try {
            progressDialog.dismiss();
            progressDialog = null;
        } catch(Exception ignore) {}
    }  
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(ResourceIds.menu_search);
        if(item != null)
            item.setVisible(false);
        
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onRestart() { 
        super.onRestart();
    }

    /**
     * Redraws rows that may have changed while the activity was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateViews();
    }

   @Override
    protected void onStop() { 
        super.onStop();
    }
}
