/*
 * Keeps a disk cache of files downloaded by URL, in a directory next to the app's files directory.
 * An index file records, per entry, the URL, the relative path, the expiry in Unix seconds, the
 * size and a CRC32. Initialize must run first: it creates the directory and loads the index into
 * cacheFileInfoList, which lookups and updates guard with synchronized. getFile hands work to a
 * new thread that serves a still-valid, intact cached file. Otherwise the thread marks the entry
 * as in progress in memory and downloads it through ValdelixHttpClient. The response callbacks
 * write the file, update the entry and rewrite the index, and each save first drops entries whose
 * file is missing or expired.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.CRC32;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpResponseHandler;

/**
 * キャッシュ管理クラス.
 *
 */
public class StorageFileManager {

    private static final boolean _debug = false;

    public static boolean IsDebug() {
        return _debug;
    }

    private static final String _cachePath = "/ValdelixCacheDir/";
    private static final String _cacheControlFile = "cacheindex.txt";

    private static String _cacheDirPath = null;
    /**
     * Guards the cache operations: each returns early, returns false or null, or reports
     * VALDELIX_NEED_TO_INITIALIZE while this is false.
     */
    private static boolean _isInitialized = false;

    /**
     * キャッシュの状態.<br>
     *
     * @return boolean true=初期化完了(キャッシュが利用可能)、false=未初期化(キャッシュが利用不可能)
     */
    public static boolean isInitialized() {
        return _isInitialized;
    }

    private static long _cacheExpireTerm = 864000l; // 10日間

    /**
     * キャッシュの有効期限の設定.<br>
     * デフォルト＝10日間。<br>
     *
     * @param expireTerm 有効期間の秒数
     */
    public static void setCacheExpireTerm(long expireTerm) {
        // The term is read only when a download succeeds, so a new value applies to files fetched
        // afterwards; entries already in the index keep their expiry.
        _cacheExpireTerm = expireTerm;
    }

    /**
     * キャッシュ保存ディレクトリの取得.<br>
     *
     * @return String キャッシュ保存ディレクトリ
     */
    public static String getCacheDirPath() {
        return _cacheDirPath;
    }

    private static final StorageFileManager instance = new StorageFileManager();

    /**
     * new をすることはできません.<br>
     *
     * @return StorageFileManager StorageFileManagerオブジェクトと返す。
     */
    public static StorageFileManager getInstance() {
        return instance;
    }

    /**
     * Every member is static, so the single instance carries no state of its own.
     */
    private StorageFileManager() {
    }

    /**
     * キャッシュの初期化.<br>
     * getFile() を利用する前に必ず呼ぶこと。<br>
     */
    public static void Initialize() {

        // A second call does nothing, so the index is loaded from disk only once.
        if (_isInitialized) {
            return;
        }

        Context context = ValdelixSettings.getContext();

        // Without a context nothing is set and _isInitialized stays false, so a later call can try
        // again.
        if (context == null) {
            return;
        }

        // The cache dir is a sibling of the files dir: "/data/data/app/files" gives
        // "/data/data/app/ValdelixCacheDir". File drops the trailing separator, so other paths
        // append "/".
        File dir = new File(context.getFilesDir().getParent() + _cachePath);
        LogUtils.debug("StorageFileManager path:" + context.getFilesDir().getParent() + _cachePath);
        _cacheDirPath = dir.getPath();

        if (!dir.exists()) {
            dir.mkdirs();
            LogUtils.debug("########## StorageFileManager Dir Create. ##########");
        }

        // Set before loadCacheFileInfo, which returns at once unless the cache is marked
        // initialized.
        _isInitialized = true;

        loadCacheFileInfo(); // あらかじめメタ情報をロード
    }

    /**
     * キャッシュのファイル保存ディレクトリを取得.<br>
     *
     * @return String キャッシュのファイル保存ディレクトリ
     */
    public static String getCacheDir() {
        // Returns the same field as getCacheDirPath.
        return _cacheDirPath;
    }

    //////////////////////////////////////////////////////////////
    // 以下、キャッシュ制御用情報

    public static class CacheFileInfo {
        public String cacheFilePath = "path";
        public String originalUrl = "url";
        /**
         * Besides a Unix time, the code stores -1 to mark a download in progress and 0 after a
         * failed one; the next prune treats 0 as expired.
         */
        public long expirationTime = 0l; // 期限秒数で指定(UNIXTIME)
        public long fileSize = 0l;
        /**
         * Decimal form of CRC32.getValue() over the file bytes, compared as a string in
         * getFile_main.
         */
        public String checksum = "sum";
    }

