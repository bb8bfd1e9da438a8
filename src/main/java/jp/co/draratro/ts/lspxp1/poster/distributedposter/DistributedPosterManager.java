/*
 * Moves a distributed poster from a web server to the projector. Thumbnails and zip archives are
 * downloaded over HTTP, with redirects followed by hand and partial zip downloads resumed by byte
 * range. The zip is then decrypted and extracted flat into a private folder, its playlist.json is
 * parsed, and the image and BGM files are uploaded through a PosterCoordinator and attached to the
 * poster's group. Poster state is kept in DistributedPosterDatabase, and ids waiting for removal
 * from the projector are kept in DistributedPosterPrefs. A single cancelled flag, set through
 * setCancel, is polled by the download, extract, decrypt and upload steps, and coordinator calls
 * rely on ensureCoordinator having connected first.
 */
package jp.co.draratro.ts.lspxp1.poster.distributedposter;

import app.ble.BleCommandDefs.BleCommandType;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.crypto.DecryptException;
import app.crypto.FileDecryptor;
import app.log.Logger;
import app.util.AppHelper;
import app.util.DeviceAddressStore;
import app.util.WifiMonitor;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.draratro.ts.lspxp1.poster.common.json.DistributedPosterPlaylist;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;
import jp.co.draratro.ts.lspxsdk.models.PosterContent;
import jp.co.draratro.ts.lspxsdk.models.SettingsStorage;
import jp.co.draratro.ts.lspxsdk.models.StorageOverflowException;

/**
 * Each instance holds its own coordinator connection and cancel flag, so the cancel flag only
 * affects work running on the same instance.
 */
public class DistributedPosterManager {
    /**
     * Static and package-visible, so every instance and other classes in the package can serialize
     * edits to the removed-id list in DistributedPosterPrefs through this one monitor.
     */
    static final Object lock = new Object();
    private static final String logTag = "jp.co.draratro.ts.lspxp1.poster.distributedposter.c";
    private final Context context;
    /**
     * Connected lazily by ensureCoordinator and reused afterwards. postDownload and the fetch
     * helpers use it directly, so they depend on an earlier successful ensureCoordinator call.
     */
    private PosterCoordinator coordinator;
    /**
     * Read inside the copy loops and between steps without synchronization. Setting it stops work
     * at the next check rather than at once.
     */
    private boolean cancelled = false;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public DistributedPosterManager(Context context) {
        this.context = context;
    }

    /**
     * DBからポスター情報取得
     *
     * @param posterId ポスターID
     * @return ポスター情報
     */
    public DistributedPoster getDistributedPosterInfoFromDb(String posterId) {

        DistributedPosterDatabase database = DistributedPosterDatabase.getInstance(context);

        return database.getPoster(posterId);
    }


    /**
     * DBからポスター情報一覧取得
     *
     * @return ポスター情報
     */
    public List<DistributedPoster> getDistributedPosterInfoListFromDb() {

        DistributedPosterDatabase database = DistributedPosterDatabase.getInstance(context);

        return database.getAllPosters();
    }


    /**
     * PosterCoordinatorと接続して有効であるか判断
     *
     * @return PosterCoordinator Wifi接続時に有効 以外は無効
     */
    private boolean ensureCoordinator() {
        // Without Wi-Fi the method reports false at once, even when a coordinator object is
        // already held.
        if (!WifiMonitor.isWifiConnected(context)) {
            return false;
        }

        // まだ coordinator に接続されていなければ接続
        if ((coordinator == null) || coordinator.isClosed()) {
            // 登録されたProjectorがわからないときは接続しない
            String projId = DeviceAddressStore.getDeviceAddress(context);
            // When no projector address is stored, no connection is attempted, and the return
            // value reflects whatever coordinator object is already held.
            if (!TextUtils.isEmpty(projId)) {
                coordinator = PosterCoordinator.connect(projId, AppHelper.isAtLeastVersion2(context));
            }
        }

        return (coordinator != null);
    }

