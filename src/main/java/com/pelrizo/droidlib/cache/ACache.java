package com.pelrizo.droidlib.cache;

import android.content.Context;

import com.pelrizo.droidlib.util.ULog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件缓存：每个key对应应用缓存目录下的一个文件
 */
public class ACache {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final File mCacheDir;

    private ACache(File cacheDir) {
        mCacheDir = cacheDir;
        mCacheDir.mkdirs();
    }

    public static ACache get(Context context) {
        return new ACache(new File(context.getCacheDir(), "ACache"));
    }

    /**
     * Stores the value in the key's file, replacing what was there. A write error is logged.
     */
    public void put(String key, String value) {
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            out.write(value.getBytes(UTF_8));
        } catch (IOException e) {
            ULog.error("ACache.put:" + e);
        }
    }

    /**
     * Returns the stored value, or null when the key has none.
     */
    public String getAsString(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        } catch (IOException e) {
            ULog.error("ACache.getAsString:" + e);
            return null;
        }
        return new String(data, UTF_8);
    }

    /**
     * The file name is the MD5 of the key, so any URL makes a valid name.
     */
    private File file(String key) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF_8));
            return new File(mCacheDir, new BigInteger(1, md5).toString(16));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