    /**
     * Shared index, guarded by synchronizing on the list object; loadCacheFileInfo points this
     * field at a new list.
     */
    private static List<CacheFileInfo> cacheFileInfoList = new ArrayList<CacheFileInfo>();

    /**
     * Builds one index line of five fields separated by "::". A "::" inside the URL or path is
     * first replaced by "%_:_:_%", so the split in parseCacheFileInfo still yields five parts; a
     * path "a::b" is stored as "a%_:_:_%b". The numbers and checksum are digits and need no
     * escaping.
     */
    private static String formatting(CacheFileInfo cfi) {
        return cfi.originalUrl.replaceAll("::", "%_:_:_%") +
            "::" +
            cfi.cacheFilePath.replaceAll("::", "%_:_:_%") +
            "::" +
            cfi.expirationTime +
            "::" +
            cfi.fileSize +
            "::" +
            cfi.checksum;
    }

    private static CacheFileInfo parseCacheFileInfo(String cfiLine) {
        String[] items = cfiLine.split("::");
        // A line that does not split into exactly five parts is skipped by returning null; the
        // escape is undone only after splitting.
        if (items.length != 5) {
            return null;
        }
        String oUrl = items[0].replaceAll("%_:_:_%", "::");
        String fPath = items[1].replaceAll("%_:_:_%", "::");

        CacheFileInfo ret = new CacheFileInfo();
        ret.originalUrl = oUrl;
        ret.cacheFilePath = fPath;
        ret.expirationTime = Long.parseLong(items[2]);
        ret.fileSize = Long.parseLong(items[3]);
        ret.checksum = items[4];

        return ret;
    }

    private static void loadCacheFileInfo() {

        if (!StorageFileManager.isInitialized()) {
            return;
        }

        List<CacheFileInfo> infoList = new ArrayList<CacheFileInfo>();

        // The lock is taken on the list that is in place on entry, and the field is then pointed
        // at the new infoList.
        synchronized (cacheFileInfoList) {

            File file = new File(getCacheDirPath() + "/" + _cacheControlFile);

            // With no readable index file, such as on first run, the cache starts empty.
            if (!file.canRead()) {
                cacheFileInfoList = infoList;
                return;
            }

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    CacheFileInfo info = parseCacheFileInfo(line);
                    if (info != null) {
                        infoList.add(info);
                    }
                }

            } catch (IOException e) {
                LogUtils.printStackTrace(e);
            }

            cacheFileInfoList = infoList;

