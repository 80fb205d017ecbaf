package com.lt.plugin.fs;

import static org.junit.Assert.assertEquals;

import core.PluginActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FsTest {
    private final PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
    private final Fs fs = new Fs();
    private final List<String> results = new ArrayList<>();

    private List<String> call(String method, String args) throws Exception {
        results.clear();
        Fs.class.getMethod(method, JSONObject.class, host.PluginActivity.class, host.Callback.class)
                .invoke(fs, new JSONObject(args), activity, (host.Callback) (code, text) -> results.add(code + " " + text));
        return results;
    }

    @Test
    public void writeThenReadText() throws Exception {
        assertEquals("[0 ]", call("writeText", "{s:'a/b.txt',a:'abc'}").toString());
        assertEquals("[0 abc\n]", call("readText", "{s:'a/b.txt'}").toString());
    }
}
