/*
 * Exposes file-system operations to a host plugin bridge. Each public method takes a JSON argument
 * object, the calling activity and a callback, and reports through ResultHelper with status 0 for
 * success and 1 otherwise. Paths come from the key "s", and from "d" for a destination, and
 * FileUtils.resolvePath turns them into File objects. An unresolvable path ends the call once an
 * error is sent. Text, Base64 binary data, hashing and opening files with an external app go
 * through shared private helpers. Downloads share one lazily created DownloadObserver kept on the
 * instance and one static dispatcher, and a task is queued only after its callbacks are attached.
 */
package com.lt.plugin.fs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.UnifiedListenerManager;
import com.lt.plugin.R;

import helper.DownloadObserver;

import host.Callback;
import host.FileUtils;
import host.Plugin;
import host.PluginActivity;
import host.ResultHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONObject;

import params.DownloadParams;
import params.OpenParams;

public class Fs implements Plugin {
    /**
     * Null until the first download, then reused by every later download on this instance.
     */
    private DownloadObserver downloader;//下载器

    /**
     * 追加二进制文件
     */
    public void appendBinary(JSONObject jsonObject, PluginActivity callbackContext, Callback fsResult) {
        // The "a" value is decoded as Base64 and the bytes are added after the existing content.
        // The file and any missing parent folders are created when absent.
        File file;
        if ((file = resolveFileFromObject(callbackContext, jsonObject, fsResult)) == null)
            return;
        // boolean append true 追加 false 重写
        writeFile(file, jsonObject.optString("a"), true, fsResult, true);
    }

    /**
     * 追加文本文件
     */
    public void appendText(JSONObject jsonObject, PluginActivity callbackContext, Callback fsResult) {
        // The "a" value is written as text after the existing content. The file is created when
        // absent.
        File file;
        if ((file = resolveFileFromObject(callbackContext, jsonObject, fsResult)) == null)
            return;
        // boolean append true 追加 false 重写
        writeFile(file, jsonObject.optString("a"), false, fsResult, true);
    }

    /**
     * 复制文件
     */
    public void copy(JSONObject args, PluginActivity ctx, Callback result) {
        File source, des;
        if ((source = resolveFileFromObject(ctx, args, result)) == null)
            return;
        // A directory at the source path fails here with the same message as a missing file.
        if (!source.exists() || !source.isFile()) {
            ResultHelper.send(1, "source file not exist", result);
            return;
        }
        // The destination is read from "d". An existing destination is never overwritten; the call
        // fails instead.
        if ((des = resolveFileFromKey(ctx, args, result, "d")) == null)
            return;
        if (des.exists()) {
            ResultHelper.send(1, "destination file is exist", result);
        } else {
            if (des.getParentFile() != null && !des.getParentFile().exists())
                des.getParentFile().mkdirs();
            String err = "";
            try (FileInputStream in = new FileInputStream(source);
                 FileOutputStream out = new FileOutputStream(des)) {
                // Copies in 512 KiB chunks until read reports the end of the stream.
                byte[] buffer = new byte[1024 * 512];
                int len;
                //读取到字节数组中
                while ((len = in.read(buffer)) > 0) {
                    //写入到文件中
                    out.write(buffer, 0, len);
                }
            } catch (Exception e) {
                // On failure err holds the exception message, and whatever was already written to
                // the destination stays on disk.
                err = e.getMessage();
                e.printStackTrace();
            }
            ResultHelper.send(!TextUtils.isEmpty(err) ? 1 : 0, err, result);
        }
    }

    /**
     * 删除文件或文件夹
     */
    public void delete(JSONObject args, PluginActivity ctx, Callback result) {
        File source;
        if ((source = resolveFileFromObject(ctx, args, result)) == null)
            return;
        // The status is always 0, because nothing returned by FileUtils.delete is inspected.
        FileUtils.delete(source, true);
        ResultHelper.send(0, "", result);
    }

