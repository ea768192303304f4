/*
 * Downloads one zip archive on a background thread and unpacks its file entries under a download
 * directory, then reports SUCCESS or ERROR to a callback on that same thread. execute hands
 * doInBackground to a single-thread executor. doInBackground fetches the stream and passes it to
 * storeResourceFile, which writes each entry.
 */
package com.lanretix.android.ast.client.resource;

import com.lanretix.android.ast.client.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class DownloadResourceAndUnzipTask {
    interface IUpdateResourceCallback {
        void onResult(ResourceConstants.ResourceResult resourceResult);
    }

    private String mUrl;
    private String mDownloadDir;
    private IUpdateResourceCallback mCallback;
    /**
     * Shut down right after its one task is submitted, so each instance downloads once; a second
     * execute call is rejected by the executor.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    DownloadResourceAndUnzipTask(String url, String downloadDir, IUpdateResourceCallback callback) {
        mUrl = url;
        mDownloadDir = downloadDir;
        mCallback = callback;
    }

    private void storeResourceFile(final InputStream in) throws IOException {
        ZipInputStream zipFile = new ZipInputStream(in);
        try {
            ZipEntry zipEntry;
            while ((zipEntry = zipFile.getNextEntry()) != null) {
                // Entry names may include folders, e.g. "string/error.json" becomes
                // <downloadDir>/string/error.json.
                File targetFile = new File(mDownloadDir + "/" + zipEntry.getName());

                // Folders need no file of their own; the parent mkdirs below creates them when a
                // file inside is written.
                if (zipEntry.isDirectory()) continue;

                // Skip entries that would be written outside the download directory
                if (!targetFile.getCanonicalPath().startsWith(new File(mDownloadDir).getCanonicalPath() + File.separator)) continue;

                final String parent = targetFile.getParent();
                if (parent != null) {
                    new File(parent).mkdirs();
                }

                // Overwrites any existing file of the same name.
                FileOutputStream os = new FileOutputStream(targetFile);
                try {
                    byte[] buff = new byte[1024];
                    int len = 0;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this loop copies exactly one file.
                    while ((len = zipFile.read(buff)) != -1) {
                        os.write(buff, 0, len);
                    }
                } finally {
                    Util.closeQuietly(os);
                }
            }
            zipFile.closeEntry();
        } finally {
            Util.closeQuietly(zipFile);
        }
    }

    public void execute() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final ResourceConstants.ResourceResult resourceResult = doInBackground();
                if (mCallback != null) {
                    mCallback.onResult(resourceResult);
                }
            }
        });
        executorService.shutdown();
    }

    private ResourceConstants.ResourceResult doInBackground() {
        ResourceConstants.ResourceResult result = ResourceConstants.ResourceResult.SUCCESS;
        InputStream inputStream = null;
        try {
            inputStream = ResourceUtil.downloadUrl(mUrl, ResourceConstants.CONNECT_TIMEOUT, ResourceConstants.READ_TIMEOUT, ResourceConstants.RETRY_COUNT);
            storeResourceFile(inputStream);
        } catch (IOException e) {
            result = ResourceConstants.ResourceResult.ERROR;
        } finally {
            Util.closeQuietly(inputStream);
        }

        return result;
    }
}