            // Entries read from disk are pruned at once, deleting files whose expiry has passed.
            checkFileExistedOrExpired();
        }
    }

    private static boolean saveCacheFileInfo() {
        if (!StorageFileManager.isInitialized()) {
            return false;
        }

        // Pruning runs before writing, so entries with missing or expired files never reach the
        // index file. The only caller, updateCacheFileInfo, holds the list's lock at this point.
        // FileOutputStream truncates the file, so the index is rewritten in full, and an
        // IOException returns false.
        checkFileExistedOrExpired();

        File file = new File(getCacheDirPath() + "/" + _cacheControlFile);
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)))) {

            // 1件ずつ1行で保存する
            for (ListIterator<CacheFileInfo> iterator = cacheFileInfoList.listIterator(); iterator.hasNext();) {
                CacheFileInfo info = iterator.next();

                writer.write(formatting(info));
                writer.newLine();
            }

        } catch (IOException e) {
            return false;
        }

        return true;
    }

    private static void checkFileExistedOrExpired() {

        // Stored expiries are Unix seconds, so the current time is converted to match.
        long now = (new Date()).getTime() / 1000l;
        for (ListIterator<CacheFileInfo> iterator = cacheFileInfoList.listIterator(); iterator.hasNext();) {
            CacheFileInfo info = iterator.next();

            // キャッシュが存在しているかチェック
            if (!checkStorageFile("/" + info.cacheFilePath)) {
                // checkStorageFile prepends the cache directory. A missing file drops the entry
                // whatever its expiry, including entries holding -1 or 0.
                LogUtils.debug("########## cacheFile not exists : " + getCacheDirPath() + "/" + info.cacheFilePath);
                iterator.remove();
                continue;
            }

            // 存在した際の有効期限切れチェック
            if (info.expirationTime >= 0) {
                // Negative values, such as -1 for in-progress downloads, skip this check. With now
                // = 1,700,000,000, an entry stored with 0 after a failure is past due, so its file
                // is deleted and the entry removed. A failed delete is only logged; the entry is
                // removed either way.
                if (info.expirationTime < now) {
                    LogUtils.debug("########## cacheFile expired : " + getCacheDirPath() + "/" + info.cacheFilePath);
                    File cacheFile = new File(getCacheDirPath() + "/" + info.cacheFilePath);
                    try {
                        if (cacheFile.delete()) {
                            LogUtils.debug("########## cacheFile expired file deleted : " + getCacheDirPath() + "/" + info.cacheFilePath);
                        } else {
                            LogUtils.debug("########## cacheFile expired file delete unknown error : " + getCacheDirPath() + "/" + info.cacheFilePath);
                        }
                    } catch (SecurityException se) {
                        LogUtils.debug("########## cacheFile expired file delete security error : " + getCacheDirPath() + "/" + info.cacheFilePath);
                    }
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Inserts or replaces an entry keyed by cacheFilePath. The first entry with the same path and
     * URL is replaced in place. Later entries with that path and URL, and entries with that path
     * but another URL, are removed. Entries with the same URL under another path are left alone.
     * If nothing was replaced, _info is appended. With saveImmediately false, the change
     * stays in memory only.
     */
    private static boolean updateCacheFileInfo(CacheFileInfo _info, boolean saveImmediately) {
        if (!StorageFileManager.isInitialized()) {
            return false;
        }

        boolean found = false;

        synchronized (cacheFileInfoList) {
            for (ListIterator<CacheFileInfo> iterator = cacheFileInfoList.listIterator(); iterator.hasNext();) {
                CacheFileInfo info = iterator.next();
                if (_info.cacheFilePath.equals(info.cacheFilePath)) {
                    if (_info.originalUrl.equals(info.originalUrl)) {
                        if (!found) {
                            iterator.set(_info);
                            found = true;
                            LogUtils.debug("########## cacheInfo found : " + getCacheDirPath() + "/" + info.cacheFilePath + "(" + info.originalUrl + ")");
                        } else {
                            iterator.remove(); // キャッシュファイルパスがかぶっているデータの削除
                            LogUtils.debug("########## cacheInfo remove (duplicate) : " + getCacheDirPath() + "/" + info.cacheFilePath + "(" + info.originalUrl + ")");
                        }
                    } else {
                        iterator.remove(); // 異なるURL間でキャッシュファイルパスがかぶってしまったデータの削除
                        LogUtils.debug("########## cacheInfo remove (deferent url) : " + getCacheDirPath() + "/" + info.cacheFilePath + "(" + info.originalUrl + ")");
                    }
                }
            }
            if (!found) {
                cacheFileInfoList.add(_info);
                LogUtils.debug("########## cacheInfo add : " + getCacheDirPath() + "/" + _info.cacheFilePath + "(" + _info.originalUrl + ")");
            }

            if (saveImmediately) {
                return saveCacheFileInfo();
            }
            return true;
        }
    }

    //////////////////////////////////////////////////////////////
    // 以下、キャッシュ取得用コールバック用
    public interface StorageManagerHandler {
        /**
         * resourcePath is the cache directory joined by "/" with the entry's stored relative path.
         */
        public void onFinished(String originalUrlPath, String resourcePath);

        public void onFailed(String url, Exception e);
    }

    //////////////////////////////////////////////////////////////
    // 以下、キャッシュ取得用メソッド

    /**
     * キャッシュ状態の取得.
     * @param url キャッシュを取得するURL
     * @param path キャッシュのリソースが保存されている場所のパス
     * @param handler Handler
     */
    public static void getFile(String url, String path, StorageManagerHandler handler) {

        // A null url or path fails on the caller's thread with VALDELIX_PARAMETER_ERROR, before
        // any thread is started.
        if ((url == null) || (path == null)) {
            LogUtils.debug("########## (getFile) url or path are null. url = " + url + " , path = " + path);
            if (handler != null) {
                handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            }
            return;
        }

        // Copies are captured for the worker thread. handler is passed on as given and may be
        // null, in which case no callback is made.
        final String _url = new String(url);
        final String _path = new String(path);

        // All later work, including callbacks on the cached-file path, runs on this new thread
        // rather than the caller's.
        Thread thread = new Thread(() -> getFile_main(_url, _path, handler));
        thread.start();
    }

    private static void getFile_main(final String url, final String path, final StorageManagerHandler handler) {

        // Initialization is checked on the worker thread, so this failure callback arrives off the
        // caller's thread.
        if (!StorageFileManager.isInitialized()) {
            if (handler != null) {
                handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return;
        }

        // The lookup matches by URL only. The path argument locates the file read below, while
        // onFinished reports the entry's stored cacheFilePath.
        CacheFileInfo cfi = cacheFileExists(url);
        if (cfi != null) {
            // 別のスレッドでレスポンス取得中の場合は、ExpirationTimeに-1が設定されている。
            // その場合は少し待ってから再取得する。
            if (cfi.expirationTime == -1) {
                // For an in-progress entry the thread sleeps 3 milliseconds, then continues to the
                // download below rather than reading the cache.
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                }
            } else if (cfi.expirationTime > (new Date()).getTime() / 1000l) {
                // Reached only while the stored expiry is still in the future. An entry with 0, or
                // a past time not yet pruned, falls through to a fresh download.
                LogUtils.debug("########## CACHEPATH : " + StorageFileManager.getCacheDirPath() + "/" + path);
                File file = new File(StorageFileManager.getCacheDirPath() + "/" + path);
                if (file.exists() && file.canRead()) {
                    // Reads one byte per call through this one-byte buffer into baos; afterwards
                    // the buffer is replaced by the whole file contents.
                    byte[] bytes = new byte[1];

                    try (FileInputStream fis = new FileInputStream(file)) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int readCount = 0;
                        while ((readCount = fis.read(bytes)) > 0) {
                            baos.write(bytes, 0, readCount);
                        }
                        baos.close();
                        bytes = baos.toByteArray();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    CRC32 crc = new CRC32();
                    crc.update(bytes, 0, bytes.length);

                    // The cached file is served only if its length equals the recorded fileSize
                    // and its CRC32, in decimal, equals the stored checksum. Otherwise control
                    // falls through and the file is downloaded again.
                    if ((file.length() != cfi.fileSize) || !String.valueOf(crc.getValue()).equals(cfi.checksum)) {
                        LogUtils.debug("########## cache file broken : " + StorageFileManager.getCacheDirPath() + "/" + path);
                    } else {
                        if (handler != null) {
                            handler.onFinished(cfi.originalUrl, StorageFileManager.getCacheDirPath() + "/" + cfi.cacheFilePath);
                        }
                        return;
                    }
                } else {
                    LogUtils.debug("########## cache file not exists : " + StorageFileManager.getCacheDirPath() + "/" + path);
                }
            }
        }

        // Each callback reports to handler, then records the outcome with updateCacheFileInfo(...,
        // true). That call replaces the in-progress entry for this path and URL and rewrites the
        // index.
        ValdelixHttpResponseHandler asyncHttpResponseHandler = new ValdelixHttpResponseHandler() {


            @Override
            protected void onSuccess(String content) {

                // A text response is handled as an error: handler gets VALDELIX_UNEXPECTED_ERROR
                // and the entry is stored with expiry 0. The save that follows then deletes any
                // file at path and drops the entry.
                LogUtils.debug("########## Error: successed response not equals byte");
                if (handler != null) {
                    handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                }
                CacheFileInfo cacheFileInfo = new CacheFileInfo();
                cacheFileInfo.originalUrl = url;
                cacheFileInfo.cacheFilePath = path;
                cacheFileInfo.expirationTime = 0l; // 期限切れとして追加
                updateCacheFileInfo(cacheFileInfo, true);
            }

            @Override
            protected void onFailure(Throwable error, String content) {
                // Recorded the same way as in onSuccess, with VALDELIX_NETWORK_ERROR reported to
                // handler.
                if (handler != null) {
                    handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NETWORK_ERROR));
                }

                CacheFileInfo cacheFileInfo = new CacheFileInfo();
                cacheFileInfo.originalUrl = url;
                cacheFileInfo.cacheFilePath = path;
                cacheFileInfo.expirationTime = 0l; // 期限切れとして追加
                updateCacheFileInfo(cacheFileInfo, true);
            }

            @Override
            protected void onSuccessBin(byte[] bin) {
                // The CRC32 is taken over the received bytes, the same value getFile_main later
                // recomputes over the file before serving it.
                CRC32 crc = new CRC32();
                crc.update(bin, 0, bin.length);

                File file = new File(StorageFileManager.getCacheDirPath() + "/" + path);
                // Missing subdirectories in path are created under the cache directory before the
                // file is opened.
                File targetPath = file.getParentFile();
                if (!targetPath.exists()) {
                    targetPath.mkdirs();
                }

                boolean written = true;
                try (FileOutputStream os = new FileOutputStream(file)) {
                    os.write(bin);
                    os.flush();
                } catch (FileNotFoundException e) {
                    written = false;
                    if (handler != null) {
                        handler.onFailed(url, e);
                    }
                } catch (IOException e) {
                    written = false;
                    if (handler != null) {
                        handler.onFailed(url, e);
                    }
                }

                CacheFileInfo cacheFileInfo = new CacheFileInfo();
                cacheFileInfo.originalUrl = url;
                cacheFileInfo.cacheFilePath = path;
                // Unix seconds plus the term. With now = 1,700,000,000 and the default 864000, the
                // entry expires at 1,700,864,000. A file that could not be written is recorded as
                // expired, as in onFailure.
                cacheFileInfo.expirationTime = written ? (new Date()).getTime() / 1000l + _cacheExpireTerm : 0l;
                // fileSize is taken from the file on disk after writing, and it is compared with
                // file.length() when the file is next served.
                cacheFileInfo.fileSize = file.length();
                cacheFileInfo.checksum = String.valueOf(crc.getValue());
                updateCacheFileInfo(cacheFileInfo, true);

                // handler hears of success only after the index has been rewritten; on a write
                // error it was already given onFailed above.
                if (written && handler != null) {
                    handler.onFinished(cacheFileInfo.originalUrl, StorageFileManager.getCacheDirPath() + "/" + cacheFileInfo.cacheFilePath);
                }
            }

        };

        // The in-progress entry is recorded before the request, so a concurrent getFile for the
        // same URL finds expiry -1. Each of the three callbacks replaces this entry, because they
        // match it by path and URL.
        CacheFileInfo temporary_cfi = new CacheFileInfo();
        temporary_cfi.originalUrl = url;
        temporary_cfi.cacheFilePath = path;
        temporary_cfi.expirationTime = -1; // 処理中を意味するExpTime
        // Not saved here; the index is written when a callback saves its final entry.
        updateCacheFileInfo(temporary_cfi, false); // ここはRAM上にだけ書き込む、終了後にSaveされることを期待する

        ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_VALDELIX).get(url, null, false, asyncHttpResponseHandler, true);
    }

    /**
     * 指定URLのキャッシュの存在チェック.<br>
     *
     * @param url チェックしたいURL
     * @return 存在する場合はキャッシュ情報、しない場合は null を返す。
     */
    public static CacheFileInfo cacheFileExists(String url) {
        if (!StorageFileManager.isInitialized()) {
            return null;
        }

        synchronized (cacheFileInfoList) {
            for (ListIterator<CacheFileInfo> iterator = cacheFileInfoList.listIterator(); iterator.hasNext();) {
                CacheFileInfo info = iterator.next();
                // Returns the first entry whose URL equals url, which may be in progress (-1) or
                // not yet pruned; getFile_main inspects expirationTime itself.
                if (info.originalUrl.equals(url)) {
                    return info;
                }
            }
        }

        return null;
    }

    /**
     * ストレージパスの取得.
     * @return キャッシュのリソースが保存されている絶対パス
     */
    public static String getStoragePath() {

        // Unlike getCacheDirPath, this returns the canonical app files directory, not the cache
        // directory beside it. It returns null when there is no context or the path cannot be
        // resolved.
        if (ValdelixSettings.getContext() == null) {
            return null;
        }

        String path = null;
        try {
            path = ValdelixSettings.getContext().getFilesDir().getCanonicalPath();
        } catch (IOException e) {
            LogUtils.printStackTrace(e);
        }
        return path;
    }

    /**
     * キャシュファイルが存在すれば true.<br>
     *
     * @param path 確認対象のパス
     * @return path のファイルが存在する場合は true、しない場合は false を返す。
     */
    public static boolean checkStorageFile(String path) {
        // path is appended directly to the cache directory, so callers pass it with a leading "/",
        // as checkFileExistedOrExpired does.
        return new File(getCacheDirPath() + path).exists();
    }

}
