// Stand-in for RootTools (com.stericson.RootTools): asks "su -c id" whether root access is given.
package com.stericson.RootTools;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class RootTools {
    public static boolean isAccessGiven() {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", "id"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            process.waitFor();
            return line != null && line.contains("uid=0");
        } catch (Exception e) {
            return false;
        }
    }
}
