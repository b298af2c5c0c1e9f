/*
 * Probes one fixed connection-test endpoint on the launcher's protocol and keeps the outcome in a
 * static flag that isApiStatus reads. Creating an instance runs the probe.
 * testConnectionMainServer sets the flag from the first URL's result and logs every URL it tries.
 * setApiStatus writes to standard output only when the flag changes value.
 */
package helpers;

import java.net.HttpURLConnection;
import java.net.URL;

import link.dijitalsanat.launcher;

public class Api {
    private static boolean apiStatus = false;

    public Api() {
        testConnectionMainServer();
    }

    public static void testConnectionMainServer() {
        String[] URLs = new String[]{launcher.protocol + "://api.example/v2/connection_test"};
        for (String URL : URLs) {
            boolean responseStatus = testConnection(URL);
            // Only the first URL drives the flag, and the log line reports the flag rather than
            // this URL's own result.
            if (URL.equals(URLs[0]) && responseStatus)
                setApiStatus(true);
            if (URL.equals(URLs[0]) && !responseStatus)
                setApiStatus(false);
            Logging.recordLog("Testing to '" + URL + "': " + (apiStatus ? "OK" : "ERROR"));
        }
    }

    /**
     * Returns true only for an HTTP 200 response. A null or empty string, a malformed URL, a
     * connection error or any other status returns false. The finally block disconnects whether
     * the status check passes or fails.
     */
    public static boolean testConnection(String strUrl) {
        if (strUrl != null && !strUrl.equals("")) {
            try {
                URL url = new URL(strUrl);
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                try {
                    urlConn.connect();
                    if (HttpURLConnection.HTTP_OK == urlConn.getResponseCode()) {
                        return true;
                    }
                    else{
                        return false;
                    }
                } finally {
                    urlConn.disconnect();
                }
            } catch (Exception e) {
                return false;
            }
        } else{
            return false;
        }
    }

    public static boolean isApiStatus() {
        return apiStatus;
    }

    private static void setApiStatus(boolean apiStatus) {
        if (Api.apiStatus != apiStatus) System.out.println("Api connection status: "+(apiStatus ? "OK" : "ERROR"));
        Api.apiStatus = apiStatus;
    }
}
