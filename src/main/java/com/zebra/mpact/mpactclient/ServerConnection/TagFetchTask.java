/*
 * Loads the tags of one site on a background thread. It then passes the same site ID to the
 * worker's onReceivedTags, or calls onError on any exception, including a missing argument. Each
 * worker call is made under the worker's lock, and onPostExecute logs Done or the exception text.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import android.os.AsyncTask;

import com.zebra.mpact.mpactclient.MPactLogLevel;
import com.zebra.mpact.mpactclient.MPactLogZone;

import java.io.IOException;

class TagFetchTask extends AsyncTask<String, Integer, String> {
    final ServerClient client;

    TagFetchTask(ServerClient client) {
        this.client = client;
    }

    @Override
    protected String doInBackground(String... uri) {
        String code = null;
        try {
            client.loadTagsInSite(uri[0]);
            synchronized (client.worker) {
                // The site ID is reused from the task argument, not from the fetched tags, so the
                // worker gets it even when parsing produced null.
                client.worker.onReceivedTags(uri[0]);
            }
            code = "Done";
        } catch (IOException e) {
            synchronized (client.worker) {
                client.worker.onError();
            }
            code = e.toString();
        } catch (Exception e) {
            synchronized (client.worker) {
                client.worker.onError();
            }
            code = e.toString();
        }
        return code;
    }

    // onPostExecute logs the result of the AsyncTask.
    @Override
    protected void onPostExecute(String result) {
        client.logger.log(MPactLogZone.MPactLogZoneServer,
                MPactLogLevel.MPactLogLevelInfo, result);
    }
}
