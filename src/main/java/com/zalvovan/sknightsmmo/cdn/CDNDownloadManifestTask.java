/*
 * Turns a JSON CDN configuration into a size and revision report for a patch, without downloading
 * any chunk data. The constructor builds one ManifestInfo per selected directory and starts a
 * polling thread. That thread requests one remote manifest at a time. Each OkHttp response parses
 * that manifest, saves it to the staging folder, compares it with the installed manifest and then
 * moves CurrentManifestKey to the next key, which lets the poller start the next request. When no
 * keys remain, the poller reports disk and download sizes in MB and per-directory revisions
 * through ICDNManifest. Any nonzero errorCode makes the poller report a failure instead.
 */
package com.zalvovan.sknightsmmo.cdn;

import android.util.Log;

import com.zalvovan.sknightsmmo.sdk.ZalvovanS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CDNDownloadManifestTask {
    /**
     * Shared between the polling thread and the OkHttp callback thread. A download starts only
     * when CurrentManifestKey differs from this value, so each key is requested once while the
     * poller keeps looping.
     */
    private volatile String PreviousManifestKey;
    /**
     * Walks manifestList keys in HashMap order, not by the "order" value. It is advanced only
     * inside onResponse, so manifests are processed strictly one after another.
     */
    private Iterator<String> ManifestIterator;
    /**
     * Key of the manifest being fetched or parsed; the empty string means every key has been
     * handled.
     */
    private volatile String CurrentManifestKey;

    /**
     * Highest "revision" custom field seen across the parsed remote manifests.
     */
    private int revision;
    private static final String GAME_BASE = "/ProjectLM/";
    private static final String PATCH_BASE = "/PatchStaging/";
    private static final String PATCH_INSTALL = "Install/";
    private static final String PATCH_TEMP = "Temp/";
    /**
     * Together with cdnBaseURL this forms the prefix of both manifest URLs and chunk URLs.
     */
    private String cdnBaseURL;
    private String cdnURL;
    private String baseLocalPath;
    private OkHttpClient httpClient;
    private long totalStorageSize; //전체 용량
    private long remainStorageSize; //남은용량
    private long predictionDownloadSize; //예측 다운로드 용량
    private long allTargetFileNum; //전체 파일 수
    /**
     * Extra headroom in MB taken from the config and added to the reported "reqdiskspace".
     */
    private int freespaceValue; //여유공간
    /**
     * Names of the files already present in PatchStaging/Temp/. A chunk named
     * "<hash>_<guid>.uchunk" in this list is left out of the download sizes.
     */
    private ArrayList<String> directoryFileList; // 설치 디렉토리 파일 리스트
    private boolean bCompleteAll; //모든 CDN Manifest 작업 완료
    /**
     * Any nonzero value ends the polling loop with a failure callback, whichever thread sets it.
     */
    private volatile int errorCode;
    // ManifestLit 정보
    public HashMap<String, ManifestInfo> manifestList = new HashMap<String, ManifestInfo>();

    /**
     * The Manifesturl argument is parsed as a JSON object, not fetched. On a parse error or an
     * empty selection, cbFunc.onComplete receives a ConfigFileError failure and no thread is
     * started.
     */
    public CDNDownloadManifestTask(String Manifesturl, ICDNManifest cbFunc) {
        try {
            // Language codes are compared as strings against each entry's "order" value, so an
            // optional entry with order 3 is kept only when "3" is in either list.
            ArrayList<String> InstalledLanguagecode = ZalvovanS.getInstance().getInstalledLanguageCode();
            ArrayList<String> SelectedLanguagecode = ZalvovanS.getInstance().getSelectedLanguageList();
            JSONObject jsonobj = new JSONObject(Manifesturl);
            ZalvovanS.getInstance().getCountryCode();
            int downloadtype;
            int order;
            cdnBaseURL = jsonobj.getString("CDNBaseURL");
            cdnURL = jsonobj.getString("CDNURL");
            freespaceValue = jsonobj.getInt("FreeSpace");
            String pFullBaseurl = cdnBaseURL + cdnURL;
            JSONArray jsonarray = jsonobj.getJSONArray("ManifestURL");

            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject obj = jsonarray.getJSONObject(i);
                String name = obj.getString("dir");
                downloadtype = obj.getInt("downloadtype");
                order = obj.getInt("order");
                obj.getString("langname");
                // Entries with downloadtype 2 are skipped unless their language is installed or
                // selected; every other downloadtype is always kept.
                if (downloadtype == 2) { //optional value
                    if (!InstalledLanguagecode.contains(Integer.toString(order)) && !SelectedLanguagecode.contains(Integer.toString(order))) {
                        continue;
                    }
                }
                ManifestInfo mifo = new ManifestInfo();
                //Manifest 정보 설정
                mifo.srcDir = name;
                mifo.order = order;
                mifo.downloadURL = pFullBaseurl + "/" + name + "/" + obj.getString("name");
                // Keyed by "dir", so a later entry with the same dir replaces an earlier one.
                manifestList.put(name, mifo);
            }

        } catch (Exception e) {
            e.printStackTrace();
            errorCode = EBuildPatchInstallError.ConfigFileError.getValue();
            cbFunc.onComplete(sendFail(errorCode));
            return;
        }

        // This is also reached when every entry was an unselected optional language.
        if (manifestList.size() < 1) {
            // 실패
            errorCode = EBuildPatchInstallError.ConfigFileError.getValue();
            cbFunc.onComplete(sendFail(errorCode));
            return;
        }
        // The 10-second timeouts apply to each manifest request.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();

        baseLocalPath = ZalvovanS.getInstance().getBaseDir();

        //디스크 용량 체크
        remainStorageSize = CDNUtil.getAvailableInternalStorageSize();
        totalStorageSize = CDNUtil.getTotalInternalStorageSize();
        predictionDownloadSize = 0;
        allTargetFileNum = 0;
        errorCode = 0;

        //설치 디렉토리 파일 리스트 만듬.
        directoryFileList = CDNUtil.makeInstallDirectoryFiles(baseLocalPath + PATCH_BASE + PATCH_TEMP);

        ManifestIterator = manifestList.keySet().iterator();

        // The list has at least one key here because of the size check above, so next() has an
        // element to return.
        CurrentManifestKey = ManifestIterator.next();
        // Starting with an empty previous key makes the first poll request the first manifest.
        PreviousManifestKey = "";

        // Returns right away; the result arrives later on the polling thread through cbFunc.
        onUpdate(cbFunc);
    }

    /**
     * Fills in the patch list and per-file download sizes for the current manifest, and adds to
     * the shared totals predictionDownloadSize and allTargetFileNum. bPatchProcess is true only
     * when an installed manifest was parsed, which enables chunk-level diffing against installed
     * files. Exceptions are printed and swallowed, so a failure here leaves errorCode unchanged.
     */
    private void CompareManifest(boolean bPatchProcess) {
        try {
            ManifestInfo mTarget = manifestList.get(CurrentManifestKey);
            mTarget.bPatchProcess = bPatchProcess;//패치 프로세스가 만들어 졌는지 확인.
            mTarget.patchListArray = new ArrayList<String>();//패치 비교용 guid 저장
            mTarget.dnSize = 0;
            int nCount = mTarget.remoteManifest.fileManifestList.length();
            // Every file in the remote manifest counts toward "totalfilenum", including files
            // skipped below as up to date.
            allTargetFileNum += (long) nCount;
            for (String s : mTarget.remoteFileList.keySet()) {
                if (mTarget.remoteFileList != null) {
                    DownloadFileInfo remoteInfo = mTarget.remoteFileList.get(s);
                    DownloadFileInfo patchBaseFileInfo = null; //Patch 를 위한 기존 Manifest 정보 (없을수도 있음) 설치버전이 패치의 기준이 됨.
                    DownloadFileInfo installFileInfo = null; //설치 파일 정보 및 PatchList 만들기 위해 사용

                    if (mTarget.installFileList != null) {//설치 manifest 가 아예 없을수도 있음
                        installFileInfo = mTarget.installFileList.get(remoteInfo.fileName); //현재 설치된 파일 정보
                    }
                    //install 정보가 있다면?
                    if (installFileInfo != null) {
                        // The old file is deleted before the existence check below. A deleted file
                        // therefore fails that check, patchBaseFileInfo stays null, and all of its
                        // chunks are counted as needed.
                        if (!installFileInfo.bForceUpdate && remoteInfo.bForceUpdate) { //강제 업데이트 플래그가 true인데 false 라면 파일을 지워준다.
                            String removeFilepath = baseLocalPath + GAME_BASE + installFileInfo.fileName;
                            File removeFile = new File(removeFilepath);
                            removeFile.delete();
                        }
                        //설치 디렉토리에 파일이 있는지 확인
                        if (checkInstallPakSize(remoteInfo, GAME_BASE, false)) {
                            //최신파일로 판정
                            if (installFileInfo.fileHash.equals(remoteInfo.fileHash)) {
                                continue;
                            }
                            patchBaseFileInfo = installFileInfo;
                        }
                    }

                    // After its list is built, the file's totalDownloadSize is added to the
                    // prediction. It is then reduced by the size of any same-named file already in
                    // PatchStaging/Install/ and clamped at zero. Example: 5,000,000 needed with a
                    // 2,000,000-byte staged file leaves a net 3,000,000.
                    if (remoteInfo != null) {
                        if (bPatchProcess && patchBaseFileInfo != null) {
                            makePatchDownloadListForPatch(directoryFileList, mTarget, patchBaseFileInfo, remoteInfo);
                        } else {
                            makePatchDownloadList(directoryFileList, mTarget, remoteInfo);
                        }
                        //예상용량 계산
                        predictionDownloadSize += remoteInfo.totalDownloadSize;
                        //패치용 저장소에 같은 이름의 파일이 있으면 예상용량 재산출
                        checkInstallPakSize(remoteInfo, PATCH_BASE + PATCH_INSTALL, true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds per-chunk maps indexed by each chunk's position j in the file's chunk list. Chunk
     * URLs are filled in only when subDir is non-null; the installed manifest passes null. When
     * retainMap is given, it counts how many times each GUID is referenced across the whole
     * manifest. Returns null when data is null.
     */
    private DownloadFileInfo CreateDownloadFileInfo(ManifestData data, int i, String subDir, HashMap<String, Integer> retainMap) throws JSONException {
        if (data == null) {
            return null;
        }
        DownloadFileInfo nInfo = new DownloadFileInfo();
        JSONObject fileobj = data.fileManifestList.getJSONObject(i);
        nInfo.fileName = fileobj.getString("Filename");//파일 이름
        nInfo.fileHash = fileobj.getString("FileHash");//파일 해시
        nInfo.fileSize = fileobj.getLong("Filesize");//파일 사이즈
        nInfo.chunkParts = fileobj.getJSONArray("FileChunkParts");
        nInfo.maxFileReqCount = nInfo.chunkParts.length();
        // This string is used only when subDir is non-null, which is the same condition that
        // guards the URL below.
        String fileBaseUrl = cdnBaseURL + cdnURL + "/" + subDir;
        JSONObject jsobj;
        nInfo.totalChunkSize = 0;
        String Guid;
        String chunkDir; // 청크경로
        String chunkHash; // 청크 해쉬
        ArrayList<String> uniqueCheckArrayList = new ArrayList();

        //강제 업데이트 여부
        if (data.customFields.has("ForceUpdate")) {
            // ForceUpdate is read from the manifest-level CustomFields, so it applies to every
            // file in that manifest.
            nInfo.bForceUpdate = data.customFields.getBoolean("ForceUpdate");
        }
        for (int j = 0; j < nInfo.maxFileReqCount; j++) {
            jsobj = nInfo.chunkParts.getJSONObject(j); //chunkpart 오브젝트 (guid, offset, filesize 를 가지고 있음)
            Guid = jsobj.getString("Guid"); //guid반환
            nInfo.chunkGUID.put(j, Guid);
            nInfo.chunkFileOffset.put(j, CDNUtil.blobToIntegerLittleEndian(jsobj.getString("Offset")));
            nInfo.chunkFileSize.put(j, CDNUtil.blobToIntegerLittleEndian(jsobj.getString("Size")));
            // The first character of the data-group path is dropped before it becomes part of the
            // chunk URL path.
            chunkDir = data.dataGroupList.getString(Guid).substring(1); //앞의 디렉터리 부분 떼어줌 / 기준 왼쪽에분리
            nInfo.chunkDir.put(j, chunkDir);
            chunkHash = CDNUtil.blobToValue(data.chunkHashList.getString(Guid));
            nInfo.chunkHash.put(j, chunkHash);

            //다운로드 주소 넣는걸 여기서만 돌리면되니까 넣어준다.
            if (subDir != null) { // make상태일경우 넘겨주기위해 주소 수정
                // Example: chunkDir "12", hash "ab", GUID "G1" gives
                // "<base>/<dir>/ChunksV3/12/ab_G1.chunk".
                String url = String.format(fileBaseUrl + "/ChunksV3/%s/%s_%s.chunk", chunkDir, chunkHash, Guid);
                nInfo.chunkFileDownloadURL.put(j, url);
            }

            //전체 다운로드 사이즈
            if (!uniqueCheckArrayList.contains(Guid)) { //중복된 chunk 를 다운받을 필요가 없다. 나중에 다운로드 리스트를 만들때 중복방지용으로 사용함
                // Size comes from the manifest-wide ChunkFilesizeList, and each GUID is counted
                // once per file. For example, chunk list [A, B, A] adds size(A) + size(B).
                nInfo.totalChunkSize += CDNUtil.blobToILongLittleEndian(data.chunkFileSizeList.getString(Guid)); //총 chunk file size
                uniqueCheckArrayList.add(Guid);
            }

            //retain 을 쓸 경우 유효성을 파악하기 위해 몇개 참조 되는지 카운팅해준다.
            if (retainMap != null) {
                // Counting happens outside the uniqueness check, so [A, B, A] in one file plus A
                // in another file gives A a count of 3. A key already mapped to null is left
                // unchanged.
                Integer totalSum;
                if (retainMap.containsKey(Guid)) {
                    totalSum = retainMap.get(Guid);
                    if (totalSum != null) {
                        totalSum += 1;
                    } else {
                        continue;
                    }
                } else {
                    totalSum = 1;
                }
                retainMap.put(Guid, totalSum);
            }
        }
        return nInfo;
    }

    //basedir 내 파일 존재 여부 확인, 필요시 다운로드 용량 보정
    private boolean checkInstallPakSize(DownloadFileInfo info, String basedir, boolean bAdjustDownloadSize) {
        // basedir is appended straight after baseLocalPath, so it must start and end with "/" to
        // match the constants above.
        String filepath = baseLocalPath + basedir + info.fileName;
        File tempFile = new File(filepath);
        if (tempFile.exists()) {
            //이미 해당 파일이 존재함
            if (bAdjustDownloadSize) { //전체 다운로드 용량에서 existpackage 에서 존재하는 파일 제거해줌
                // Both values are clamped at zero so that a staged file larger than the computed
                // need cannot leave them negative.
                predictionDownloadSize -= tempFile.length();
                info.totalDownloadSize = info.totalDownloadSize - tempFile.length();
                info.totalDownloadSize = (info.totalDownloadSize < 0) ? 0 : info.totalDownloadSize; // totalDownloadSize 는 0 보다 작으면 안되는 변수. 음수일경우 0으로 보정
                predictionDownloadSize = (predictionDownloadSize < 0) ? 0 : predictionDownloadSize; // 전체다운로드 용량도 음수가 되면 안되니까, 음수일경우 0으로 보정
            }
            return true;
        }
        return false;
    }

    /**
     * Sends the request asynchronously. The callback runs on an OkHttp thread and updates state
     * that the polling thread reads. The dir parameter is not read in the body.
     */
    private void downloadManifestFile(String Srcurl, final String dir) {

        //Manifest 목록에서 하나씩 다운받아서 사이즈 체크함
        Request request = new Request.Builder()
                .url(Srcurl)
                .build();

        // On every failure path the key is not advanced, so the poller does not start another
        // request and instead reports the errorCode set here.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // Something went wrong
                errorCode = EBuildPatchInstallError.AddManifestFail.getValue();
                // A network failure only sets errorCode; the polling thread turns it into the
                // failure callback.
                Log.e("Downlaod", "RequestManifes fail : " + e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        ResponseBody body = response.body();
                        if (body != null) {
                            //만피 를 다운 받아서 만피페스트 만들기.
                            boolean bParsing = parsingDownloadManifest(body.bytes()); //바이트 형식으로 매니패스트 데이터 가져옴
                            // A false result means the manifest could not be saved, and errorCode
                            // is already SaveFileError.
                            if (!bParsing) { //manifest parsing 실패
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorCode = EBuildPatchInstallError.ManifestJsonParsingError.getValue();
                        response.close();
                        // Resetting the previous key is done together with setting errorCode,
                        // which the poller checks first on its next pass.
                        PreviousManifestKey = "";//같은 이름의 다음 패치 파일 등록되는거 방지. prv가 !eqauls 조건이라 처리안되기 때문
                        return;
                    }

                    // Must run after parsingDownloadManifest, because the installed manifest's
                    // file name comes from the remote manifest's AppName and Version.
                    boolean bSearchInstallManifest = parsingInstallManifest(); //기설치 매니패스트 파싱
                    CompareManifest(bSearchInstallManifest); //매니패스트 비교

                    // Advancing the key is what lets the poller request the next manifest, so
                    // parsing and comparison for one manifest finish before the next one starts.
                    if (ManifestIterator.hasNext()) {
                        CurrentManifestKey = ManifestIterator.next();
                    } else {
                        // Setting both keys to "" stops further requests and meets the completion
                        // condition checked in the poller.
                        CurrentManifestKey = "";
                        PreviousManifestKey = CurrentManifestKey;//empty 값이 들어가도 ""가 될 뿐...
                    }
                } else {
                    // Something went wrong
                    errorCode = EBuildPatchInstallError.AddManifestFail.getValue();
                    // errorCode is set before the throw, so the poller reports AddManifestFail.
                    throw new IOException("Failed to download file: " + response);
                }
            }
        });
    }

    //패치 설치 디렉토리 내 파일 사이즈 구하는 용도
    private long getPatchFileSize(String filename) {
        // Returns 0 for a missing file, so absent staged files do not reduce the required space.
        String filepath =  baseLocalPath + PATCH_BASE + PATCH_INSTALL + filename;
        File tempFile = new File(filepath);
        if (tempFile.exists()) {
            //이미 해당 파일이 존재함
            return tempFile.length();
        }
        return 0;
    }

    //예상 설치 용량 계산(메가바이트로 계산)
    private float getRequireDiskSpace(String key) {
        // Only files with a positive download size count. Each adds its full size minus any staged
        // copy, and the result is in decimal MB. Example: a 3,500,000-byte file with 1,000,000
        // bytes staged gives 2,500,000 bytes, which is 2500 / 1000.0f = 2.5.
        long myPackageSize = 0;
        long existPackageSize = 0;

        ManifestInfo mifo = manifestList.get(key);
        if (mifo != null && mifo.remoteFileList != null) {
            for (String s : mifo.remoteFileList.keySet()) {
                DownloadFileInfo info = mifo.remoteFileList.get(s);
                if (info.totalDownloadSize > 0) { //패치 파일 List에 포함되는 파일 일때만 계산.
                    myPackageSize += info.fileSize;
                    existPackageSize += getPatchFileSize(info.fileName);
                }
            }
        }
        myPackageSize -= existPackageSize;
        // The first division is on a long and truncates to whole kilobytes before the float
        // division.
        return (myPackageSize / 1000 / 1000.0f);
    }


    //패치 다운로드 용량 계산 용도
    private void makePatchDownloadList(ArrayList<String> directoryFileList, ManifestInfo mifo, DownloadFileInfo remoteInfo) throws JSONException {
        // Counts every chunk of the file except those already in the Temp folder. Duplicate GUIDs
        // are counted once within this file only, not across files.
        remoteInfo.totalDownloadSize = 0;
        ArrayList<String> uniqueCheckArrayList = new ArrayList();
        //새로 다운받아야함
        for (int j = 0; j < remoteInfo.maxFileReqCount; j++) {
            String guid = remoteInfo.chunkGUID.get(j);
            String hash = remoteInfo.chunkHash.get(j);
            if (directoryFileList != null && directoryFileList.contains(hash + "_" + guid + ".uchunk")) {
                continue;
            }
            if (!uniqueCheckArrayList.contains(guid)) { //중복된 chunk 를 다운받을 필요가 없다. 나중에 다운로드 리스트를 만들때 중복방지용으로 사용함
                remoteInfo.totalDownloadSize += CDNUtil.blobToILongLittleEndian(mifo.remoteManifest.chunkFileSizeList.getString(guid)); //총 chunk file size
                uniqueCheckArrayList.add(guid);
            }
        }
    }

    //Patch 를 위한 다운로드 리스트 만듬...
    private void makePatchDownloadListForPatch(ArrayList<String> directoryFileList, ManifestInfo mifo, DownloadFileInfo patchBaseFileInfo, DownloadFileInfo remoteInfo) throws JSONException {
        // Diffs the remote file against the installed file. A chunk the installed file already has
        // costs nothing, and a GUID already in the manifest-wide patchListArray is counted once
        // across all files of that manifest.
        remoteInfo.totalDownloadSize = 0;
        int startcount = 0;
        for (int j = 0; j < remoteInfo.maxFileReqCount; j++) {
            String guid = remoteInfo.chunkGUID.get(j);
            String hash = remoteInfo.chunkHash.get(j);
            if (guid == null) {
                continue;
            }
            // A non-negative index means the installed file has this GUID. That index becomes the
            // starting point for the next lookup, so the search moves forward through the
            // installed file's chunks.
            int index = CDNUtil.findSameGUID(patchBaseFileInfo, startcount, guid);
            if (index >= 0) { //기 설치파일 내 존재 -> 이동 continue;
                startcount = index;
                continue;
            } else if (mifo.patchListArray.contains(guid)) {//이미 리스트에 있으면 다음으로
                continue;
            } else { //기 설치파일 내 발견되지 않았으면 절대 존재하지 않아서 다운로드 해야하는 것임
                // A chunk already in the Temp folder is skipped before it is added to
                // patchListArray, so it never enters the patch list.
                if (directoryFileList != null && directoryFileList.contains(hash + "_" + guid + ".uchunk")) { //이게 우선임
                    continue;
                }
                mifo.patchListArray.add(guid);
                remoteInfo.totalDownloadSize += CDNUtil.blobToILongLittleEndian(mifo.remoteManifest.chunkFileSizeList.getString(guid));
            }
        }
    }

    //파일 다운로드 체크
    private void onUpdate(ICDNManifest cbFunc) {
        // The polling thread owns the result. It starts downloads, waits for the callback thread
        // to move the keys, and sends exactly one of a success report, a failure through
        // onComplete, or a failure through onFail when an exception occurs.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!bCompleteAll) {
                        // Errors from the callback thread or from save and parse steps surface
                        // here and end the loop.
                        if (errorCode != 0) {//다른 쓰레드에서 오류 발생시 루프 끝내줌.
                            cbFunc.onComplete(sendFail(errorCode));
                            return;
                        }
                        //매니패스트 다운로드
                        if (!CurrentManifestKey.equals(PreviousManifestKey) && !CurrentManifestKey.equals("")) {
                            // The previous key is updated before the request, so later loop passes
                            // do not send the same manifest again while this one is still in
                            // flight.
                            PreviousManifestKey = CurrentManifestKey;
                            ManifestInfo mTarget = manifestList.get(CurrentManifestKey);
                            downloadManifestFile(mTarget.downloadURL, mTarget.srcDir); //Manifest 파일 다운로드
                        }
                        //전체작업 완료시 콜백 만들어서 처리
                        if (!ManifestIterator.hasNext() && CurrentManifestKey.equals("")) {
                            // Reached only after the last response has cleared CurrentManifestKey,
                            // so every manifest's comparison has already added to the totals.
                            float totalMb;
                            float requiredMb;
                            float remainMb;
                            float downloadMb = 0;
                            requiredMb = 0.0f;
                            JSONObject responseObj = new JSONObject();
                            Iterator<String> it = manifestList.keySet().iterator();
                            while (it.hasNext()) {
                                String key = it.next();
                                requiredMb += getRequireDiskSpace(key);
                            }
                            //도합 revision 데이터 만들기
                            HashMap<String, Integer> revisionHashMap = new HashMap<String, Integer>();
                            for (String key : manifestList.keySet()) {
                                ManifestInfo mTarget = manifestList.get(key);
                                revisionHashMap.put(mTarget.srcDir, mTarget.revision);
                            }
                            // Same decimal-MB conversion as getRequireDiskSpace; for example
                            // 123,456,789 bytes gives 123456 / 1000.0f, which is about 123.456.
                            downloadMb = predictionDownloadSize / 1000 / 1000.0f;
                            totalMb = totalStorageSize / 1000 / 1000.0f;
                            remainMb = remainStorageSize / 1000 / 1000.0f;

                            //remaining disk space 의 경우 사용가능한 디스크용량. freespace 의 경우 여유 디스크 요청용량, pass 의 경우 predictionDownloadSize 가 0 일때 true 를 리턴함.
                            requiredMb += freespaceValue;//여유공간 추가.
                            // "pass" is true only when no bytes remain to download after
                            // subtracting staged files.
                            responseObj.put("success", true);
                            responseObj.put("pass",
                                    (predictionDownloadSize == 0));//다운로드 할 파일이 없으면 패스 처리함.
                            responseObj.put("totalsize", totalMb);//전체용량
                            responseObj.put("reqdiskspace", requiredMb);//필요 디스크 용량
                            responseObj.put("remainspace", remainMb);//현재 내장 용량 체크
                            responseObj.put("downloadsize", downloadMb);//다운로드 필요한 용량
                            responseObj.put("totalfilenum", allTargetFileNum);//전체 파일 수
                            responseObj.put("error", 0);

                            // Revisions come from the map keyed by srcDir, so there is one entry
                            // per directory.
                            JSONArray JsonRevisionObj = new JSONArray();
                            for (String key : revisionHashMap.keySet()) {
                                JSONObject JsonRevision = new JSONObject();
                                int revision = revisionHashMap.get(key);
                                JsonRevision.put("dir", key);
                                JsonRevision.put("revision", revision);
                                JsonRevisionObj.put(JsonRevision);
                            }

                            responseObj.put("revision", JsonRevisionObj);
                            cbFunc.onComplete(responseObj);
                            // Setting this flag after the callback ends the while loop and the
                            // thread.
                            bCompleteAll = true;
                        }
                    }
                } catch (Exception e) {
                    // An earlier errorCode takes precedence over the generic parsing error when
                    // one is reported.
                    if (errorCode == 0) {
                        errorCode = EBuildPatchInstallError.ManifestJsonParsingError.getValue();
                    }
                    cbFunc.onFail(sendFail(errorCode));
                    e.printStackTrace();
                }
            }

        });
        //시작
        thread.start();
    }

    //매니패스트 파싱
    private boolean parsingDownloadManifest(byte[] manifestData) throws JSONException {
        // Parses the remote manifest for the current key and saves the raw bytes before any file
        // entries are built. A save failure returns false with SaveFileError set. A missing
        // "revision" field or a non-numeric one throws, which the caller reports as
        // ManifestJsonParsingError.
        ManifestInfo mTarget = manifestList.get(CurrentManifestKey);
        if ((mTarget.remoteManifest = parsingManifest(manifestData)) != null) {
            String filepath;
            // The saved name is the last URL segment, so ".../dirA/x.manifest" becomes
            // PatchStaging/Install/x.manifest.
            String[] urlData = mTarget.downloadURL.split("/");
            filepath = baseLocalPath + PATCH_BASE + PATCH_INSTALL + urlData[urlData.length - 1];
            boolean result = CDNUtil.saveFile(manifestData, filepath);
            if (!result) {//fail
                errorCode = EBuildPatchInstallError.SaveFileError.getValue();
                return false;
            }
            int nCount = mTarget.remoteManifest.fileManifestList.length();
            // A new retain map is created for each manifest, so reference counts are not shared
            // between directories.
            mTarget.retainCount = new HashMap<>();
            mTarget.remoteFileList = new HashMap<String, DownloadFileInfo>();
            for (int i = 0; i < nCount; i++) {
                JSONObject jsobj;
                jsobj = mTarget.remoteManifest.fileManifestList.getJSONObject(i);
                String fileName = jsobj.getString("Filename");
                DownloadFileInfo nInfo = CreateDownloadFileInfo(mTarget.remoteManifest, i, mTarget.srcDir, mTarget.retainCount);
                mTarget.remoteFileList.put(fileName, nInfo);
            }
            mTarget.revision = Integer.parseInt(mTarget.remoteManifest.customFields.getString("revision"));
            int maxRevision = Integer.parseInt(mTarget.remoteManifest.customFields.getString("revision"));
            if (maxRevision > revision) {
                revision = maxRevision;
            }
        }
        return true;
    }

    /**
     * Looks for the installed manifest under ProjectLM/ using the remote manifest's AppName and
     * BuildVersion strings, and builds installFileList from it. Returns true only when that file
     * loads and parses. Any exception is logged and treated as having no installed manifest.
     */
    private boolean parsingInstallManifest() {
        try {
            boolean bSearchInstallManifest = false;
            ManifestInfo mTarget = manifestList.get(CurrentManifestKey);
            byte[] manifestData;
            manifestData = CDNUtil.LoadFileData(baseLocalPath + GAME_BASE + mTarget.remoteManifest.AppName + mTarget.remoteManifest.Version + ".manifest");
            if (manifestData == null) {
                bSearchInstallManifest = false;
            }
            else {
                ManifestData installobj;
                installobj = parsingManifest(manifestData);
                mTarget.installManifest = installobj;
                if (mTarget.installManifest != null) {
                    int nCount = mTarget.installManifest.fileManifestList.length();
                    mTarget.installFileList = new HashMap<String, DownloadFileInfo>();//링크가 꼬이지 않게 서브디렉토리 디렉토리까지 풀 패쓰로 저장
                    for (int i = 0; i < nCount; i++) {
                        JSONObject jsobj;
                        jsobj = mTarget.installManifest.fileManifestList.getJSONObject(i);
                        String fileName = jsobj.getString("Filename");
                        // Passing null for subDir and retainMap means no chunk URLs are built and
                        // no reference counts are kept for installed files.
                        DownloadFileInfo nInfo = CreateDownloadFileInfo(mTarget.installManifest, i, null, null);
                        mTarget.installFileList.put(fileName, nInfo);
                    }
                    bSearchInstallManifest = true;
                } else {
                    bSearchInstallManifest = false;
                }
            }
            return bSearchInstallManifest;
        } catch (Exception e) {
            Log.e("Download", "InstalledManifest Parsing Error : " + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    //매니패스트 파싱
    private ManifestData parsingManifest(byte[] manifestData) throws JSONException {
        // The bytes are decoded with the platform default charset. The method returns null only
        // for null input, and any of the required keys missing throws JSONException.
        JSONObject manifestObj = null;
        if (manifestData != null) {
            String buffer = new String(manifestData);
            manifestObj = new JSONObject(buffer);
        }

        ManifestData cNinfo = null;
        if (manifestObj != null) {
            JSONObject obj;
            cNinfo = new ManifestData();
            cNinfo.chunkHashList = manifestObj.getJSONObject("ChunkHashList"); //해쉬
            cNinfo.dataGroupList = manifestObj.getJSONObject("DataGroupList"); //그룹
            cNinfo.chunkShaList = manifestObj.getJSONObject("ChunkShaList"); //sha
            obj = manifestObj.getJSONObject("ChunkFilesizeList"); //filesize
            cNinfo.chunkFileSizeList = obj;
            cNinfo.fileManifestList = manifestObj.getJSONArray("FileManifestList"); //파일 그룹
            obj = manifestObj.getJSONObject("CustomFields"); //커스텀 필드
            cNinfo.customFields = obj;
            cNinfo.AppName = manifestObj.getString("AppNameString");
            cNinfo.Version = manifestObj.getString("BuildVersionString");
        }
        return cNinfo;
    }

    /**
     * Builds the failure payload with the same keys as the success report, plus "optionsize".
     * Returns null if building the JSON throws.
     */
    private JSONObject sendFail(int errorCode) {
        JSONObject resultObj;
        try {
            resultObj = new JSONObject();
            resultObj.put("success", false);
            // On failure "pass" is the integer 0, whereas the success report stores a boolean.
            resultObj.put("pass", 0);
            resultObj.put("totalsize", 0);
            resultObj.put("reqdiskspace", 0);
            resultObj.put("remainspace", 0);
            resultObj.put("downloadsize", 0);
            resultObj.put("optionsize", 0);
            resultObj.put("totalfilenum", 0);
            resultObj.put("error", errorCode);
            return resultObj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
