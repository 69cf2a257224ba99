/*
 * Stand-in for the BluFi client library's configure parameters, which no registry reachable here
 * serves. ComActivity only casts an intent extra to it, so it holds nothing.
 */
package blufi.espressif.params;

import java.io.Serializable;

public class BlufiConfigureParams implements Serializable {
}
