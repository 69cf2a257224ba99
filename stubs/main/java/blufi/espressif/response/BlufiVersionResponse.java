/*
 * Stand-in for the BluFi client library's version response, which no registry reachable here
 * serves. Only unreachable code uses it (this client never reports a BluFi version), so it is as
 * thin as compiling needs.
 */
package blufi.espressif.response;

public class BlufiVersionResponse {
    /**
     * Always empty here; the library returns the device's BluFi version.
     */
    public String getVersionString() {
        return "";
    }
}
