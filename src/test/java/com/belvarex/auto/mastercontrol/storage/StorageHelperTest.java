/*
 * Checks StorageHelper.put against the mock server: keys the server already holds are reported
 * done without an upload. Others are PUT to the configured URL plus key, with the token as
 * Authorization, and the local file is deleted only when put gets true. Each handler callback adds
 * one string to results, so the test waits on its size and then reads the newest entry.
 */
package com.belvarex.auto.mastercontrol.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvarex.auto.mastercontrol.AppTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class StorageHelperTest extends AppTestBase {
    private final List<String> results = new ArrayList<>();
    private final UploadHandler handler = new UploadHandler() {
        @Override
        public void onSuccess(String key, boolean deleteWhenFinished) {
            results.add(key + " " + deleteWhenFinished);
        }

        @Override
        public void onError(Throwable throwable) {
            results.add("error");
        }
    };

    @Test
    public void putSkipsStoredKeysUploadsTheRestAndDeletesOnlyWhenAsked() throws Exception {
        StorageHelper storage = StorageHelper.getInstance();
        // A video key is the device identifier, camera type and file name joined by slashes.
        assertEquals(identifier() + "/B/2026-01-02-03-04.mp4", storage.videoKey("B", "2026-01-02-03-04.mp4"));
        File file = temp.newFile("video.mp4");
        Files.write(file.toPath(), "frames".getBytes(StandardCharsets.UTF_8));
        answer("GET /storage/upload/config", "{\"url\":\"" + server.url("/files/") + "\",\"token\":\"t0k\"}");

        // stored already: no upload
        storage.put(file, "k/stored", handler, null);
        await("skipped", () -> results.size() == 1);
        assertEquals("k/stored false", results.get(0));
        assertTrue(received("PUT /files/k/stored").isEmpty());

        answer("POST /storage/exists", REJECTED);
        storage.put(file, "k/kept", handler, null);
        await("kept", () -> results.size() == 2);
        RecordedRequest upload = awaitRequest("PUT /files/k/kept");
        assertEquals("t0k", upload.getHeader("Authorization"));
        assertEquals("frames", upload.getBody().readUtf8());
        // Passing null for the delete flag keeps the file.
        assertTrue(file.exists());

        storage.put(file, "k/deleted", handler, true);
        await("deleted", () -> results.size() == 3);
        assertEquals("k/deleted true", results.get(2));
        // With true, the file is removed after the upload and true is reported back.
        assertFalse(file.exists());

        answers.put("PUT /files/k/failed", new MockResponse().setResponseCode(403));
        // The 403 on this PUT reaches the handler as onError, not onSuccess.
        storage.put(temp.newFile(), "k/failed", handler, null);
        await("failed", () -> results.size() == 4);
        assertEquals("error", results.get(3));
    }
}
