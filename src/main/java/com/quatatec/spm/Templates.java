/*
 * Holds template entries as a list of strings that starts empty.
 */
package com.quatatec.spm;

import java.util.ArrayList;
import java.util.List;

public class Templates {
    public List<String> templates= new ArrayList<>();
}
