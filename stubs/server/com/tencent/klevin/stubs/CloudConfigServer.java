/*
 * Stand-in for the SDK's cloud-config server, for runs on this machine (over OkHttp's MockWebServer).
 * It answers GET /api/ad_conf/read with {"code":0,"data":{"match_rule":…,"confName":…,"conf":"<config JSON>"}},
 * the config read from <dir>/<media_app_id>.json, and {"code":404,"msg":…} for an app id without a file.
 */
package com.tencent.klevin.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudConfigServer {
    private final MockWebServer server = new MockWebServer();

    /**
     * @param configDir folder holding one config file per app id, named {@code <media_app_id>.json}
     */
    public CloudConfigServer(final File configDir) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                if (!"/api/ad_conf/read".equals(url.encodedPath())) {
                    return new MockResponse().setResponseCode(404);
                }
                String appId = url.queryParameter("media_app_id");
                File file = new File(configDir, appId + ".json");
                try {
                    JSONObject body = new JSONObject();
                    if (appId == null || !file.isFile()) {
                        body.put("code", 404).put("msg", "unknown media_app_id: " + appId);
                    } else {
                        String conf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                        body.put("code", 0).put("data", new JSONObject()
                                .put("match_rule", "media_app_id=" + appId)
                                .put("confName", file.getName())
                                .put("conf", conf));
                    }
                    return new MockResponse().setBody(body.toString());
                } catch (IOException | JSONException e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }
        });
    }

    /**
     * Starts on 127.0.0.1 and returns the base URL to give the SDK (system property "klevin.configUrl").
     */
    public String start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server.url("/").toString();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }
}
