/*
 * requestOss blocks its caller until a background thread has fetched credentials, and saves them
 * only on success. getMediaFromOss reuses the saved credentials unless they are missing or
 * expired, downloads into a ".part" file, then renames that file to the key in the message cache.
 * The listener gets doBeforeStart on the calling thread. It gets doWhenFinish on the main thread,
 * and only after a successful rename.
 */
package com.calmevel.pvp.utils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.calmevel.pvp.MainApplication;
import com.calmevel.pvp.network.handler.RequestLogic;
import com.calmevel.pvp.network.koalahttp.ExecuteHelper;
import com.calmevel.pvp.network.request.STSRequest;
import com.calmevel.pvp.network.response.STSResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Object storage: temporary credentials from the server, the OSS client, and downloads into the
 * message cache.
 */
public class STSUtils {
    public interface LoadMediaListener {
        void doBeforeStart();

        void doWhenFinish(Object position);
    }

    private final LoadMediaListener listener;

    public STSUtils(LoadMediaListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches new credentials into PreferencesStore, waiting for the server's answer.
     */
    public static void requestOss() {
        FutureTask<STSResponse> task = new FutureTask<>(new Callable<STSResponse>() {
            @Override
            public STSResponse call() {
                return RequestLogic.fetch("sts", new STSRequest(), STSResponse.class);
            }
        });
        ExecuteHelper.getLogicHelper().executeOnBackground(task);
        try {
            // get blocks this thread until the fetch returns. An exception from the fetch arrives
            // as ExecutionException and is only logged.
            STSResponse response = task.get();
            // Only a respCode of 0 replaces the saved credentials; a failed fetch keeps the old
            // ones.
            if (response.respCode == 0) {
                PreferencesStore.getInstance().saveSTSResponse(response);
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    public static OSSClient initClient(STSResponse response) {
        return new OSSClient(MainApplication.getApp(), response.oss_endpoint,
                new OSSStsTokenCredentialProvider(response.access_key_id, response.access_key_secret, response.security_token));
    }

    /**
     * Downloads key from the message folder of the bucket into the message cache, then tells the
     * listener on the main thread, handing back position: whatever the caller passed, which for
     * the chat list is the card.
     */
    public void getMediaFromOss(final String key, final Object position) {
        listener.doBeforeStart();
        ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
            @Override
            public void run() {
                STSResponse sts = PreferencesStore.getInstance().getSTSResponse();
                // Missing credentials count as expired, and so does an unreadable expiration,
                // because isExpired returns true for it.
                if (sts == null || StringUtils.isExpired(sts.expiration)) {
                    requestOss();
                    // Read again, because requestOss saves the new credentials into
                    // PreferencesStore instead of returning them.
                    sts = PreferencesStore.getInstance().getSTSResponse();
                }
                File target = new File(SDCardUtil.getMessageCache(), key);
                // Writing to a sibling ".part" file keeps a partly downloaded object from
                // appearing under the key's name.
                File part = new File(target.getPath() + ".part");
                try {
                    // The object path is the bucket's directory and the key, joined with
                    // File.separator.
                    GetObjectResult result = initClient(sts).getObject(new GetObjectRequest(sts.oss_bucket_name, sts.oss_dir_name + File.separator + key));
                    try (InputStream in = result.getObjectContent(); FileOutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                    // The listener is told only when the rename succeeds; otherwise the .part file
                    // stays and no callback comes.
                    if (part.renameTo(target)) {
                        ExecuteHelper.getLogicHelper().executeOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.doWhenFinish(position);
                            }
                        });
                    }
                } catch (ClientException | ServiceException | IOException e) {
                    // A storage or file error is logged, and the listener gets no finish callback.
                    e.printStackTrace();
                }
            }
        });
    }
}