    /**
     * 指定したポスターのサムネイルをダウンロード
     *
     * @param posterId   ポスターID
     * @param initialUrl サムネイルURL
     * @return ファイル名
     * @throws IOException 取得エラー
     */
    String downloadThumbnail(String posterId, String initialUrl) throws IOException {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        DataOutputStream outputStream = null;
        // ファイル名
        String fileName = null;

        try {
            // Thumbnails are always fetched from offset 0, so no Range header is sent.
            connection = openRedirectingConnection(initialUrl, 0);
            String contentType = connection.getHeaderField("Content-Type");
            // Only PNG and JPEG are accepted, and the chosen extension follows the header. For
            // example, poster id "42" with image/png is saved as "thumbnail_42.png", the prefix
            // that cleanupAllDownloads later deletes by.
            if (!contentType.equals("image/png") && !contentType.equals("image/jpeg")) {
                Logger.error(logTag, "Unexpected Content-Type (Expected image/png or image/jpeg) : " + contentType);
                throw new IOException("wrong content type");
            }

            // ファイルを作成
            fileName = "thumbnail_" + posterId;
            fileName += contentType.equals("image/png") ? ".png" : ".jpg";
            // MODE_PRIVATE truncates any earlier thumbnail with the same name, so a repeated
            // download replaces it.
            outputStream = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));

