/*
 * Stores text responses as files in the inherited tmpDir and reads them back. Each URI has one
 * file, named from its MD5 hash plus ".txt". saveCache writes only when no file for that URI
 * exists yet, so the first stored text is kept. getCache returns the text only while
 * checkEnabledTime() is true, and returns null for a miss, a disabled cache or a read error.
 */
package jp.dradelio.kateneshufooappli.api;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import quaretia.util.Logger;

import quaretia.logic.DiscCache;
import quaretia.util.StringUtils;

public class APIDiscCache extends DiscCache {

    public APIDiscCache(Context context) {
        super(context);
    }

    public void saveCache(String uriString, String textData) {
        // Empty text is not stored, and a null textData would throw at isEmpty.
        if (textData.isEmpty()) {
            return;
        }

        String hash = StringUtils.getMD5Hash(uriString);
        String fileName = hash + ".txt";
        File file = new File(tmpDir.getAbsolutePath() + "/" + fileName);
        if(!tmpDir.exists()) {
            // mkdir creates only the last directory level, and any failure shows up later when the
            // write fails silently.
            tmpDir.mkdir();
        }
        if (!file.exists()) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // getBytes here and new String in getCache both use the platform default charset.
                fos.write(textData.getBytes());
            } catch (IOException e) {
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e2) {
                }
            }
        }
    }

    public String getCache(String uriString) {
        String textData = null;
        if (true == checkEnabledTime()) {
            String hash = StringUtils.getMD5Hash(uriString);
            String fileName = hash + ".txt";
            File file = new File(tmpDir.getAbsolutePath() + "/" + fileName);
            if (file.exists()) {
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(file);
                    byte[] buf = new byte[fileInputStream.available()];
                    fileInputStream.read(buf);
                    textData = new String(buf);
                } catch (IOException e) {
                } finally {
                    try {
                        if (fileInputStream != null) {
                            fileInputStream.close();
                        }
                    } catch (IOException e2) {
                    }
                }
            }
        }

        // Logs only whether the lookup hit, not the URI.
        Logger.debug("APIDiscCache() : getCache() : " + (null != textData));
        return textData;

    }
}
