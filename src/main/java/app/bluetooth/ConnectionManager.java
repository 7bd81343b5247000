/*
 * Runs one remote link at a time as a static state machine, whose current step is stage and whose
 * transport is chosen by method (1 or 2) and role. moveToStageAndReset tears down the old
 * RemoteSession and builds, opens or starts a new one for each step. Session events come back as
 * CopyProgress messages on a main-looper Handler. handleEvent then updates the device list,
 * progress and log, moves to the next stage and forwards the event to the notifier. A polling
 * thread, sharing timeoutCounter and confirmed under lock, raises a timeout when the echo
 * handshake is not answered. init should run before any connection, since it sets the file paths
 * and the port offset.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;

import java.util.ArrayList;

public class ConnectionManager {
  public static String subFolder="";
  /**
   * Size cap for logLines; when an add goes past it, the oldest entry is dropped.
   */
  public static int maxLogLines=10;
  /**
   * Current step of the state machine; the switch in moveToStageAndReset acts on 0 to 7, 10 and
   * 11.
   */
  public static int stage=0;
  /**
   * 0 when idle, 1 after connectByMethod, 2 after connectClient; handleFailure picks its fallback
   * stage from it.
   */
  public static int role=0;
  /**
   * 0 means no method chosen; once stage is past 1, every move except to stage 11 is redirected to
   * stage 1.
   */
  public static int method=0;
  public static boolean progressEnabled = true;
  /**
   * When non-empty, getLocalAddress and getRemoteAddress return it as is; reset clears it.
   */
  public static String overrideAddress=null;
  /**
   * Used by stage 3: it is parsed as the target, and when null the scan opens with waitFirst set.
   */
  public static String deviceAddress=null;
  public static boolean allowSync=true;

  /**
   * Target for stage 5; a Connect-Respond reply re-parses it with the peer's session info.
   */
  public static DeviceInfo selectedDevice=new DeviceInfo();
  public static final ArrayList<DeviceInfo> devices = new ArrayList<>();
  /**
   * Set by a Connect-Respond reply, which ends the pending awaitTimeout loop; startTimeoutThread
   * clears it.
   */
  public static boolean confirmed = false;

  /**
   * Bumped on each awaitTimeout pass; a change by another thread or a value of -1 ends that wait.
   */
  private static int timeoutCounter=0;
  /**
   * Guards confirmed and timeoutCounter between the UI thread and the timeout thread.
   */
  private static final Object lock = new Object();
  public static String traceText="";
  public static long bytesTotal=0;
  public static long bytesDone=0;
  public static String progressText="";

  public static Exception lastException=null;

  /**
   * Only one session is held at a time; disconnect shuts it down and sets this to null before a
   * new one is built.
   */
  private static RemoteSession connection=null;
  /**
   * Oldest entry first; getLog reverses the order.
   */
  private final static ArrayList<String> logLines= new ArrayList<>();
  private static EventNotifier notifier= new EventNotifier();

  //strings
  private static String scanErrorMessage="Scanning Error";
  /**
   * English defaults, kept until loadStrings is called with a non-null context.
   */
  private static String connectErrorMessage="Connection Broken";
  private static String noNetworkMessage="No Network Connection";
  private static String noResponseMessage="No Response";
  private static String foundDeviceMessage= "Found Device";
  private static String foundDevicesMessage = "Found Devices";
  private static String disconnectedMessage = "Disconnected";
  private static String connectedMessage = "Connected";
  private static String releasedMessage = "Connection Released";
  private static String connectingMessage = "Connecting...";
  private static String timeoutMessage = "Response timed out";
  private static String syncNotSentMessage = "Sync not sent";
  private static String confirmedMessage = "Connection Confirmed" ;
  private static String checkedMessage = "Connection Checked";
  private static String checkConnectionMessage = "Check Connection";
  private static String readyMessage = "Ready to Connect";
  private static String waitingMethodMessage="Waiting for Method";
  private static String connectingToMessage="Connecting to";
  private static String waitingConnectionMessage="Waiting for Connection";
  private static String scanningMessage="Scanning for Devices on";

  /**
   * Added to NetworkSettings.basePort by getPort; set once by init.
   */
  private static int portOffset=0;

  /**
   * logMessage skips a message equal to this one, ignoring case, so repeated events log only once
   * in a row.
   */
  private static String lastLogged="";
  /**
   * Created lazily by getHandler and reused by every session built here.
   */
  private static Handler handler=null;

  /**
   * With a null context nothing changes and the English defaults stay in place.
   */
  public static void loadStrings(Context context){
    if(context==null)return;
    scanErrorMessage= LanguageStrings.getStringById(context, MessageIds.scanningError);
    connectErrorMessage=LanguageStrings.getStringById(context, MessageIds.connectionBroken);
    noNetworkMessage=LanguageStrings.getStringById(context, MessageIds.noNetworkConnection);
    noResponseMessage=LanguageStrings.getStringById(context, MessageIds.noResponse);
    foundDeviceMessage= LanguageStrings.getStringById(context, MessageIds.foundDevice);
    foundDevicesMessage = LanguageStrings.getStringById(context, MessageIds.foundDevices);
    disconnectedMessage = LanguageStrings.getStringById(context, MessageIds.disconnected);
    connectedMessage = LanguageStrings.getStringById(context, MessageIds.connected);
    releasedMessage = LanguageStrings.getStringById(context, MessageIds.connectionReleased);
    connectingMessage = LanguageStrings.getStringById(context, MessageIds.connecting);
    timeoutMessage = LanguageStrings.getStringById(context, MessageIds.responseTimedOut);
    syncNotSentMessage = LanguageStrings.getStringById(context, MessageIds.syncNotSent);
    confirmedMessage = LanguageStrings.getStringById(context, MessageIds.connectionConfirmed);
    checkedMessage = LanguageStrings.getStringById(context, MessageIds.connectionChecked);
    checkConnectionMessage = LanguageStrings.getStringById(context, MessageIds.checkConnection);
    readyMessage = LanguageStrings.getStringById(context, MessageIds.readyToConnect);
    waitingMethodMessage=LanguageStrings.getStringById(context, MessageIds.waitingForMethod);
    connectingToMessage=LanguageStrings.getStringById(context, MessageIds.connectingTo);
    waitingConnectionMessage=LanguageStrings.getStringById(context, MessageIds.waitingForConnection);
    scanningMessage=LanguageStrings.getStringById(context, MessageIds.scanningForDevices);
  }
  public static boolean isConnected(){
    DebugLog.logDebug("networking", " check connection "+(connection ==null?"no conn": connection.isRunning() +" "+ connection.getHost()));
    return connection !=null && connection.isRunning();
  }

  /**
   * Empty messages and an exact repeat of the previous one, ignoring case, are dropped; with
   * maxLogLines 10 the 11th add removes index 0.
   */
  public static void logMessage(String msg){
    if(msg==null || msg.length()==0)       return;
    if(msg.equalsIgnoreCase(lastLogged))      return;

    synchronized (logLines) {
      lastLogged=msg;
      DebugLog.logDebug("Connect Manager Log",msg);
      logLines.add(msg);
      if (logLines.size() > maxLogLines) {
        logLines.remove(0);
      }
    }
  }

  /**
   * Returns the newest line first, each followed by a newline; returns an empty string when
   * nothing is logged.
   */
  public static String getLog(){
    synchronized (logLines) {
      String tmp = "";
      for (int ix = logLines.size() - 1; ix >= 0; ix--) {
        tmp += logLines.get(ix) + "\n";
      }
      return tmp;
    }
  }

  /**
   * Bound to the main looper, so handleEvent and every stage change it triggers run on the UI
   * thread; any exception, including a message whose obj is not a CopyProgress, is only logged.
   */
  private static Handler getHandler() {
    if (handler == null) {
      handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
          try {
            handleEvent((CopyProgress) message.obj);
          } catch (Exception e) {
            DebugLog.logDebug("CONNECT MANAGER", "message handler error: " + e.getMessage());
          }
        }

      };
    }
    return handler;
  }


  private static void moveToStage(int newStage){
    moveToStageAndReset(newStage, false);
  }

    /**
     * Clears progress first, then runs the action for the target stage. An exception from a
     * connect or open step is passed to setError, but stage has usually been set by then. The
     * finally block posts 14016 and logs the step message, so listeners hear about each attempted
     * move, even a failed one.
     */
    public static void moveToStageAndReset(int newStage, boolean clearErr){
    String msg="";
    try {
      if (clearErr) clearError();
      DebugLog.logDebug("networking", "move from stage " + stage + " to stage " + newStage);
      updateProgress(0,0);
      progressText="";
      // Once past stage 1 with no method every move lands on stage 1, except stage 11: a local
      // action (restore other) runs with method 0.
      if(method==0 && stage>1 && newStage!=11){ //no method chosen: return to waiting for method
        newStage=1;
      }
      switch (newStage) {
        // Full reset: drops the link, method, role, log, error, override address, devices and
        // notifier state.
        case 0: //None
          disconnect();
          stage = newStage;
          method = 0;
          role = 0;
          clearLog();
          clearError();
          reset();
          notifier.reset();
          break;
        // Keeps method but clears role, devices and the override address.
        case 1: //waiting method
          msg=waitingMethodMessage;
          disconnect();
          stage=newStage;
          role = 0;
          reset();
          notifier.reset();
          break;
        // Drops the link but keeps role and the device list for the next choice.
        case 2: //ready
          msg=readyMessage;
          disconnect();
          stage = newStage;
          break;
        // Builds a client from deviceAddress and opens it as a SocketConnection; if opening fails,
        // the error is reported while stage stays 3.
        case 3: //scanning
          disconnect();
          stage = newStage;
          msg=scanningMessage+" "+(deviceAddress==null?getRemoteAddress():deviceAddress);
          connectToAddress(deviceAddress);
          configureConnection(deviceAddress==null);
          break;
        // connectByMethod sets role 1 and starts a session that waits for the peer.
        case 4:
          disconnect();
          stage = newStage;
          msg = waitingConnectionMessage;
          connectByMethod();
          break;
        // connectClient only builds the session, so startConnection must follow it.
        case 5: // connecting client
          disconnect();
          stage = newStage;
          msg = connectingToMessage + " " + selectedDevice.getAddress();
          connectClient(selectedDevice);
          startConnection();
          break;
        // The timeout is restarted only if stage is still 6, because a failed echo send has
        // already moved to stage 2 or 4 through handleFailure.
        case 6: // checking
          cancelTimeout();
          stage = newStage;
          msg = checkConnectionMessage;
          checkEchoConnection();
          if (stage == newStage) startTimeoutThread();
          break;
        case 7:
          stage = newStage;
          msg = checkedMessage;
          break;
        case 10:
          cancelTimeout();
          stage = newStage;
          msg = confirmedMessage + " " + selectedDevice.getAddress();
          break;
        // Sets no message, so nothing is logged for this step.
        case 11:
          cancelTimeout();
          stage = newStage;
          break;
        // An unknown stage leaves everything as it is, but 14016 is still posted.
        default:
      }
    }
    catch (Exception ex){

      setError(ex);
    }
    finally {
      // msg is empty for stages 0 and 11, and when an exception hit before it was set; then only
      // the notification goes out.
      notifier.post (14016,"");
      if(msg.length()>0)logMessage(msg);
    }
  }

  /**
   * Always returns true. A null or empty name does nothing, and the path is joined to the name by
   * plain concatenation.
   */
  public static boolean removeLocalFile(String fileName){
    String currentPath=getSubFolderPath();
    if(fileName!=null && fileName.length()>0){
      DebugLog.logDebug("Networking", "remove file: "+fileName);
      if (FileHelper.fileExistsIn(currentPath, fileName)) {
        FileHelper.deleteFileUri(currentPath+fileName);
      }
    }
    return true;
  }
  public static void removeRemoteFile(long fileLength, String fileName){
    if(connection!=null) {
      DebugLog.logDebug("Networking", "remove remote file: "+fileName);
      connection.sendFileAbort(fileLength, fileName);
    }
  }

  // each pass bumps the counter; a changed or negative counter means the wait was cancelled or restarted
  protected static void awaitTimeout() {
    // Polls every 100 ms until ms reaches 5000. The ms check comes after the counter bump and
    // before the sleep, so the timeout is raised on the pass after 50 sleeps, about 5 s.
    int ms = 0;
    int tick = 100;
    int maxTicks = 5000;
    int t;
    while (true) {
      synchronized (lock) {
        t = timeoutCounter;
        if (confirmed) return;
      }
      // cancelTimeout sets -1, which ends the wait without an error.
      if (t < 0) return;
      synchronized (lock) {
        // Checked again because another thread may have reset the counter between the two locked
        // blocks; a new startTimeoutThread resets it to 0, which ends this older loop.
        if (t != timeoutCounter) return;
        timeoutCounter++;
      }
      if (ms >= maxTicks) {
        raiseError(timeoutMessage);
        return;
      }
      ms += tick;
      try {
        // An interrupt is ignored, and the loop goes on to the next poll.
        Thread.sleep(tick);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * stopConnection uses connection without a null check, so a session must exist here. Role 1 goes
   * back to waiting for a peer at stage 4; any other role falls back to stage 2.
   */
  private static void handleFailure(){
    cancelTimeout();
    stopConnection();
    raiseError(noResponseMessage);
    if( role==1) {
      moveToStageAndReset(4, false);
    }
    else{
      moveToStage(2);
    }
  }

  /**
   * Does nothing without a session; otherwise it arms the timeout and sends the echo that the peer
   * answers with Connect-Respond.
   */
  private static void checkEchoConnection(){
    if(connection!=null) {
      startTimeoutThread();
      if (!connection.sendMessage("Connect-Echo",null)){
        raiseError(syncNotSentMessage);
        handleFailure();
      }
    }
  }

  /**
   * Returns false for an empty name or when there is no session; otherwise the session's result is
   * returned.
   */
  public static boolean sendFileFromOffset(long offset,String fileName, String currentPath, boolean isCommand){
    if (fileName==null ||fileName.length()==0)return false;
    if(connection!=null) {
      return connection.sendFileFromOffset(offset, fileName, currentPath, isCommand);
    }
    else {
      return false;
    }
  }
  public static boolean sendFile(String fileName, String currentPath, boolean isCommand){
    return sendFileFromOffset(0L, fileName, currentPath, isCommand);
  }

  public static boolean sendCommand(String msg){
    if(connection!=null) return connection.sendMessage(msg, null);
    return false;
  }
  public static void setNotifierHandler(Handler handler) {
    notifier.setHandler(handler);
  }
  /**
   * null clears lastException quietly; otherwise the message, or toString when the message is
   * empty, is logged with an Error prefix and posted as 14015.
   */
  public static void setError(Exception ex){
    if(ex==null){
      lastException=null;
    } else {
      lastException=ex;
      String msg = ex.getMessage();
      if (msg == null || msg.length() == 0) msg = ex.toString();
      logMessage("Error: " + msg);
      notifier.post(14015, msg);
    }
  }
  public static void raiseError(String msg){
    setError(new Exception(msg));
  }
  /**
   * A total of 0 clears all progress. A count above the total raises the total: 512 of 2048 gives
   * "25.0% 512 / 2048", and 3000 of 2048 gives "100.0% 3000 / 3000". The format uses the default
   * locale's decimal sign.
   */
  public static void updateProgress(long count, long total){
    if(total==0){
      bytesDone=0;
      bytesTotal=0;
      progressText="";
      return;
    }

    if(count>total)total=count;
    bytesDone=count;
    bytesTotal=total;
    progressText=String.format("%1.1f%% %d / %d",100.0*count/total, bytesDone, bytesTotal);
  }

  public static void setSubFolder(String folderName){
    subFolder=folderName;
    DebugLog.logDebug("Networking", "sub folder="+subFolder+ " >> "+getSubFolderPath());
  }
  /**
   * Each call starts a new thread; an older loop ends once it sees the counter reset.
   */
  private static void startTimeoutThread(){
    synchronized (lock){
      confirmed=false;
      timeoutCounter=0;
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        awaitTimeout();
      }
    }).start();
  }
  /**
   * The session must be a SocketConnection, since the cast otherwise throws inside the stage
   * switch. Sync is allowed when allowSync is on or a target was given: allowSync false and
   * waitFirst false still gives true.
   */
  private static void configureConnection(boolean waitFirst)throws Exception{
    devices.clear();
    if(connection!=null){
      SocketConnection sc=(SocketConnection)connection;
      sc.waitFirst= waitFirst;
      sc.syncAllowed = allowSync ||  !waitFirst;
      if (!sc.openConnection()) {
        throw new Exception(scanErrorMessage);
      }
    }
  }
  /**
   * Makes any running awaitTimeout return on its next poll without raising an error.
   */
  private static void cancelTimeout(){
    synchronized (lock) {
      timeoutCounter=-1;
    }
  }
  /**
   * Sets the session's aborted flag; resetTransfer clears it again.
   */
  public static void setIgnoreResponse(){
    if(connection !=null) connection.aborted=true;
  }
  public static boolean isLocalNetworkReady(){
    return LocalNetwork.isReady();
  }


  /**
   * Returns an empty string without a session; enableTrace starts the collecting this call reads.
   */
  public static String waitForTrace(String tracePrefix, boolean reset, long maxTicks){
    if(connection==null){
      DebugLog.logDebug("Networking", "Wait for trace: No connection set");
      return "";
    }
    return connection.waitForMessage(tracePrefix,reset, maxTicks);
  }
  public static void reset() {
    overrideAddress=null;
    devices.clear();
  }

  public static void clearError() {
    setError(null);
  }

  public static void clearLog() {
    synchronized (logLines) {
      lastLogged="";
      logLines.clear();
    }
  }
  public static void resetNotifier() {
    notifier.reset();
  }
  /**
   * The timeout is cancelled first, so a pending wait cannot raise an error after the shutdown.
   */
  public static void disconnect() {
    cancelTimeout();
    if(connection!=null) {
      connection.shutdown(true);
      connection=null;
    }
  }

  /**
   * Fails with the no-network message when there is no address; otherwise it starts a
   * ServerConnection at once.
   */
  private static void connectAsServer() throws Exception{
    String address = getRemoteAddress();
    if(address==null || address.length()==0) {
      throw new Exception(noNetworkMessage);
    }
    String clientAddress = getServerAddress();

    connection=new ServerConnection(getHandler(),  address, clientAddress);
    connection.startSession();

  }
  /**
   * Needs a session already built by connectClient.
   */
  public static void startConnection(){
    connection.startSession();
  }

  /**
   * role is set before the method check, so it stays 1 even when an unknown method throws.
   */
  private static void connectByMethod()throws Exception{
    role=1;
    if(method==1){
      connectBluetooth();
    }
    else if(method==2){
      connectAsServer();
    }
    else{
      throw new Exception("Unknown Method (server)");
    }
  }


  private static void connectBluetooth() throws Exception{
    String address = getRemoteAddress();
    if(address==null || address.length()==0) {
      throw new Exception(noNetworkMessage);
    }
    connection=new BluetoothClient(getHandler(),  address, getPort());
    connection.startSession();
  }



  public static void pauseConnection(){
    if(connection !=null)connection.clearMessages();
  }

  private static void stopConnection() {
    connection.disconnect();
  }

  public static boolean enableTrace(){
    if(connection==null) {
      DebugLog.logDebug("Networking", "enable trace: No connection set");
      return false;
    }
    connection.beginCollecting();
    return true;
  }
  /**
   * Builds a colon-joined entry with 0, -1 and "New Device" around the device's address and name,
   * then parses it. The entry is appended without clearing the list, and any exception gives
   * false.
   */
  public static boolean addBluetoothDevice(BluetoothDevice device){
    boolean ok=true;
    try{
      String selection = NetworkClient.addressOf(device) +":"+0+":"+ NetworkClient.nameOf(device)+":"+(-1)+":"+"New Device";
      DeviceInfo di=new DeviceInfo();
      di.parse(selection);
      devices.add(di);
    }
    catch (Exception ex){
      ok=false;
      DebugLog.logDebug("connect manager", "failed to add selected bluetooth device:"+ex.getMessage());
    }
    return ok;
  }

  public static String getLocalAddress(){
    if(overrideAddress !=null && overrideAddress.length()>0){
      return overrideAddress;
    }
    return (method==2?BluetoothUtil.getAdapterName():LocalNetwork.getAddress());
  }
  public static boolean sendMessage(String msg, boolean andReceive){
    if(connection!=null){
     return connection.requestFile(msg, andReceive);
    }
    return false;
  }

  /**
   * Method 2 gives the adapter's MAC address; any other method gives the local network address.
   */
  public static String getRemoteAddress(){
    if(overrideAddress !=null && overrideAddress.length()>0){
      return overrideAddress;
    }
    return (method==2?BluetoothUtil.getMacAddress():LocalNetwork.getAddress());
  }


  /**
   * For methods other than 2, returns the port as text, such as basePort plus the offset given to
   * init.
   */
  public static String getServerAddress(){
    if(method==2)return BluetoothUtil.getAdapterName();
    return ""+getPort();
  }

  public static int getPort(){
    return NetworkSettings.basePort+portOffset;
  }

  public static String getSubFolderPath() {
    return FileHelper.joinPath(FileHelper.syncPath, subFolder);
  }



  /**
   * Events that return early are handled here only; the ones that break reach notifier.dispatch at
   * the end. Scan results, a scan error and a released link all send the machine back to stage 2.
   */
  private static void handleEvent(CopyProgress evt){
    switch (evt.code) {
      case 14010:
        synchronized (devices) {
          devices.clear();
          devices.addAll((ArrayList<DeviceInfo>)evt.data);
        }
        setError(null);
        logMessage(foundDevicesMessage + " * " + devices.size());
        moveToStage(2);
        return;
      case 14011:
        raiseError(scanErrorMessage);
        moveToStage(2);
        return;
      case 14013:
        logMessage(releasedMessage);
        moveToStage(2);
        return;
      case 14001:
        logMessage(connectedMessage);
        if(stage==5){
          moveToStage(6);
          return;
        }
        break;
      case 14002:
        logMessage(connectingMessage);
        break;
      case 14003:
        logMessage(disconnectedMessage);
        // Only stops the timeout and is not forwarded to the notifier.
        cancelTimeout();
        return;
      case 14004:
      case 14005:
        handleFailure();
        // Raised after handleFailure, so the broken-connection text replaces the no-response error
        // as lastException.
        raiseError(connectErrorMessage);
        return;
      case 14006:
        String connectCommand=evt.text;
        if(connectCommand!=null && connectCommand.startsWith("Connect-Echo")) {
          // Answers the peer's echo with its own session info; on the waiting or connecting side
          // it then goes to the check stage.
          connection.sendMessage("Connect-Respond"+connection.getSessionInfo(),null);
          if(stage==5 ||stage==4)  moveToStage(6);
          return;
        }
        if(evt.text!=null && evt.text.startsWith("Connect-Respond")){
          confirmed=true;
          // 15 is the length of "Connect-Respond", so only the peer's session info is parsed into
          // selectedDevice.
          selectedDevice.parse(evt.text.substring(15));
          moveToStage(10);
          return;
        }
        break;
      case 14018:
        if(progressEnabled) {
          long[] incoming=(long[])evt.data;
          updateProgress(incoming[0],incoming[1]);
        }
        break;
      case 14019:
        // Marks the transfer as finished at 100%; a total of 0 clears the progress instead.
        if(progressEnabled)updateProgress(bytesTotal, bytesTotal);
        break;
      case 14020:
        synchronized (devices) {
          devices.clear();
          devices.addAll((ArrayList<DeviceInfo>)evt.data);
          // Logs only the last entry, taken as the newly found device.
          if(devices.size()>0){
            DeviceInfo d=devices.get(devices.size()-1);
            logMessage(foundDeviceMessage+ " "+d.toString());
          }
        }
        break;
      default:
    }
    notifier.dispatch(evt);
  }


  /**
   * Sets up file paths and the port offset; the Bluetooth adapter is fetched only with a context
   * and a ready local network.
   */
  public static void init(Context context, int portOffset){
    FileHelper.setupPaths(context);
    ConnectionManager.portOffset=portOffset;
    if (context!=null && LocalNetwork.isReady()) {
      BluetoothUtil.getAdapter();
    }
  }

  /**
   * Falls back to this device's own "mac:name" when the target has no address or a blank raw
   * entry. The target is split on ':', and its first two parts become the URL and the name. The
   * session is built but not started.
   */
  private static void connectWifiClient(DeviceInfo serverDeviceInfo) throws Exception{
    String myAddress=BluetoothUtil.getMacAddress()+":"+BluetoothUtil.getAdapterName();
    String targetUrl=serverDeviceInfo.getAddress();
    targetUrl = (targetUrl == null || serverDeviceInfo.rawEntry.trim().length() == 0 ? myAddress : targetUrl);
    String[] p=StringUtil.splitArray(targetUrl,":");
    String url=p[0];
    String name=p[1];
    if(url==null || url.length()==0 || myAddress==null || myAddress.length()==0){
      throw new Exception(noNetworkMessage);
    }
    connection=new NetworkClient(getHandler(),url,name);
  }


  /**
   * Role 2 is set before the method check. Method 1 builds a NetworkServer session and method 2 a
   * NetworkClient.
   */
  public static void connectClient(DeviceInfo serverDeviceInfo) throws  Exception {
    role=2;
    if(method==1){
      connectWifiServer(serverDeviceInfo);
    }
    else if (method==2) {
      connectWifiClient(serverDeviceInfo);
    }
    else {
      throw new Exception("Unknown Method (client)");
    }
  }
  private static void connectToAddress(String deviceInfo)throws Exception{
    DeviceInfo devInfo=new DeviceInfo();
    devInfo.parse(deviceInfo);
    connectClient(devInfo);
  }
  /**
   * The port comes from the second part of the target; a value of 0, an unparsable value or a
   * missing part keeps getPort, so "host:0" connects on basePort plus the offset.
   */
  private static void connectWifiServer(DeviceInfo serverDeviceInfo) throws Exception{
    String myAddress=LocalNetwork.getAddress();
    String targetUrl=serverDeviceInfo.getAddress();
    targetUrl = (targetUrl == null || serverDeviceInfo.rawEntry.trim().length() == 0 ? myAddress : targetUrl);
    String[] p=StringUtil.splitArray(targetUrl,":");
    String url=p[0];
    int ilport=getPort();
    try{
      ilport=Integer.parseInt(p[1]);
      if(ilport==0)ilport=getPort();
    }
    catch (Exception e){
      // keep the default port
    }
    if(url==null || url.length()==0 || ilport==0 || myAddress==null || myAddress.length()==0){
      throw new Exception(noNetworkMessage);
    }
    connection=new NetworkServer(getHandler(),url,ilport);
  }

  public static String GetSubFolderPath() {
    return getSubFolderPath();
  }

  /**
   * Passes delayed as andReceive to the session's requestFile.
   */
  public static boolean receiveFile(String fileName, boolean delayed){
    return sendMessage(fileName, delayed);
  }

  public static void setErrorMessage(String msg){
    raiseError(msg);
  }

  /**
   * Clears the progress and any ignore-response flag left by an earlier action.
   */
  public static void resetTransfer(){
    updateProgress(0,0);
    if(connection !=null) connection.aborted=false;
  }

}
