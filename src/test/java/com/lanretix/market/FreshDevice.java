package com.lanretix.market;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;

/**
 * Each test begins on a device where the app was just installed: its data folder at the fixed
 * /data/data path, which the code names and Robolectric's own per-test data folders do not hold,
 * is there and empty.
 */
public class FreshDevice extends RunListener {

    @Override
    public void testStarted(Description description) {
        File folder = new File("/data/data/com.lanretix.market");
        delete(folder);
        folder.mkdirs();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
