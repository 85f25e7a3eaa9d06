/*
 * Runs a SHELL_CMD's argument array through Runtime.exec without a shell, reads standard output to
 * its end, then waits for the exit code. Lines come back only on exit code 0; any exception is
 * logged to Crashlytics and yields null.
 */
package com.quanovo.btchub.myintentservice;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs a fixed shell command and returns its output lines; null when it cannot run or fails.
 */
public class ExecShell {

    public enum SHELL_CMD {
        /**
         * Runs which with the argument su. Its output is the path where su was found, and which
         * exits nonzero when nothing is found, so the result is then null.
         */
        check_su_binary(new String[]{"/system/xbin/which", "su"});

        final String[] command;

        SHELL_CMD(String[] command) {
            this.command = command;
        }
    }

    public ArrayList<String> executeCommand(SHELL_CMD shellCmd) {
        try {
            Process process = Runtime.getRuntime().exec(shellCmd.command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            ArrayList<String> lines = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
            // An exit code of 0 with no output gives an empty list, not null.
            return process.waitFor() == 0 ? lines : null;
        } catch (Exception e) {
            Crashlytics.logException(e);
            return null;
        }
    }
}
