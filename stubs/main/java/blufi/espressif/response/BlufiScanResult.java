/*
 * Stand-in for the BluFi client library's scan result, which no registry reachable here serves.
 * Only unreachable code uses it (this client never reports a BluFi scan), so it is as thin as
 * compiling needs.
 */
package blufi.espressif.response;

/**
 * Empty here, unlike the library's scan result, which carries each network's SSID and RSSI.
 */
public class BlufiScanResult {
}
