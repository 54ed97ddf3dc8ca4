/*
 * Reports whether an ad host is listed by reading the file named by the etc_hosts resource line by
 * line and returning true as soon as any line contains the admob_str resource text.
 */
package com.pelnozo.meyete;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Sistemde bir host eklendi mi kontrol eder.
 */
public class HostsFileChecker {
    public static boolean isAdHostListed(Context context) {
        boolean listed = false;
        try (FileInputStream fstream = new FileInputStream(ResourceStrings.getString(context, R.string.etc_hosts));
             BufferedReader br = new BufferedReader(new InputStreamReader(fstream))) {
            String strLine;
            while ((strLine = br.readLine()) != null) {
                if (strLine.contains(ResourceStrings.getString(context, R.string.admob_str))) {
                    listed = true;
                    break;
                }
            }
        } catch (Exception e) {
            // A missing or unreadable file ends up here and the method returns false, unless a
            // match was already found before the failure.
            e.printStackTrace();
        }
        return listed;
    }
}
