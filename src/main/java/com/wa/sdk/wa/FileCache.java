/*
 * Disk cache of serialized objects with least-recently-accessed eviction. create makes sure the
 * directory exists and is writable, then the constructor rebuilds the in-memory index from files
 * with the "Cache_" prefix. put serializes a Serializable object into a file named from its class
 * and hash code, indexes it, and trims the oldest entries past maxSize; getEldest and removeEldest
 * work on the head of the index. cacheMap is shared by all of these, and put, getEldest,
 * removeEldest and loadIndex lock on it.
 */
package com.wa.sdk.wa;

import com.wa.sdk.common.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 基于文件的对象缓存
 */
public class FileCache {

    
    /**
     * The prefix matches buildFileName, so loadIndex picks up only files named the way put names
     * them.
     */
    private static final FilenameFilter cacheFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith("Cache_");
        }
    };
    /**
     * 已缓存文件目录
     */
    private final File cacheDir;
    /**
     * 已缓存文件的索引，key为文件名称，value为文件绝对路径
     */
    private final Map<String, String> cacheMap = Collections.synchronizedMap(new LinkedHashMap<>(32, 0.75F, true));


    /**
     * Compared with currentSize after each put; setMaxSize changes it but does not trim by itself.
     */
    private int maxSize = 20;// 缓存文件最大总数量
    /**
     * Mirrors cacheMap.size(), refreshed after each add or removal.
     */
    private int currentSize = 0;// 当前已经缓存的文件数量

    
    /**
     * Returns null when the path cannot be made into a writable directory; a failed mkdirs is
     * caught only through that check.
     */
    public static FileCache create(File fileCacheDir) {
        if (!fileCacheDir.exists()) {
            fileCacheDir.mkdirs();
        }
        if (!fileCacheDir.isDirectory() || !fileCacheDir.canWrite()) {
            return null;
        }
        return new FileCache(fileCacheDir);
    }

    private FileCache(File cacheDir) {
        this.cacheDir = cacheDir;
        //加载目录中已有的缓存文件索引
        loadIndex();
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    
    /**
     * Evicts from the head of the access-ordered map, the least recently accessed entry, and
     * deletes its file. At most 4 go per call: with maxSize 20 and 26 entries, a put makes 27 and
     * trims to 23, and the next put makes 24 and trims to 20.
     */
    private void trimToSize() {
        int trimCount = 0;
        while (trimCount < 4 && currentSize > maxSize) {//每次最多移除4个最旧的文件
            final Map.Entry<String, String> eldest = cacheMap.entrySet().iterator().next();
            File eldestFile = new File(eldest.getValue());
            cacheMap.remove(eldest.getKey());
            eldestFile.delete();
            currentSize = cacheMap.size();

            ++trimCount;
            LogUtil.d("WA_INTERFACE_4.6.0", "flushCache - Removed cache file, " + eldestFile);
        }
    }

    /**
     * 把对象序列化写入缓存目录
     */
    public void put(Object o) {
        synchronized (cacheMap) {
            // The key is the class simple name plus hashCode, so another object with the same
            // class name and hash counts as already cached and is not written.
            String key = buildFileName(o);
            Object cache = cacheMap.get(key);
            if (cache != null) {
                return;
            }

            try {
                File cacheFile = new File(cacheDir, key);
                String cacheFileAbsPath = cacheFile.getAbsolutePath();
                // A non-Serializable object returns false and leaves the index unchanged; an
                // IOException is logged and also leaves it unchanged.
                if (writeFile(o, cacheFileAbsPath)) {//写入成功后加入索引
                    addEntry(key, cacheFileAbsPath);
                    trimToSize();
                    LogUtil.i("WA_INTERFACE_4.6.0", "Add an object to cache: " + cacheFileAbsPath);
                }
            } catch (IOException e) {
                LogUtil.e("WA_INTERFACE_4.6.0", "Error in put object to file : " + LogUtil.getStackTrace(e));
            }
        }
    }


    private static String buildFileName(Object cache) {
        return "Cache_" + cache.getClass().getSimpleName() + "@" + cache.hashCode() + ".cache";
    }


    /**
     * The argument goes straight to readFile as a file path, not an index key; read or
     * class-resolution failures are logged and give null.
     */
    public Object get(String key) {
        try {
            return readFile(key);
        } catch (IOException | ClassNotFoundException e) {
            LogUtil.e("WA_INTERFACE_4.6.0", "Read object from file error: " + key + "\n" + LogUtil.getStackTrace(e));
        }
        return null;
    }

  
    /**
     * Reads the head entry's file without removing it and without changing access order, since the
     * iterator is used instead of cacheMap.get.
     */
    public Object getEldest() {
        synchronized (cacheMap) {
            if (cacheMap.isEmpty()) {
                return null;
            }
            Map.Entry<String, String> eldest = cacheMap.entrySet().iterator().next();
            return get(eldest.getValue());
        }
    }

    /**
     * 移除最旧的缓存
     */
    public void removeEldest(boolean deleteFile) {
        // With deleteFile false only the index entry is dropped and the file stays on disk, so a
        // later loadIndex lists it again.
        synchronized (cacheMap) {
            if (cacheMap.isEmpty()) {
                return;
            }
            Map.Entry<String, String> eldest = cacheMap.entrySet().iterator().next();
            removeEntry(eldest.getKey(), deleteFile);
        }
    }

    /**
     * 索引add
     */
    private void addEntry(String key, String value) {
        cacheMap.put(key, value);
        currentSize = cacheMap.size();
    }

    /**
     * 扫全文件夹更新索引
     */
    public void loadIndex() {
        // Entries follow the order of listFiles, which is unspecified, so eviction order among
        // preloaded files is arbitrary; running it again replaces entries of the same name instead
        // of duplicating them.
        if (cacheDir == null || !cacheDir.exists() || !cacheDir.isDirectory()) {
            return;
        }
        synchronized (cacheMap) {
            File[] cacheFiles = cacheDir.listFiles(cacheFileFilter);
            if (cacheFiles != null) {
                for (File cacheFile : cacheFiles) {
                    addEntry(cacheFile.getName(), cacheFile.getAbsolutePath());
                }
            }
        }
    }

    private boolean writeFile(Object target, String targetPath) throws IOException {
        // Returns false instead of throwing, so put skips such objects without logging an error.
        if (!(target instanceof Serializable)) {
            return false;
        }

        ObjectOutputStream objectOut = null;
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(targetPath);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(target);
        } finally {
            // Closing the object stream also closes the file stream; the second close covers the
            // case where the ObjectOutputStream constructor threw.
            if (objectOut != null) {
                objectOut.close();
            }
            if (fileOut != null) {
                fileOut.close();
            }
        }
        return true;
    }


    private Object readFile(String value) throws IOException, ClassNotFoundException {
        ObjectInputStream objectIn = null;
        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(new File(value));
            objectIn = new ObjectInputStream(fileIn);
            return objectIn.readObject();
        } finally {
            if (objectIn != null) {
                objectIn.close();
            }
            if (fileIn != null) {
                fileIn.close();
            }
        }
    }

    /**
     * 移除索引entry
     */
    private void removeEntry(String key, boolean deleteFile) {
        // The path is read before the key is removed; currentSize changes only when the key
        // existed.
        if (cacheMap.containsKey(key)) {
            String cachePath = cacheMap.get(key);
            cacheMap.remove(key);
            if (deleteFile) {
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
            }
            currentSize = cacheMap.size();
        }
    }

}
