/*
 * Stand-in for the BluFi client library's status response, which no registry reachable here
 * serves. Only unreachable code uses it (this client never reports a BluFi status), so it is as
 * thin as compiling needs.
 */
package blufi.espressif.response;

public class BlufiStatusResponse {
    /**
     * Always empty here; the library builds this text from the reported Wi-Fi status.
     */
    public String generateValidInfo() {
        return "";
    }
}