            inputStream = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int size;
            while (-1 != (size = inputStream.read(buffer))) {
                outputStream.write(buffer, 0, size);
            }
        } finally {
            if (null != outputStream) {
                outputStream.close();
            }
            if (null != inputStream) {
                inputStream.close();
            }
            if (null != connection) {
                connection.disconnect();
            }
        }

        return fileName;
    }

    /**
     * 配信サーバからポスターのZipファイルをダウンロード
     *
     * @param posterId ポスターID
     * @param initialUrl ポスターURL
     * @param listener プログレスリスナー
     * @param registeredSize 登録サイズ
     * @return ダウンロードしたファイル名
     * @throws IOException 取得エラー
     */
    public String getZipFileFromUrl(String posterId, String initialUrl, ProgressListener listener,
                             long registeredSize) throws IOException {

        Logger.debug(logTag, "getZipFileFromUrl start");

        String downloadFileName = "DownloadPoster_" + posterId + ".zip";
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        DataOutputStream outputStream = null;
        // The partial zip in the app files folder is the resume point. Its length becomes the
        // start offset of the Range request.
        File zipFile = new File(context.getFilesDir(), downloadFileName);

        long downloadedSize = 0;
        if (zipFile.exists() && (zipFile.length() != 0)) {
            downloadedSize = zipFile.length();
        }

        // A file whose length already equals the registered size is treated as complete without
        // any network access. With a registered size of 0 and no file present, the method also
        // returns at once.
        if (downloadedSize == registeredSize) {
            Logger.debug(logTag, "   already downloaded");
            return downloadFileName;
        }

        long downloadedTotalSize;
        Logger.debug(logTag, "   downloadFile " + downloadFileName + "(" + downloadedSize + ")");

        try {
            // Passing the current file length makes openRedirectingConnection add "bytes=N-" on
            // every hop, so the server may answer with only the remainder.
            connection = openRedirectingConnection(initialUrl, downloadedSize);

            // content type check
            String contentType = connection.getHeaderField("Content-Type");
            if (!contentType.equals("application/zip")) {
                Logger.error(logTag, "Unexpected Content-Type (Expected application/zip) : " + contentType);
                throw new IOException("wrong content type");
            }

            // get contents.length
            long expectedLength = 0;
            String lengthString = connection.getHeaderField("Content-Length");
            if (!TextUtils.isEmpty(lengthString)) {
                // The header is parsed as an int, so the remaining length must fit in int range.
                expectedLength = Integer.parseInt(lengthString);
            }

            // With a Range request, Content-Length is the size of the remainder. A remainder of
            // zero is taken as done. A missing header leaves expectedLength at 0.
            if (!TextUtils.isEmpty(lengthString) && (0 == expectedLength)) {
                Logger.debug(logTag, "already downloaded !");
                return downloadFileName;
            }

            // start download
            if (HttpURLConnection.HTTP_PARTIAL != connection.getResponseCode()) {
                downloadedSize = 0;
            }
            if (0 != downloadedSize) {
                outputStream = new DataOutputStream(new FileOutputStream(zipFile, true));
            } else {
                outputStream = new DataOutputStream(new FileOutputStream(zipFile));
            }
            inputStream = connection.getInputStream();

            byte[] buffer = new byte[4096];
            int size;
            // Progress is reported on a 0 to 50 scale. For example, with 1000 bytes on disk and a
            // Content-Length of 3000, the total is 4000, and after 1000 more bytes progress is
            // 2000 * 50 / 4000 = 25.
            downloadedTotalSize = expectedLength + downloadedSize;

            while (-1 != (size = inputStream.read(buffer))) {
                outputStream.write(buffer, 0, size);
                downloadedSize += size;
                if (0 != downloadedTotalSize) {
                    listener.setProgress((int) (downloadedSize * 50f / downloadedTotalSize));
                }
                // Cancelling leaves the partial zip on disk, so a later call resumes from its
                // length.
                if (cancelled) {
                    Logger.debug(logTag, "canceled zip download");
                    break;
                }
            }
        } finally {
            if (null != outputStream) {
                outputStream.close();
            }
            if (null != inputStream) {
                inputStream.close();
            }
            if (null != connection) {
                connection.disconnect();
            }
        }

        // The same file name is returned whether the download finished or was cancelled. Callers
        // must check isCancelled to tell the two apart.
        return downloadFileName;
    }



    /**
     * 指定したURLからテキストを取得
     *
     * @param initialUrl 配信サーバのDownloadURL
     * @return 取得したテキスト
     * @throws IOException 処理例外
     */
    String downloadText(String initialUrl) throws IOException {
        HttpURLConnection connection = null;
        InputStream inputStream = null;

        try {
            connection = openRedirectingConnection(initialUrl, 0);
            inputStream = connection.getInputStream();
            // ストリームをテキストに変換
            return readStreamToString(inputStream);
        } finally {
            if (null != inputStream) {
                inputStream.close();
            }
            if (null != connection) {
                connection.disconnect();
            }
        }
    }


    /**
     * 指定したURLに接続し、リダイレクトを自前で処理する（最大5回）
     *
     * @param url        DownloadURL
     * @param startRange 取得データ開始offset
     * @return 接続
     * @throws IOException 接続エラー、または200/206以外の応答
     */
    private HttpURLConnection openRedirectingConnection(String url, long startRange) throws IOException {

        URL sendUrl = null;
        boolean redirect;
        int responseCode;
        int redirectCount = 0;
        HttpURLConnection connection;

        // The process network binding is applied before the first connection, so every hop of the
        // redirect chain uses it.
        AppHelper.applyNetworkBinding(context);

        sendUrl = new URL(url);
        connection = (HttpURLConnection) sendUrl.openConnection();
        connection.setRequestMethod("GET");
        // Redirects are followed here rather than by HttpURLConnection, so the Range header can be
        // set again on each new request.
        connection.setInstanceFollowRedirects(false);
        if (0 != startRange) {
            connection.setRequestProperty("Range", String.format(Locale.US, "bytes=%d-", startRange));
        }
        connection.connect();

        responseCode = connection.getResponseCode();
        // Only 301 and 302 count as redirects, and each one opens a fresh connection to the
        // Location header.
        do {
            redirect = (HttpURLConnection.HTTP_MOVED_PERM == responseCode) || (HttpURLConnection.HTTP_MOVED_TEMP == responseCode);
            if (redirect) {
                redirectCount++;
                // On the sixth redirect the loop exits while the response code is still 301 or
                // 302, so the status check below disconnects and throws.
                if (5 < redirectCount) {
                    break;
                }
                sendUrl = new URL(connection.getHeaderField("Location"));
                connection.disconnect();

                connection = (HttpURLConnection) sendUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(false);
                if (0 != startRange) {
                    connection.setRequestProperty("Range", String.format(Locale.US, "bytes=%d-", startRange));
                }
                connection.connect();

                responseCode = connection.getResponseCode();
            }
        } while ((HttpURLConnection.HTTP_MOVED_PERM == responseCode) || (HttpURLConnection.HTTP_MOVED_TEMP == responseCode));

        // Every status other than 200 and 206 fails, including redirect codes that are not
        // followed, such as 303 and 307. The connection is closed before throwing, so the caller
        // owns a connection only on success.
        if ((HttpURLConnection.HTTP_OK != responseCode) &&
                (HttpURLConnection.HTTP_PARTIAL != responseCode)) {
            connection.disconnect();
            throw new IOException("Invalid");
        }

        return connection;
    }

    /**
     * ストリームを文字列に変換する
     *
     * @param stream データ取得ストリーム
     * @return 文字列
     * @throws IOException 読み込み例外
     */
    private String readStreamToString(InputStream stream) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            // readLine strips line terminators, so multi-line text comes back as one line with no
            // separators.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }

    /**
     * Zipファイルをダウンロードフォルダに解凍
     *
     * @param zipFileName ファイル名
     * @return 解凍したファイル名の一覧
     * @throws IOException 解凍エラー
     */
    public List<String> unZip(String zipFileName) throws IOException {
        List<String> fileList = new ArrayList<>();

        // Returns an empty list without touching disk when already cancelled.
        if (cancelled) {
            return fileList;
        }
        Logger.debug(logTag, "unZip start");

        // The folder name is the zip name with ".zip" removed, e.g. "DownloadPoster_7.zip" becomes
        // "DownloadPoster_7". deleteUnzippedFiles and cleanupDownloadedFiles derive the same name.
        String unzipDirName = zipFileName.replace(".zip", "");
        File directory = new File(context.getFilesDir(), unzipDirName);
        // An existing folder counts as a finished extraction. Its current file names are returned
        // without checking them against the archive.
        if (directory.exists()) {
            Logger.debug(logTag, "already unzipped");
            // すでに解凍されている場合は既存のファイル名を返す
            File[] subDirectoryFileList = directory.listFiles();
            if (subDirectoryFileList != null) {
                for (File directoryFile : subDirectoryFileList) {
                    fileList.add(directoryFile.getName());
                }
            }
            return fileList;
        }

        // If the folder cannot be created, the method logs and returns an empty list rather than
        // throwing.
        boolean result = directory.mkdir();
        if (result) {
            String absolutePath = context.getFilesDir().getAbsolutePath();

            ZipInputStream is;
            try {
                is = new ZipInputStream(new FileInputStream(absolutePath + File.separator + zipFileName));
            } catch (FileNotFoundException e) {
                Logger.debug(logTag, "file not found : " + zipFileName);
                // Removes the folder just created, so a later call does not take the empty folder
                // as an earlier extraction.
                deleteUnzippedFiles(zipFileName);
                return fileList;
            }
            DataOutputStream outputStream = null;
            try {
                while (true) {
                    ZipEntry zipentry = is.getNextEntry();
                    if (null == zipentry) {
                        break;
                    }

                    // A cancel seen between entries deletes everything extracted so far and
                    // returns an empty list, so no half-extracted folder remains.
                    if (cancelled) {
                        Logger.debug(logTag, "unZip canceled");
                        deleteUnzippedFiles(zipFileName);
                        fileList.clear();
                        break;
                    }

                    // Directory entries are skipped because the extraction is flat: only files are
                    // written.
                    if (zipentry.isDirectory()) {
                        is.closeEntry();
                        continue;
                    }

                    String fileName = zipentry.getName();
                    Logger.debug(logTag, " extracted File " + fileName);

                    // Backslash separators are converted first, so Windows-style paths are
                    // flattened too. For example, "img\\01.jpg" becomes "img/01.jpg", and getName
                    // below keeps only "01.jpg".
                    if (fileName.contains("\\")) {
                        fileName = fileName.replaceAll("\\\\", File.separator);
                    }
                    File file = new File(fileName);

                    byte[] buffer = new byte[4096];
                    int size;
                    try {
                        // Each file is written straight under the unzip folder by its last name
                        // component. Entries with the same name in different folders overwrite one
                        // another and are listed twice.
                        outputStream = new DataOutputStream(new FileOutputStream(new File(directory.getPath(),
                                file.getName())));
                        while (-1 != (size = is.read(buffer))) {
                            outputStream.write(buffer, 0, size);
                        }
                    } catch (Throwable e) {
                        if (null != outputStream) {
                            outputStream.close();
                        }
                        is.closeEntry();
                        throw e;
                    }
                    outputStream.close();
                    is.closeEntry();
                    fileList.add(file.getName());
                }
            } catch (IOException e) {
                deleteUnzippedFiles(zipFileName);
                throw e;
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
                is.close();
            }

        } else {
            Logger.error(logTag, "can not create directory : " + directory.getAbsolutePath());
        }

        return fileList;
    }

    /**
     * 画像ファイルをアップロードして配信ポスターグループに追加
     *
     * @param poster   ポスター情報
     * @param fileName フォルダ名
     * @param title    ファイル名
     * @param listener 進捗リスナー
     * @return ファイルサイズ
     * @throws IOException
     */
    public long uploadAndAddImageFile(DistributedPoster poster, String fileName, String title,
                                      PosterCoordinator.ProcessingProgressListener listener) throws IOException {

        Logger.debug(logTag, "uploadAndAddImageFile");

        if (!ensureCoordinator()) {
            throw new IOException();
        }

        // fileName is the unzip folder and title is the file inside it. The title is also stored
        // as the uploaded content's title.
        File readFile = new File((context.getFilesDir() + "/" + fileName), title);
        // The local size is read before uploading and is returned to the caller for progress
        // accounting. It is 0 if the file is missing.
        long fileSize = readFile.length();
        // Every image is sent with the image/jpeg type, whatever its extension.
        PosterContent content = coordinator.addContentFixPriority(readFile, "image/jpeg", listener);
        if (content == null) {
            throw new DistributedPosterException();
        }

        content.title = title;
        // The title is pushed to the projector before the content is attached to the group.
        coordinator.updateContent(content);
        Logger.debug(logTag, "uploaded id[" + content.id + "]");
        Logger.debug(logTag, "uploaded title[" + content.title + "]");

        ArrayList<String> contentIds = new ArrayList<>();
        contentIds.add(content.id);
        coordinator.addImageContentToDistributedPosterGroup(poster.getId(), contentIds);

        // The cancel check comes after the content is attached, so a cancelled upload still leaves
        // this file added to the poster group.
        if (cancelled) {
            throw new DistributedPosterCancelledException();
        }

        return fileSize;
    }

    /**
     * BGMファイルをアップロードして配信ポスターグループに追加
     *
     * @param poster   ポスター情報
     * @param fileName フォルダ名
     * @param bgmFile  ファイル名
     * @param listener 進捗リスナー
     * @return ファイルサイズ
     * @throws IOException
     */
    public long uploadAndAddBgmFile(DistributedPoster poster, String fileName, String bgmFile,
                                    PosterCoordinator.ProcessingProgressListener listener) throws IOException {
        Logger.debug(logTag, "uploadAndAddBgmFile");

        if (!ensureCoordinator()) {
            throw new IOException();
        }

        // Same flow as uploadAndAddImageFile, but sent as audio/mpeg and attached as group BGM.
        File readFile = new File((context.getFilesDir() + "/" + fileName), bgmFile);
        long fileSize = readFile.length();
        PosterContent content = coordinator.addContentFixPriority(readFile, "audio/mpeg", listener);
        if (content == null) {
            throw new DistributedPosterException();
        }

        content.title = bgmFile;
        coordinator.updateContent(content);
        Logger.debug(logTag, "uploaded id[" + content.id + "]");
        Logger.debug(logTag, "uploaded title[" + content.title + "]");

        ArrayList<String> contentIds = new ArrayList<>();
        contentIds.add(content.id);
        coordinator.addBgmContentToDistributedPosterGroup(poster.getId(), contentIds);

        // As with images, the BGM content is already in the group when cancellation is reported.
        if (cancelled) {
            throw new DistributedPosterCancelledException();
        }

        return fileSize;
    }

    /**
     * Deletes every thumbnail and, for each file ending in ".zip", both that zip and its
     * extraction folder. A throwaway instance is created only to reach the instance cleanup
     * methods.
     */
    static void cleanupAllDownloads(Activity activity) {
        DistributedPosterManager distributedPosterManager = new DistributedPosterManager(activity);

        for (String fileName : activity.fileList()) {
            if (fileName.startsWith("thumbnail_")) {
                activity.deleteFile(fileName);
            } else if (fileName.endsWith(".zip")) {
                distributedPosterManager.cleanupDownloadedFiles(fileName);
            }
        }
    }

    /**
     * The file name is the zip name. Its folder name is derived inside deleteUnzippedFiles, and an
     * empty name does nothing.
     */
    public void cleanupDownloadedFiles(String fileName) {
        Logger.debug(logTag, "cleanupDownloadedFiles : " + fileName);
        if (!TextUtils.isEmpty(fileName)) {
            // 解凍フォルダを削除
            deleteUnzippedFiles(fileName);
            // zipファイルを削除
            context.deleteFile(fileName);
        }
    }

    /**
     * Returns null when there is no current BLE connection or when the query raises BleError.
     */
    public SocAppState getSocAppByBle() {
        BleConnection bleConnection = BleConnector.getCurrentConnection();
        SocAppState socAppState = null;

        if (null != bleConnection) {
            try {
                socAppState = bleConnection.getSocIfs().getAppState();
            } catch (BleError error) {
                // 取得できなかった場合は null を返す
            }
        }
        return socAppState;
    }

    /**
     * The parameter is used as the folder name as is, with no ".zip" stripped. When it is not a
     * directory, listFiles gives null and the required size is 0.
     */
    public long checkProjectorFreeStorage(String zipFileName) throws IOException {

        Logger.debug(logTag, "checkProjectorFreeStorage");

        if (!ensureCoordinator()) {
            throw new IOException();
        }

        // プロジェクターの残容量チェック
        SettingsStorage slideshowStorageState = coordinator.getSlideshowStorageState();
        if (slideshowStorageState == null) {
            throw new IOException();
        }

        Logger.debug(logTag, " projector space : " + slideshowStorageState.avail);

        long requireSize = 0;
        File directory = new File(context.getFilesDir(), zipFileName);
        File[] subDirectoryFileList = directory.listFiles();
        if (subDirectoryFileList != null) {
            // Only the files directly in the folder are summed, which matches the flat layout
            // unZip produces.
            for (File directoryFile : subDirectoryFileList) {
                requireSize += directoryFile.length();
                Logger.debug(logTag, " size : " + directoryFile.length());
            }
        }

        Logger.debug(logTag, " extracted files total size : " + requireSize);

        // Throws when the projector's available space is below the total, e.g. avail 500 with
        // files totalling 600. Equal sizes pass.
        if (slideshowStorageState.avail < requireSize) {
            throw new StorageOverflowException();
        }

        return requireSize;
    }

    public void decryptZipFile(String encryptFileName, String zipFileName) throws IOException, DecryptException {

        Logger.debug(logTag, "decryptZipFile");

        String folderPath = context.getFilesDir().getPath() + "/";

        if (cancelled) {
            return;
        }

        // The presence of the output file is the marker that decryption already finished. The
        // failure path below keeps that marker reliable.
        File decryptedFile = new File(folderPath + zipFileName);
        // すでにdecrypt済みか判断
        if (decryptedFile.exists()) {
            Logger.debug(logTag, "  already decrypted");
        } else {
            try {
                FileDecryptor.decryptFile(folderPath + encryptFileName, folderPath + zipFileName);
                Logger.debug(logTag, "  decrypt completed");
            } catch (DecryptException | IOException e) {
                Logger.debug(logTag, "  decrypt failed");
                // 途中で抜けたファイルで後で展開などに使わないようdeleteをする
                if (!decryptedFile.delete()) {
                    Logger.debug(logTag, "  decrypt delete failed");
                }
                throw e;
            }
        }
    }

    /**
     * ダウンロード完了後の処理。削除予定でなければ転送済みに更新し、削除予定ならプロジェクタから削除する
     *
     * @param distributedPoster 配信ポスター
     * @param posterFolderName  フォルダ名
     * @throws IOException 更新時のIO例外
     */
    public void postDownload(Activity activity, DistributedPoster distributedPoster, String posterFolderName) throws IOException {
        // Ids in this list are posters the user asked to remove, so a finished transfer for one of
        // them is deleted from the projector instead of being marked done.
        List<String> savedIdList = DistributedPosterPrefs.loadRemovedIds(context);

        if (!savedIdList.contains(distributedPoster.getId())) {
            // 転送済みに切り替え
            distributedPoster.setDistributeState(DistributedPoster.DistributeState.COMPLETED);
            updateDistributedPosterInfoDbEntry(distributedPoster);
            // The local state is written first, then the projector is told the poster folder is
            // done.
            coordinator.updateDistributedPoster(distributedPoster.getId(), posterFolderName, "done");
        } else if (savedIdList.contains(distributedPoster.getId())) {
            removeDistributedPoster(activity, distributedPoster.getId());
        }
    }



    /**
     * 配信ポスターを1つプロジェクタから削除する
     *
     * @param id           配信ID
     */
    private void removeDistributedPoster(Activity activity, final String id) {
        // The callback runs when the deleter reports a result. Only success removes the id from
        // prefs, so an id whose delete failed stays listed and is retried by
        // deleteDistributedPosterFromProjector.
        DistributedPosterDeleter.DeleteListener deleteListener = new DistributedPosterDeleter.DeleteListener() {
            @Override
            public void onNoticeDeleteContentsSuccess() {
                Logger.debug(logTag, "removeDistributedPosterContent Success");
                synchronized (lock) {
                    DistributedPosterPrefs.removeId(context, id);
                }
            }

            @Override
            public void onNotifyBleError(BleCommandType command, BleError error) {
                Logger.debug(logTag, "removeDistributedPosterContent Error");
            }
        };

        // Only the id matters to the deleter here. The other constructor arguments are fixed
        // literals, nulls and zeros.
        DistributedPoster poster = new DistributedPoster(id, "2000-01-01", "2000-01-01",
                null, null, null, null, 0, 0, 0, 0L);
        DistributedPosterDeleter deleter = new DistributedPosterDeleter(activity, deleteListener);
        deleter.deleteContents(poster);
    }

    /**
     * 削除予定として保存されているポスターのうち、サーバー側で削除済みになっていないものをプロジェクターから削除する。
     *
     * @param existIdMap サーバーに残っているポスターの状態
     */
    public void deleteDistributedPosterFromProjector(Activity activity, Map<String, String> existIdMap) {
        Logger.debug(logTag, "deleteDistributedPosterFromProjector");
        // A null map means the server state is unknown, so nothing is deleted.
        if (existIdMap == null) {
            return;
        }

        List<String> deleteIdList = DistributedPosterPrefs.loadRemovedIds(context);
        if (deleteIdList.isEmpty()) {
            return;
        }

        Logger.debug(logTag, "list " + deleteIdList);


        for (String idToDelete : deleteIdList) {
            // Every saved id is removed from the projector unless the server map marks it
            // "deleted". Ids absent from the map are removed too.
            if (!(existIdMap.containsKey(idToDelete) && existIdMap.get(idToDelete).equals("deleted"))) {
                removeDistributedPoster(activity, idToDelete);
            }
        }
    }

    /**
     * Only the distribute state is written, as its numeric value, keyed by poster id.
     */
    public void updateDistributedPosterInfoDbEntry(DistributedPoster poster) {
        Logger.debug(logTag, "update Status(" + poster.getDistributeState() + ") ");
        DistributedPosterDatabase database = DistributedPosterDatabase.getInstance(context);
        database.setStatus(poster.getId(), poster.getDistributeState().getValue());
    }

    public void updateDistributedPosterInfoDbEntryIsDisplayed(String posterId, boolean isDisplayed) {
        Logger.debug(logTag, "update isDisplayed(" + (isDisplayed ? 1 : 0) + ") ");
        DistributedPosterDatabase database = DistributedPosterDatabase.getInstance(context);
        database.setDisplayed(posterId, isDisplayed);
    }

    public void updateDistributedPosterInfoDbEntryIsExpired(String posterId, boolean isExpired) {
        Logger.debug(logTag, "update isExpired(" + (isExpired ? 1 : 0) + ") ");
        DistributedPosterDatabase database = DistributedPosterDatabase.getInstance(context);
        database.setExpired(posterId, isExpired);
    }

    /**
     * 解凍したファイルとフォルダの削除
     *
     * @param unzipDirName zipファイル名
     */
    private void deleteUnzippedFiles(String unzipDirName) {
        Logger.debug(logTag, "deleteUnzippedFiles");
        // Empty names are ignored, so cleanupDownloadedFiles and unZip can pass a name without
        // checking it.
        if (TextUtils.isEmpty(unzipDirName)) {
            Logger.debug(logTag, " zipFileName is null");
            return;
        }

        // フォルダ名をセット
        unzipDirName = unzipDirName.replace(".zip", "");
        File unzippedFolder = new File(context.getFilesDir(), unzipDirName);

        // Files are deleted one by one before the folder itself, because File.delete only removes
        // empty directories. A failed file delete is logged and also makes the folder delete fail.
        if (unzippedFolder.isDirectory() && unzippedFolder.exists()) {
            File[] fileList = unzippedFolder.listFiles();
            if (fileList != null) {
                for (File file : fileList) {
                    if (file.exists()) {
                        if (file.delete()) {
                            Logger.debug(logTag, "  delete " + file.getName());
                        } else {
                            Logger.error(logTag, "  delete failed " + file.getName());
                        }
                    }
                }
            }

            // フォルダを削除
            if (unzippedFolder.delete()) {
                // do nothing
            } else {
                Logger.error(logTag, "  delete failed " + unzippedFolder.getName());
            }

        } else {
            Logger.debug(logTag, " zipFileName is not ZIP file name");
        }
    }

    /**
     * Does not stop work by itself. Each long-running step polls the flag and ends at its next
     * check.
     */
    public void setCancel(boolean cancel) {
        Logger.debug(logTag, "canceled " + cancel);
        cancelled = cancel;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean checkLocalStorage(DistributedPoster distributedPoster) {

        // Measures free bytes on the device data partition, where the app files folder lives.
        String path = Environment.getDataDirectory().getAbsolutePath();
        StatFs stat = new StatFs(path);
        long totalStorage = stat.getAvailableBytes();

        // 空き容量をZipサイズの3.1倍と比較
        return (totalStorage <= distributedPoster.getZipFileSize() * 3.1F);
    }

    public DistributedPosterPlaylist getPlaylistFromJsonFile(String posterFolderName) throws IOException {

        DistributedPosterPlaylist playlistData;

        Gson gson = new Gson();

        InputStream inputStream = null;
        InputStreamReader streamReader;
        BufferedReader bufferedReader;
        String line;
        StringBuilder builder;

        String json;

        try {
            // The playlist is read from the extraction folder, so unZip must have run first.
            inputStream = new FileInputStream(context.getFilesDir() + "/" + posterFolderName + "/" + "playlist.json");
            builder = new StringBuilder();
            streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);

            bufferedReader = new BufferedReader(streamReader);
            // Line breaks are dropped while joining, which JSON parsing tolerates.
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            json = builder.toString();
        } finally {
            if (null != inputStream) {
                inputStream.close();
            }
        }

        Type type = new TypeToken<DistributedPosterPlaylist>() {
        }.getType();
        playlistData = gson.fromJson(json, type);

        List<String> contentNameList = new ArrayList<>();
        if (playlistData.content != null) {
            // Each playlist path is cut to its last name component, to match the flat names unZip
            // writes. For example, "img/01.jpg" becomes "01.jpg", and a path with no separator
            // stays whole.
            for (String contentPath : playlistData.content) {
                int index = contentPath.lastIndexOf(File.separatorChar);
                Logger.debug(logTag, "file " + contentPath.substring(index + 1));
                contentNameList.add(contentPath.substring(index + 1));
            }

            // The name list has the same length as the source array, so toArray fills and returns
            // that same array.
            playlistData.content = contentNameList.toArray(playlistData.content);
        }

        List<String> bgmNameList = new ArrayList<>();
        if (playlistData.bgm != null) {
            for (String bgmPath : playlistData.bgm) {
                int index = bgmPath.lastIndexOf(File.separatorChar);
                Logger.debug(logTag, "bgm  " + bgmPath.substring(index + 1));
                bgmNameList.add(bgmPath.substring(index + 1));
            }
            // BGM paths are trimmed the same way, so they match the flattened extracted files.
            playlistData.bgm = bgmNameList.toArray(playlistData.bgm);
        }
        return playlistData;
    }

    /**
     * Assumes the projector's group already holds the first N playlist entries, where N is the
     * number of ids the projector reports. Their local sizes are summed as already uploaded, and
     * the playlist is trimmed to the rest.
     */
    public long checkUploadedContents(DistributedPosterPlaylist playList, DistributedPoster poster, String fileName) {

        List<String> localImageList = fetchImageContentList(poster);
        String zipFileName = fileName;

        long uploadedImageSize = 0;
        long uploadedBgmSize = 0;

        if (playList.content != null && localImageList.size() != 0) {
            for (int i = 0; i < localImageList.size(); i++) {
                // The entries are indexed by position, so the playlist order must match the upload
                // order. For example, with 5 images and 2 ids reported, files 0 and 1 are summed
                // and content keeps the last 3 entries.
                File readFile = new File(context.getFilesDir() + "/" + zipFileName, playList.content[i]);
                uploadedImageSize += readFile.length();
            }
            // アップロード済みのコンテンツをプレイリストから除く
            playList.content = Arrays.copyOfRange(playList.content, localImageList.size(), playList.content.length);
        }

        List<String> localBgmList = fetchBgmContentList(poster);
        if (playList.bgm != null && localBgmList.size() != 0) {
            for (int i = 0; i < localBgmList.size(); i++) {
                File readFile = new File(context.getFilesDir() + "/" + zipFileName, playList.bgm[i]);
                uploadedBgmSize += readFile.length();
            }
            // アップロード済みのコンテンツをプレイリストから除く
            playList.bgm = Arrays.copyOfRange(playList.bgm, localBgmList.size(), playList.bgm.length);
        }
        return (uploadedImageSize + uploadedBgmSize);
    }

    private List<String> fetchImageContentList(DistributedPoster poster) {
        // Uses coordinator directly, so ensureCoordinator must already have succeeded on this
        // instance.
        List<String> contentIdList = coordinator.getDistributedPosterImageContentList(poster.getId());

        Logger.debug(logTag, " content Id : " + contentIdList.toString());
        return contentIdList;
    }

    private List<String> fetchBgmContentList(DistributedPoster poster) {
        // Same as fetchImageContentList, but for BGM ids. The list size is what
        // checkUploadedContents uses to skip uploaded BGM files.
        List<String> contentIdList = coordinator.getDistributedPosterBgmContentList(poster.getId());

        Logger.debug(logTag, " content Id : " + contentIdList.toString());
        return contentIdList;
    }

}
