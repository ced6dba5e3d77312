/*
 * Covers the /resource endpoints for a stored file. upload writes a small text file and posts it
 * as the avatar part, together with operator and form fields. The answer's data.data holds the
 * stored record. Its id, real name and file name are used to look the record up three ways, and
 * then to delete it twice.
 */
package com.af.v4.system.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FileControllerTest {

    @Autowired
    private TestRestTemplate rest;

    private JSONObject upload(String fileName) throws IOException {
        Path file = Files.createDirectories(Path.of("target/files")).resolve(fileName);
        Files.writeString(file, "hello");
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("avatar", new FileSystemResource(file));
        form.add("f_operator", "ann");
        form.add("formType", "form");
        form.add("useType", "use");
        return new JSONObject(rest.postForObject("/resource/upload", form, String.class));
    }

    private JSONObject get(String path) {
        return new JSONObject(rest.getForObject(path, String.class));
    }

    @Test
    void uploadLookUpAndDelete() throws IOException {
        // The nanoTime suffix gives each run a fresh file name, so the lookup by file name finds
        // this upload and not an earlier one.
        JSONObject stored = upload("report-" + System.nanoTime() + ".txt").getJSONObject("data").getJSONObject("data");
        int id = stored.getInt("id");
        Path realPath = Path.of(stored.getString("f_realpath"));
        // f_realpath is where the server wrote the bytes, so reading it back proves the content
        // was stored.
        assertEquals("hello", Files.readString(realPath));
        assertEquals(stored.getString("f_realname"), get("/resource/byId/" + id).getJSONObject("data").getString("f_realname"));
        assertEquals(id, get("/resource/byRealName/" + stored.getString("f_realname")).getJSONObject("data").getInt("id"));
        assertEquals(id, get("/resource/byFileName/" + stored.getString("f_filename")).getJSONObject("data").getInt("id"));

        String deleted = rest.exchange("/resource/delete?id=" + id, HttpMethod.DELETE, null, String.class).getBody();
        assertTrue(new JSONObject(deleted).getJSONObject("data").getBoolean("success"));
        // Deleting removes the file on disk as well as the record. Afterwards a lookup fails with
        // 500 in its status field, while a repeated delete fails with 500 in its code field.
        assertFalse(Files.exists(realPath));
        assertEquals(500, get("/resource/byId/" + id).getInt("status"));
        String again = rest.exchange("/resource/delete?id=" + id, HttpMethod.DELETE, null, String.class).getBody();
        assertEquals(500, new JSONObject(again).getInt("code"));
    }

    @Test
    void uploadOfARefusedExtensionFails() throws IOException {
        // Refusal is decided by the exe extension, with the same message the import endpoint
        // gives.
        JSONObject answer = upload("tool.exe");
        assertEquals(500, answer.getInt("code"));
        assertEquals("不允许上传该文件类型: exe", answer.getString("msg"));
    }
}
