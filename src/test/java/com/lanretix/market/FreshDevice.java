package com.lanretix.market;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;

/**
 * Each test begins on a device where the app was just installed: the files that the app keeps at
 * its fixed /data/data path (the secure store among them), which Robolectric's own per-test data
 * folders do not hold, are removed.
 */
public class FreshDevice extends RunListener {

    @Override
    public void testStarted(Description description) {
        delete(new File("/data/data/com.lanretix.market"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
