/*
 * Tests Fs's file jobs on Robolectric. Each job goes through call, which invokes the public method
 * reflectively with the three-argument signature a host uses and joins every result as "code text"
 * with "|". Each test gets a fresh activity, so relative paths resolve in its own files folder,
 * and the @Before step clears FileProvider's cached roots. The tests cover text and base64 writes
 * and reads, path rules, listing, copy, hashes, unzip, a download from a local HTTP server, and
 * the open and share intents.
 */
package com.lt.plugin.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import core.PluginActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FsTest {
    private final PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
    private final Fs fs = new Fs();
    /**
     * The download test reads this directly after call returns, because download results keep
     * arriving from other threads.
     */
    private final List<String> results = new ArrayList<>();

    /** FileProvider caches the first test's data folder; every test has its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reads the private static cache by reflection; once it is cleared, the next getUriForFile
        // builds its roots from the current test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Calls a job as the host does and gives every result it sent, as "code text". */
    private String call(String method, String args) throws Exception {
        results.clear();
        // The signature names host.PluginActivity and host.Callback; core.PluginActivity extends
        // the former, so the test activity fits.
        Fs.class.getMethod(method, JSONObject.class, host.PluginActivity.class, host.Callback.class)
                .invoke(fs, new JSONObject(args), activity, (host.Callback) (code, text) -> results.add(code + " " + text));
        // No result at all gives "".
        return String.join("|", results);
    }

    private File file(String path) {
        return new File(activity.getFilesDir(), path);
    }

    @Test
    public void writeAppendAndReadText() throws Exception {
        // The Java text \\r\\n becomes the JSON escape \r\n, i.e. CR LF, which the read below
        // returns unchanged.
        assertEquals("0 ", call("writeText", "{s:'a/b.txt',a:'x\\r\\nabc'}"));
        assertEquals("0 ", call("appendText", "{s:'a/b.txt',a:'def'}"));
        assertEquals("0 x\r\nabcdef", call("readText", "{s:'a/b.txt'}"));
        // A path under /android_asset/ is read from the packaged assets, not from the files
        // folder.
        assertEquals("0 hello asset", call("readText", "{s:'/android_asset/hello.txt'}"));
        assertEquals("1 file not exist", call("readText", "{s:'missing.txt'}"));
    }

    @Test
    public void writeAppendAndReadBinary() throws Exception {
        assertEquals("0 ", call("writeBinary", "{s:'b.bin',a:'aGk='}"));
        assertEquals("0 ", call("appendBinary", "{s:'b.bin',a:'IQ=='}"));
        // The expected base64 ends in a newline, so readBinary's encoding appends one.
        assertEquals("0 aGkh\n", call("readBinary", "{s:'b.bin'}"));
        assertEquals("0 aGVsbG8gYXNzZXQ=\n", call("readBinary", "{s:'/android_asset/hello.txt'}"));
        // Bad base64 gives code 1; the exact message is not pinned.
        assertTrue(call("writeBinary", "{s:'b.bin',a:'not base64!'}").startsWith("1 "));
    }

    @Test
    public void invalidPaths() throws Exception {
        // An empty path, an absolute path outside the app's folders, and a ".." escape from the
        // files folder are all refused. list with no s wraps its message in JSON instead of
        // sending plain text.
        assertEquals("1 path invalid", call("writeText", "{s:'',a:'x'}"));
        assertEquals("1 path invalid", call("readText", "{s:'/etc/passwd'}"));
        assertEquals("1 path invalid", call("size", "{s:'../../x'}"));
        assertEquals("1 {\"msg\":\"path invalid\"}", call("list", "{}"));
    }

    @Test
    public void existSizeMkdirListDelete() throws Exception {
        // exist answers through the code alone, with a null text.
        assertEquals("1 null", call("exist", "{s:'d'}"));
        assertEquals("0 null", call("mkdir", "{s:'d/e'}"));
        call("writeText", "{s:'d/b.txt',a:'12345'}");
        call("writeText", "{s:'d/a.txt',a:''}");
        assertEquals("0 null", call("exist", "{s:'d/b.txt'}"));
        // size gives 5 for the file, 0 for a directory (its contents are not counted) and 0 for a
        // missing path.
        assertEquals("0 5|0 0|0 0", call("size", "{s:'d/b.txt'}") + "|" + call("size", "{s:'d'}") + "|" + call("size", "{s:'x'}"));
        // A directory lists its children as sorted plugin paths; JSONArray escapes "/" as "\/". A
        // file lists itself, and a missing path gives an empty array.
        assertEquals("0 [\"d\\/a.txt\",\"d\\/b.txt\",\"d\\/e\"]", call("list", "{s:'d'}"));
        assertEquals("0 [\"d\\/a.txt\"]", call("list", "{s:'d/a.txt'}"));
        assertEquals("0 []", call("list", "{s:'none'}"));
        // d still holds two files and a folder, so this checks that delete is recursive.
        assertEquals("0 ", call("delete", "{s:'d'}"));
        assertFalse(file("d").exists());
    }

    @Test
    public void copyNeverOverwrites() throws Exception {
        call("writeText", "{s:'a.txt',a:'abc'}");
        // The missing parent folder c is created by the copy.
        assertEquals("0 ", call("copy", "{s:'a.txt',d:'c/b.txt'}"));
        assertEquals("0 abc", call("readText", "{s:'c/b.txt'}"));
        assertEquals("1 destination file is exist", call("copy", "{s:'a.txt',d:'c/b.txt'}"));
    }

    @Test
    public void hashes() throws Exception {
        call("writeText", "{s:'a.txt',a:'abc'}");
        // These are the standard MD5, SHA-1 and SHA-256 digests of "abc", in lowercase hex.
        assertEquals("0 900150983cd24fb0d6963f7d28e17f72", call("md5", "{s:'a.txt'}"));
        assertEquals("0 a9993e364706816aba3e25717850c26c9cd0d89d", call("sha1", "{s:'a.txt'}"));
        assertEquals("0 ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", call("sha256", "{s:'a.txt'}"));
        call("writeText", "{s:'e.txt',a:''}");
        // An empty file is refused rather than hashed.
        assertEquals("1 file is empty", call("md5", "{s:'e.txt'}"));
    }

    @Test
    public void absoluteAndUri() throws Exception {
        // The expected path is canonical because path resolution canonicalizes; the file does not
        // need to exist.
        String path = file("a/b.txt").getCanonicalPath();
        assertEquals("0 " + path, call("toAbsolute", "{s:'a/b.txt'}"));
        assertEquals("0 file://" + path, call("toUri", "{s:'" + path + "'}"));
    }

    @Test
    public void unzip() throws Exception {
        ZipParameters encrypted = new ZipParameters();
        encrypted.setEncryptFiles(true);
        // The AES-encrypted entry makes a password necessary, so an unzip without pwd is refused.
        encrypted.setEncryptionMethod(EncryptionMethod.AES);
        encrypted.setFileNameInZip("in/x.txt");
        new ZipFile(file("e.zip"), "pw".toCharArray()).addStream(new ByteArrayInputStream("zipped".getBytes()), encrypted);
        assertEquals("1 missing password", call("unzip", "{s:'e.zip',d:'out'}"));
        // A destination outside the app's folders is reported as a missing destination directory.
        assertEquals("1 missing destination directory", call("unzip", "{s:'e.zip',d:'/etc'}"));
        assertEquals("0 ", call("unzip", "{s:'e.zip',d:'out',pwd:'pw'}"));
        assertEquals("0 zipped", call("readText", "{s:'out/in/x.txt'}"));

        ZipParameters evil = new ZipParameters();
        // An entry name with "../" would land outside "out"; the unzip is refused and nothing is
        // written at files/x.
        evil.setFileNameInZip("../x");
        new ZipFile(file("z.zip")).addStream(new ByteArrayInputStream("bad".getBytes()), evil);
        assertEquals("1 invalid zip entry: ../x", call("unzip", "{s:'z.zip',d:'out'}"));
        assertFalse(file("x").exists());
    }

    @Test
    public void download() throws Exception {
        // Port 0 picks a free port. The handler answers HEAD with length -1, which means headers
        // without a body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/f.txt", ex -> {
            byte[] body = "downloaded".getBytes();
            ex.getResponseHeaders().set("Content-Length", "" + body.length);
            ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/f.txt";
        try {
            call("download", "{url:'" + url + "',path:'dl/f.txt',autoOpen:true}");
            // Waits at most 400 × 50 ms (20 s) until the last result is no longer a progress
            // result.
            for (int i = 0; i < 400 && (results.isEmpty() || results.get(results.size() - 1).startsWith("0 {")); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            server.stop(0);
        }
        // The body "downloaded" is 10 bytes, so the first report already shows current equal to
        // total.
        assertEquals("0 {\"current\":10,\"total\":10}", results.get(0));
        assertEquals("0 ", results.get(results.size() - 1));
        assertEquals("downloaded", new String(java.nio.file.Files.readAllBytes(file("dl/f.txt").toPath())));
        // autoOpen starts a VIEW activity once the download finishes.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // A non-http scheme is refused at once with code 1.
        assertEquals("1 must be a http or https url", call("download", "{url:'ftp://127.0.0.1/f',path:'f'}"));
    }

    @Test
    public void openAndShare() throws Exception {
        call("writeText", "{s:'a.txt',a:'abc'}");
        assertEquals("0 ", call("open", "{s:'a.txt'}"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // open hands over a content Uri from FileProvider, with the type taken from the .txt name.
        assertEquals("content", view.getData().getScheme());
        assertEquals("0 ", call("share", "{s:'a.txt'}"));
        // share starts a chooser, and the SEND intent sits inside its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("1 file not exist", call("open", "{s:'no.txt'}"));
        assertEquals("1 file not exist", call("share", "{s:'no.txt'}"));
        // A failed open or share starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