    /**
     * 下载
     */
    public synchronized void download(JSONObject jsonObject, PluginActivity callbackContext, Callback fsResult) {
        DownloadParams downParams;
        // If the arguments cannot be parsed into DownloadParams, the method returns without
        // sending any result.
        if ((downParams = FileUtils.fromJson(jsonObject.toString(), DownloadParams.class)) == null)
            return;

        if (TextUtils.isEmpty(downParams.url)) {
            ResultHelper.send(1, "missing url", fsResult);
            return;
        }
        if (!URLUtil.isHttpUrl(downParams.url) && !URLUtil.isHttpsUrl(downParams.url)) {
            ResultHelper.send(1, "must be a http or https url", fsResult);
            return;
        }

        File dest;
        // downParams.path is the destination. An existing directory there is rejected, while an
        // existing file is handed to the task as is.
        if ((dest = resolveFile(callbackContext, downParams.path, fsResult)) == null)
            return;

        if (dest.exists() && dest.isDirectory()) {
            ResultHelper.send(1, "path is a directory and exist", fsResult);
            return;
        }
        if (dest.getParentFile() != null && !dest.getParentFile().exists())
            dest.getParentFile().mkdirs();

        // Building a task needs the download engine that register() sets up, so this comes first.
        // One observer is created on first use and kept for the life of this plugin, so later
        // downloads share the same registered listener. The method is synchronized so two first
        // calls cannot both create and register one.
        if (downloader == null) {
            downloader = new DownloadObserver(callbackContext);
            downloader.register();//注册监听
        }

        // The task keeps dest's own name rather than a name from the response, uses one connection
        // without preallocating length, and reports progress on the UI thread at most every 800
        // ms. When force is false, a task that has already completed is passed without downloading
        // again.
        DownloadTask task = new DownloadTask.Builder(downParams.url, dest)
                .setFilenameFromResponse(false)
                .setPassIfAlreadyCompleted(!downParams.force)
                .setConnectionCount(1)
                .setPreAllocateLength(false)
                .setMinIntervalMillisCallbackProcess(800)
                .setWifiRequired(false)
                .setAutoCallbackToUIThread(true)
                .setPriority(0)
                .setReadBufferSize(4096)
                .setFlushBufferSize(16384)
                .setSyncBufferSize(65536)
                .setSyncBufferIntervalMillis(2000)
                .build();
        // Routes this task's events to fsResult through the observer. The task is queued only
        // after that: directly on versions below Android 13, otherwise from the permission
        // callback, which enqueues it whether or not notifications were granted.
        downloader.addCallback(task, fsResult);
        if (downParams.autoOpen) {
            // The finish hook opens the file at downParams.path only when completed is true.
            // Errors from that open are not sent to fsResult.
            downloader.setOnFinish(task, completed -> openDownloadedFile(callbackContext, downParams, completed));
        }

        // 通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 申请通知权限
            callbackContext.askPermissions(
                    (success, granted) -> onPermissionResult(task, success, granted),
                    new String[]{Manifest.permission.POST_NOTIFICATIONS});
        } else {
            // 有任务监听之后再放进队列
            DownloadDispatcher.getInstance().enqueue(task, downloader);
        }
    }

    /**
     * 文件是否存在
     */
    public void exist(JSONObject args, PluginActivity ctx, Callback result) {
        File source;
        if ((source = resolveFileFromObject(ctx, args, result)) == null)
            return;
        // Status 1 means the path does not exist and 0 that it does; no message is sent.
        ResultHelper.send(!source.exists() ? 1 : 0, null, result);
    }

    /**
     * 文件列表
     */
    public void list(JSONObject args, PluginActivity ctx, Callback result) {
        File folder;
        // A null callback stops resolveFile from sending its plain message, so this branch can
        // send a JSON object with a "msg" key instead.
        if ((folder = resolveFileFromObject(ctx, args, null)) == null) {
            try {
                JSONObject ob = new JSONObject();
                ob.put("msg", ctx.getString(R.string.path_invalid));
                ResultHelper.send(1, ob.toString(), result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            List<String> paths = new ArrayList<>();
            if (folder.exists()) {
                // listFiles returns null when the path is not a directory or cannot be read; the
                // path itself is then listed as a single entry.
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File f : files) {
                        // Entries for which FileUtils.toPluginPath gives an empty value are left
                        // out of the result.
                        String lp = FileUtils.toPluginPath(ctx, f);
                        if (!TextUtils.isEmpty(lp))
                            paths.add(lp);
                    }
                } else {
                    // 是文件，添加这个文件本身路径
                    String lp = FileUtils.toPluginPath(ctx, folder);
                    if (!TextUtils.isEmpty(lp))
                        paths.add(lp);
                }
                // Sorting uses plain string order, so "b10" comes before "b2".
                Collections.sort(paths);
            }
            // A path that does not exist yields an empty list rather than an error.
            ResultHelper.sendList(paths, result);
        } catch (Exception e) {
            // No result is sent when an exception reaches here.
            e.printStackTrace();
        }
    }

    /**
     * md5 计算
     */
    public void md5(JSONObject args, PluginActivity ctx, Callback result) {
        computeHash(args, ctx, result, "MD5");
    }

    /**
     * 文件夹创建
     */
    public void mkdir(JSONObject args, PluginActivity ctx, Callback result) {
        File source;
        if ((source = resolveFileFromObject(ctx, args, result)) == null)
            return;
        // mkdirs returns false when the directory already exists, so an existing folder reports
        // status 1.
        ResultHelper.send(!source.mkdirs() ? 1 : 0, null, result);
    }

    /**
     * 文件打开
     */
    public void open(JSONObject jsonObject, PluginActivity callbackContext, Callback fsResult) {
        OpenParams openParams;
        // A parse failure returns without sending any result.
        if ((openParams = FileUtils.fromJson(jsonObject.toString(), OpenParams.class)) == null)
            return;
        // When openFile has already sent an error it returns null and nothing more is sent; only a
        // launch failure returns a message.
        String errMsg = openFile(callbackContext, openParams.s, fsResult);
        // An empty errMsg means the viewer launched and gives status 0.
        if (errMsg != null)
            ResultHelper.send(!TextUtils.isEmpty(errMsg) ? 1 : 0, errMsg, fsResult);
    }

    /**
     * 读取二进制文件
     */
    public void readBinary(JSONObject jsonObject, PluginActivity callbackContext, Callback fsResult) {
        File file;
        if ((file = resolveFileFromObject(callbackContext, jsonObject, fsResult)) == null)
            return;

        InputStream inputStream;

        try {
            // Paths under the asset prefix are opened from the APK's assets by the name after the
            // prefix. No exists check is made, because such files are not on disk.
            if (file.toString().startsWith(assetPrefix)) {
                String inner = file.toString().substring(assetPrefix.length());
                inputStream = callbackContext.getAssets().open(inner);
            } else {
                if (!file.exists() || !file.isFile()) {
                    ResultHelper.send(1, "file not exist", fsResult);
                    return;
                }
                inputStream = new FileInputStream(file);
            }
        } catch (Exception ignored) {
            // Any failure to open the stream is reported as "file not exist".
            ResultHelper.send(1, "file not exist", fsResult);
            return;
        }


        String err = "";
        String base64 = "";
        byte[] buff = new byte[4096];
        // The whole file is held in memory before encoding, so memory use grows with file size.
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream(1024 * 64);
        try {
            int len;
            while ((len = inputStream.read(buff)) != -1) {
                outputBuffer.write(buff, 0, len);
            }
            // Base64.DEFAULT inserts line breaks into the output every 76 characters.
            base64 = Base64.encodeToString(outputBuffer.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            err = e.getMessage();
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
            try {
                outputBuffer.close();
            } catch (Exception ignored) {
            }
        }
        // On success the message is the Base64 text; on failure it is the exception message.
        ResultHelper.send(!TextUtils.isEmpty(err) ? 1 : 0, TextUtils.isEmpty(err) ? base64 : err, fsResult);
    }

    /**
     * 读取文本文件
     */
    public void readText(JSONObject jsonObject, PluginActivity callbackContext, Callback fsResult) {
        File file;
        if ((file = resolveFileFromObject(callbackContext, jsonObject, fsResult)) == null)
            return;

        Reader r;
        try {
            if (file.toString().startsWith(assetPrefix)) {
                String inner = file.toString().substring(assetPrefix.length());
                // This reader and the FileReader below both decode with the platform default
                // charset, which on Android is UTF-8.
                r = new InputStreamReader(callbackContext.getAssets().open(inner));
            } else {
                if (!file.exists() || !file.isFile()) {
                    ResultHelper.send(1, "file not exist", fsResult);
                    return;
                }
                r = new FileReader(file);
            }
        } catch (Exception ignored) {
            ResultHelper.send(1, "file not exist", fsResult);
            return;
        }

        String err = "";
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(r);
            char[] buff = new char[4096];
            int len;
            // The text is read as it is, line endings included.
            while ((len = br.read(buff)) != -1) {
                builder.append(buff, 0, len);
            }
            // Closing br also closes r. The close in finally covers the path where reading threw.
            br.close();
        } catch (Exception e) {
            err = e.getMessage();
            e.printStackTrace();
        } finally {
            try {
                r.close();
            } catch (Exception ignored) {
            }
        }
        ResultHelper.send(!TextUtils.isEmpty(err) ? 1 : 0, TextUtils.isEmpty(err) ? builder.toString() : err, fsResult);
    }

    /**
     * sha1
     */
    public void sha1(JSONObject args, PluginActivity ctx, Callback result) {
        computeHash(args, ctx, result, "SHA-1");
    }

    /**
     * sha256
     */
    public void sha256(JSONObject args, PluginActivity ctx, Callback result) {
        computeHash(args, ctx, result, "SHA-256");
    }

    /**
     * 分享
     */
    public void share(JSONObject args, PluginActivity ctx, Callback result) {
        File file;
        if ((file = resolveFileFromObject(ctx, args, result)) == null)
            return;
        if (!file.exists() || !file.isFile()) {
            ResultHelper.send(1, "file not exist", result);
            return;
        }
        // The MIME type is taken from the file extension, and text/plain is used when none is
        // known.
        String mime = getMimeType(file.toString());
        if (TextUtils.isEmpty(mime)) {
            mime = "text/plain";
        }
        Uri contentUri = FileUtils.getUri(ctx, file);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        shareIntent.setType(mime);
        String err = "";
        try {
            // Status 0 only means the chooser was started, not that the user finished sharing.
            ctx.startActivity(Intent.createChooser(shareIntent, ctx.getString(R.string.share_title)));
        } catch (Exception e) {
            err = e.getMessage();
            e.printStackTrace();
        }
        ResultHelper.send(!TextUtils.isEmpty(err) ? 1 : 0, err, result);
    }

    /**
     * 获取文件大小
     */
    public void size(JSONObject args, PluginActivity ctx, Callback result) {
        File source;
        if ((source = resolveFileFromObject(ctx, args, result)) == null)
            return;
        // Missing paths and directories both report "0" with status 0, the same as an empty file.
        ResultHelper.send(0, "" + (source.exists() && source.isFile() ? source.length() : 0), result);
    }

    /**
     * 获取文件绝对路径
     */
    public void toAbsolute(JSONObject args, PluginActivity ctx, Callback result) {
        File source;
        if ((source = resolveFileFromObject(ctx, args, result)) == null)
            return;
        // Sends the resolved absolute path, whether or not anything exists there.
        ResultHelper.send(0, source.toString(), result);
    }

    /**
     * 获取文件Uri
     */
    public void toUri(JSONObject args, PluginActivity ctx, Callback result) {
        File source;
        if ((source = resolveFileFromObject(ctx, args, result)) == null)
            return;
        ResultHelper.send(0, Uri.fromFile(source).toString(), result);
    }

    /**
     * 文件解压缩
     */
    public void unzip(JSONObject args, PluginActivity ctx, Callback result) {
        File source;
        if ((source = resolveFileFromObject(ctx, args, result)) == null)
            return;

        if (!source.exists() || !source.isFile()) {
            ResultHelper.send(1, "zip file not exist", result);
            return;
        }
        File des;
        // A null callback keeps resolveFile silent, so the caller gets "missing destination
        // directory" instead of the generic invalid-path text.
        if ((des = resolveFileFromKey(ctx, args, null, "d")) == null) {
            ResultHelper.send(1, "missing destination directory", result);
            return;
        }
        // An existing regular file at the destination is rejected. An existing directory is
        // reused, and extracted entries overwrite files with the same names.
        if (des.exists() && des.isFile()) {
            ResultHelper.send(1, "destination file is exist", result);
            return;
        }
        if (!des.exists())
            des.mkdirs();
        ZipFile file = null;
        String err = "";
        try {
            file = new ZipFile(source);
            // An encrypted archive needs "pwd". The early return still runs the finally block, so
            // the ZipFile is closed.
            if (file.isEncrypted()) {
                String password = args.optString("pwd");
                if (TextUtils.isEmpty(password)) {
                    ResultHelper.send(1, "missing password", result);
                    return;
                }
                file.setPassword(password.toCharArray());
            }
            List<FileHeader> fileHeaderList = file.getFileHeaders();
            if (fileHeaderList != null) {
                byte[] buff = new byte[1024 * 256];
                int readLen;
                File outf;
                for (FileHeader fileHead : fileHeaderList) {
                    // Each entry name is resolved relative to des, including any folders it
                    // contains.
                    outf = new File(des, fileHead.getFileName());
                    // Each entry is checked before anything is written for it. A name such as
                    // "../x" that resolves outside des aborts extraction with an IOException,
                    // which is reported as the error; entries already extracted remain on disk.
                    if (!isInsideDirectory(des, outf)) {
                        throw new IOException("invalid zip entry: " + fileHead.getFileName());
                    }
                    if (fileHead.isDirectory()) {
                        if (!outf.exists()) {
                            outf.mkdirs();
                        }
                        continue;
                    }
                    if (outf.getParentFile() != null && !outf.getParentFile().exists()) {
                        outf.getParentFile().mkdirs();
                    }
                    try (InputStream is = file.getInputStream(fileHead);
                         OutputStream os = new FileOutputStream(outf)) {
                        // The loop ends when read returns -1; a read of zero bytes simply repeats.
                        while ((readLen = is.read(buff, 0, buff.length)) >= 0) {
                            os.write(buff, 0, readLen);
                        }
                        os.flush();
                    }
                }
            }
            // The archive is closed here and again in finally, where an exception from the second
            // close is ignored.
            file.close();
        } catch (Exception e) {
            err = e.getMessage();
            e.printStackTrace();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception ignored) {
                }
            }
        }
        ResultHelper.send(!TextUtils.isEmpty(err) ? 1 : 0, err, result);
    }

    /**
     * 写入二进制文件，若原文件存在则直接覆盖
     */
    public void writeBinary(JSONObject jsonObject, PluginActivity callbackContext, Callback fsResult) {
        // The "a" value is decoded as Base64 and replaces any existing content.
        File file;
        if ((file = resolveFileFromObject(callbackContext, jsonObject, fsResult)) == null)
            return;
        // boolean append true 追加 false 重写
        writeFile(file, jsonObject.optString("a"), true, fsResult, false);
    }

    /**
     * 写入字符串，若原文件存在则直接覆盖
     */
    public void writeText(JSONObject jsonObject, PluginActivity callbackContext, Callback fsResult) {
        // The "a" value replaces any existing content as text.
        File file;
        if ((file = resolveFileFromObject(callbackContext, jsonObject, fsResult)) == null)
            return;
        // boolean append true 追加 false 重写
        writeFile(file, jsonObject.optString("a"), false, fsResult, false);
    }

    /**
     * The prefix that readBinary and readText compare against File.toString to detect paths inside
     * the app's assets.
     */
    private final String assetPrefix = "/android_asset/";

    /**
     * Hashes the file in 64 KiB chunks with the named MessageDigest algorithm and sends the digest
     * as lowercase hex. It is shared by md5, sha1 and sha256.
     */
    private void computeHash(JSONObject jsonObject, PluginActivity callbackContext, Callback fsResult, String algorithm) {
        File file;
        if ((file = resolveFileFromObject(callbackContext, jsonObject, fsResult)) == null)
            return;

        if (!file.exists() || !file.isFile()) {
            ResultHelper.send(1, "file not exist", fsResult);
            return;
        }

        // An empty file is reported as an error rather than returning the digest of zero bytes.
        if (file.length() == 0) {
            ResultHelper.send(1, "file is empty", fsResult);
            return;
        }
        try {
            MessageDigest digester = MessageDigest.getInstance(algorithm);
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] bytes = new byte[65536];
                int readCount;
                while ((readCount = fis.read(bytes)) > 0) {
                    digester.update(bytes, 0, readCount);
                }
            }
            byte[] digest = digester.digest();
            StringBuilder ret = new StringBuilder();
            // Each byte becomes two hex digits. b & 0xFF maps byte -1 to 255, which gives "ff",
            // and 0x0A gives "a", which is padded to "0a". MD5 yields 32 characters, SHA-1 40 and
            // SHA-256 64.
            for (byte b : digest) {
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() < 2) {
                    ret.append(0);
                }
                ret.append(hex);
            }
            ResultHelper.send(0, ret.toString(), fsResult);
        } catch (Exception e) {
            e.printStackTrace();
            // A read failure or an unsupported algorithm name is reported with the exception
            // message.
            ResultHelper.send(1, e.getMessage(), fsResult);
        }
    }

    /**
     * @param file     目标文件
     * @param data     数据
     * @param isBase64 数据是否为 base64 编码的二进制内容
     * @param isAppend true 追加，false 覆盖原文件；文件不存在会自动创建
     */
    private void writeFile(File file, String data, boolean isBase64, Callback fsResult, boolean isAppend) {
        // A null file returns without sending any result.
        if (file == null)
            return;


        // Missing parent folders are created so that opening the stream can succeed.
        if (file.getParentFile() != null && !file.getParentFile().exists())
            file.getParentFile().mkdirs();

        String error = "";
        if (isBase64) {
            try {
                // An invalid Base64 string throws IllegalArgumentException, reported like a write
                // error.
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                try (FileOutputStream out = new FileOutputStream(file, isAppend)) {
                    out.write(bytes);
                    out.flush();
                }
            } catch (IOException | IllegalArgumentException e) {
                error = e.getMessage();
                e.printStackTrace();
            }
        } else {
            // FileWriter encodes with the default charset. When isAppend is false the file is
            // truncated first.
            try (FileWriter fileWriter = new FileWriter(file, isAppend)) {
                fileWriter.write(data);
                fileWriter.flush();
            } catch (IOException e) {
                error = e.getMessage();
                e.printStackTrace();
            }
        }
        // Status 0 with an empty message means the write succeeded.
        ResultHelper.send(!TextUtils.isEmpty(error) ? 1 : 0, error, fsResult);
    }

    /*
    解析file对象
     */
    private File resolveFile(Context ctx, String path, Callback result) {
        // Sends the invalid-path message only when a callback is given. Callers that pass null
        // report the failure their own way.
        File file = FileUtils.resolvePath(ctx, path);
        if (file == null && result != null)
            ResultHelper.send(1, ctx.getString(R.string.path_invalid), result);
        return file;
    }

    /*
    解析file对象
     */
    private File resolveFileFromObject(Context ctx, JSONObject args, Callback result) {
        // "s" is the key that holds the source path in every argument object.
        return resolveFileFromKey(ctx, args, result, "s");
    }

    /*
    解析file对象
     */
    private File resolveFileFromKey(Context ctx, JSONObject args, Callback result, String key) {
        return resolveFile(ctx, args.optString(key), result);
    }

    /*
    判断文件是否位于目录内
     */
    private boolean isInsideDirectory(File dir, File target) throws IOException {
        // Canonical paths resolve ".", ".." and symbolic links, so the comparison uses real
        // locations.
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        // Appending the separator stops a sibling from matching. Base "/data/out" gives the prefix
        // "/data/out/", so "/data/outside/a" fails while "/data/out/a" passes; a target equal to
        // base also counts as inside.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /*
    获取文件Mime类型
     */
    private String getMimeType(String filePath) {
        String type = "";
        // An extension such as "PDF" is lowercased before lookup. When no type is found, the
        // result may be empty or null, and callers then fall back to text/plain.
        String ext = MimeTypeMap.getFileExtensionFromUrl(filePath);
        if (!TextUtils.isEmpty(ext)) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        }
        return type;
    }

    /*
    文件下载完成，自动打开新的文件
     */
    private void openDownloadedFile(PluginActivity callbackContext, DownloadParams downParams, Boolean completed) {
        // openFile is given a null callback here, so this path sends no result of its own.
        if (completed) {
            openFile(callbackContext, downParams.path, null);
        }
    }

    /*
    通知权限监听
     */
    private void onPermissionResult(DownloadTask task, Boolean success, Boolean granted) {
        // 有任务监听之后再放进队列
        DownloadDispatcher.getInstance().enqueue(task, downloader);
    }

    /*
    使用系统程序打开文件
     */
    private String openFile(PluginActivity callbackContext, String path, Callback fsResult) {
        File file;
        if ((file = resolveFile(callbackContext, path, fsResult)) == null)
            return null;

        // openFile returns null after it has already sent an error. It returns "" after a
        // successful launch, and the exception message when the launch fails.
        if (!file.exists() || !file.isFile()) {
            ResultHelper.send(1, "file not exist", fsResult);
            return null;
        }
        String mime = getMimeType(file.toString());
        if (TextUtils.isEmpty(mime)) {
            mime = "text/plain";
        }
        // 获取文件Uri
        Uri contentUri = FileUtils.getUri(callbackContext, file);
        // 声明intent，使用系统程序查看文件
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the viewer start as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(contentUri, mime);
        String err = "";
        try {
            // Read permission on the URI is granted before the launch. An exception from either
            // step becomes the returned message.
            FileUtils.grantUriPermission(callbackContext, contentUri, intent);
            callbackContext.startActivity(intent);
        } catch (Exception e) {
            err = e.getMessage();
            e.printStackTrace();
        }
        return err;
    }

    // registering the task and listener
    private static class DownloadDispatcher {
        /**
         * The holder class is initialised on the first getInstance call, and JVM class
         * initialisation creates the single dispatcher exactly once, even across threads.
         */
        private static class InstanceHolder {
            private static final DownloadDispatcher INSTANCE = new DownloadDispatcher();
        }

        static DownloadDispatcher getInstance() {
            return InstanceHolder.INSTANCE;
        }

        /**
         * One UnifiedListenerManager is shared by all Fs instances, because the dispatcher is
         * static.
         */
        private final UnifiedListenerManager manager;

        DownloadDispatcher() {
            manager = new UnifiedListenerManager();
        }

        void enqueue(DownloadTask task, DownloadListener downloader) {
            // The manager sends this task's events to the given listener; the DownloadObserver is
            // the only listener passed here.
            manager.enqueueTaskWithUnifiedListener(task, downloader);
        }
    }
}
