/*
 * Finds and connects to TCP peers: either the configured host and port or, during a scan, a list
 * of candidate hosts and ports on the local subnet. scanHosts widens the search in steps and stops
 * as soon as a step yields results or a stop is requested. For each candidate, scanCandidates sets
 * currentHost and currentPort, which getHost and getPort2 then return, resets failureCount and
 * calls runLoop. connectOnce opens a plain Socket to whatever those getters return.
 */
package app.bluetooth;

import android.os.Handler;

import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class NetworkServer extends SocketConnection {
    protected String host = "127.0.0.1";
    protected int port = 0;
    protected Socket socket = null;
    private boolean closeOnStop = true;
    protected boolean expandPortRange = true;

    public NetworkServer(Handler handler, String address, int port) {
        super(handler);
        this.host = address;
        this.port = port;
        this.logTag = "Client";
    }


    /**
     * Without expansion the candidate uses this object's own port. With expansion, the host is
     * added once for each port from basePort to basePort+9 except the own port: 9 entries, 8962 to
     * 8970, when both ports are 8961.
     */
    private void addCandidate(String host, ArrayList<String> hosts, ArrayList<Integer> ports, boolean expand) {
        if (!(expandPortRange && expand)) {
            hosts.add(host);
            ports.add(port);
            return;
        }
        int current = NetworkSettings.basePort;
        int last = NetworkSettings.basePort + 10;
        for (; current < last; current++) {
            if (current != port) {
                hosts.add(host);
                ports.add(current);
            }
        }
    }

    private void addRange(String startHost, int scope, ArrayList<String> hosts, ArrayList<Integer> ports, boolean expand) {
        String parts[] = StringUtil.splitArray(startHost, ".");
        if (parts.length != 4)
            return;
        // Scope 0 is the start host alone. Scope 1 is its /24 subnet, x.y.z.1 to x.y.z.253, which
        // is 253 hosts. Scope 2 also varies the third part from 1 to 253, giving 253 x 253 = 64009
        // hosts.
        if (scope == 0) {
            addCandidate(startHost, hosts, ports, expand);
            return;
        }
        try {
            // Parsing the third part first sends an address with a non-numeric third part into the
            // catch, even for scope 2.
            int third = Integer.parseInt(parts[2]);
            int topThird = 0;
            int lastFourth = 253;
            third = 1;
            topThird = 253;
            if (scope != 2) {
                third = Integer.parseInt(parts[2]);
                topThird = third;
            }
            for (int currentThird = third; currentThird <= topThird; currentThird++) {
                for (int fourth = 1; fourth <= lastFourth; fourth++) {
                    String candidate = String.format("%s.%s.%s.%s", parts[0], parts[1], "" + currentThird, "" + fourth);
                    addCandidate(candidate, hosts, ports, expand);
                }
            }
        } catch (Exception Debug) {
            DebugLog.logDebug("Networking", "Ping values error:" + Debug.getMessage());
        }
    }

    private synchronized void scanCandidates(String startHost, int scope, boolean expand) {
        // The device's own address is skipped when the candidate port is 0 or this object's own
        // port.
        String homeHost = LocalNetwork.getBestAddress();
        ArrayList<String> hosts = new ArrayList<String>();
        ArrayList<Integer> ports = new ArrayList<Integer>();
        addRange(startHost, scope, hosts, ports, expand);
        for (int index = 0; (index < hosts.size()) && !stopRequested; index++) {
            currentHost = hosts.get(index);
            currentPort = ports.get(index);
            if ((currentHost.equalsIgnoreCase(homeHost)) && ((currentPort == 0) || (currentPort == port)))
                continue;
            // Each candidate starts with a fresh count for the five tries that isReady allows.
            failureCount = 0;
            runLoop();
        }
    }

    @Override
    protected void scanHosts() {
        // The first step is the configured host on the nearby ports. Without quickScan, this step
        // is repeated once if it found nothing, and the subnet is never scanned.
        scanCandidates(host, 0, true);
        if (!quickScan) {
            if ((!stopRequested) && (results.size() == 0))
                scanCandidates(host, 0, true);
            return;
        }
        // Next comes the subnet on the own port, then the subnet again on the expanded ports if
        // expandedScan is set. The scope 2 scan runs only when NetworkSettings.deepScanEnabled is
        // set.
        scanCandidates(host, 1, false);
        if ((stopRequested) || (results.size() > 0))
            return;
        if (expandedScan)
            scanCandidates(host, 1, true);
        else
            scanCandidates(host, 1, false);
        if ((stopRequested) || (results.size() > 0))
            return;
        if (!NetworkSettings.deepScanEnabled)
            return;
        scanCandidates(host, 2, false);
        if ((stopRequested) || (results.size() > 0))
            return;
        if (expandedScan)
            scanCandidates(host, 2, true);
    }

    @Override
    protected boolean connectOnce() throws Exception {
        // Outside a scan the connect timeout is 100 ms; during a scan it is
        // NetworkSettings.timeout, 300 ms by default.
        int timeout = 100;
        if (currentHost != null)
            timeout = NetworkSettings.timeout;
        InetSocketAddress destination = new InetSocketAddress(getHost(), getPort2());
        try {
            closeSocket();
            socket = new Socket();
            socket.setSoTimeout(100);
            socket.setKeepAlive(true);
            DebugLog.logDebug("Networking", logTag + " Try Connect on " + getHost() + " : " + getPort());
            // Any failure is swallowed, and success is judged only by isConnected below.
            socket.connect(destination, timeout);
        } catch (Exception Debug) {
        }
        if ((socket != null) && (socket.isConnected())) {
            DebugLog.logDebug("Networking", logTag + " Connected on IP: " + getHost() + " : " + getPort());
            return true;
        }
        closeSocket();
        if (currentHost != null)
            return false;
        DebugLog.logDebug("Networking", logTag + " Not Connected");
        return false;
    }

    @Override
    protected void onReleased() {
        DebugLog.logDebug("Networking", logTag + " Released on IP: " + getHost() + " : " + getPort());
    }

    @Override
    protected boolean canSend() {
        return socket != null;
    }

    @Override
    protected void closeSocket() {
        if (socket != null) {
            DebugLog.logDebug("Networking", logTag + " Close IP: " + getHost() + " : " + getPort());
            closeStreams();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    @Override
    public String getHost() {
        return (currentHost == null) ? host : currentHost;
    }

    public int getPort2() {
        // During a scan a nonzero candidate port wins; otherwise the constructor port is used.
        if ((currentHost != null) && (currentPort != 0))
            return currentPort;
        return port;
    }

    @Override
    public String getPort() {
        return "" + getPort2();
    }

    @Override
    protected InputStream openInput() throws Exception {
        return this.socket.getInputStream();
    }

    @Override
    protected OutputStream openOutput() throws Exception {
        return this.socket.getOutputStream();
    }

    @Override
    protected boolean initialize() throws Exception {
        DebugLog.logDebug("Networking", logTag + " Start on IP: " + getHost() + " : " + getPort2());
        return true;
    }

    @Override
    protected boolean shouldReconnect() {
        return false;
    }

    @Override
    protected void onShutdown() {
        if (!closeOnStop)
            return;
        if (socket != null) {
            // Each step has its own try, so a failed shutdown does not skip the close.
            try {
                socket.shutdownInput();
            } catch (Exception ignored) {
            }
            try {
                socket.shutdownOutput();
            } catch (Exception ignored) {
            }
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

}
