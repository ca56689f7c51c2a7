/*
 * Static helpers for the SDK's file storage: directory paths held in public static strings, a File
 * for the writable directory built on first use, free-space queries that create the directory
 * first, and recursive deletion in three forms (everything, up to a count, or files older than a
 * time). getFreeDiskSpaceOfResourceDir goes through getWritableDirFile, so WRITABLE_DIR must be
 * assigned before the first call. The File built then is cached, and later changes to the string
 * do not reach it.
 */
package jp.elbeza.cap.internal.misc;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import java.io.File;

/**
 * FileUtil<br>
 *
 */

public class CapFileUtil {

    /**
     * Built once from WRITABLE_DIR on first use by getWritableDirFile and never rebuilt
     * afterwards.
     */
    private static File mWritableDir;

    public static String WRITABLE_DIR = "";
    public static String EXTERNAL_DIR = "";

    /**
     * 書き込みディレクトリを取得
     */
    public static String getWritableDir() {
        return WRITABLE_DIR;
    }

    /**
     * 外部ストレージディレクトリを取得
     */
    public static String getExternalDir() {
        return EXTERNAL_DIR;
    }

    /**
     * 書き込みディレクトリをFile型で取得
     */
    public static File getWritableDirFile() {
        if(mWritableDir == null){
            mWritableDir = new File(getWritableDir());
        }
        return mWritableDir;
    }

    /**
     * 対象ディレクトリの存在確認と必要ならディレクトリ作成
     */
    public static boolean isExistDirectory(File dir, boolean makeDir) {
        // Returns whether the directory existed before this call, not whether mkdir succeeded;
        // mkdir creates only the last path element.
        boolean rt = dir.exists();
        if(makeDir && !rt) {
            dir.mkdir();
        }
        return rt;
    }

    /**
     * アプリ内ファイルのDIRパスを取得
     */
    public static String getApplicationResourceDir(Context applicationContext){

        return applicationContext.getFilesDir().toString();
    }

    /**
     * 指定ディレクトリの空き容量判定
     */
    private static boolean hasEnoughDiskSpace(File dir, long needSpace){
        long freespace = getFreeDiskSpace(dir);

        return freespace >= needSpace;
    }

    /**
     * 書き込みディレクトリの空き容量取得
     */
    public static long getFreeDiskSpaceOfResourceDir(){
        File rscDir = getWritableDirFile();

        return getFreeDiskSpace(rscDir);
    }

    /**
     * 指定ディレクトリの空き容量取得
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static long getFreeDiskSpace(File dir){
        isExistDirectory(dir,true);
        long diskSpce = 0;
        // Above API 8 the usable space comes from File; older devices multiply StatFs block size
        // by available blocks, and the long cast keeps that product from overflowing int.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){

            diskSpce = dir.getUsableSpace();
        }else{
            StatFs stat = new StatFs(dir.getPath());
            diskSpce = stat.getBlockSize() *((long)stat.getAvailableBlocks());
        }
        return diskSpce;
    }

    /**
     * dirを中も再帰的に削除
     * @param dir directory or file
     */
    public static void removeDir(File dir){

        if(dir.isDirectory()){
            for(File f: dir.listFiles()){
                removeDir(f);
            }
        }

        //ファイル削除
        if(!dir.delete()){
        }

    }
    
    /**
     * ディレクトリを中も再帰的に削除(ディレクトリ内の指定数まで)
     * @param dir directory or file
     * @param limitCnt 処理を行なう数
     * @return 残りの処理可能数 (ディレクトリがない場合は0)
     */
    public static int removeDirLimited(File dir, int limitCnt){
        // Each entry deleted, file or directory, uses one unit of limitCnt, even if delete fails.
        // Example: a directory with two files and limit 5 returns 4, then 3, then 2 after removing
        // itself; with limit 2 the files bring it to 0 and the directory is left in place.
        if(limitCnt <= 0){
            return 0;
        }
        
        if(!dir.exists()){
            return 0;
        }
        
        if(dir.isDirectory()){
            for(File f: dir.listFiles()){
                limitCnt = removeDirLimited(f, limitCnt);
                
                //対象数を超えた場合は終了
                if(limitCnt <= 0){
                    return 0;
                }
            }
        }
        
        //ファイル削除
        
        if(!dir.delete()){
        }
        
        return limitCnt -1;
    }
    
    public static void removeFilesInDirectory(File file, long olderThanThisTimeMSecs){
        
        boolean isDirectory = file.isDirectory();
        
        // Recurses into every subdirectory, but only non-directories are deleted, so the directory
        // tree stays; files whose lastModified is 0 are kept too.
        if(isDirectory){
            for(File f: file.listFiles()){
                removeFilesInDirectory(f, olderThanThisTimeMSecs);
            }
        }
        
        //指定日付以前かチェック
        if(!isDirectory){ 
            if(file.lastModified() > 0) {
                if(file.lastModified() < olderThanThisTimeMSecs){
                    if(!file.delete()){
                    }
                }
            }
        }
    }

}
