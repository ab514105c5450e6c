/*
 * Static helpers for files on the local file system: reading and writing text or bytes, deleting,
 * moving and copying, Java serialization, MD5 hashing and removing byte ranges from a file in
 * place. Most methods catch exceptions and report failure through a false, null or empty return;
 * getFileMD5String instead lets IOException through. Writers create missing parent directories
 * first. delete hands off to deleteFile or deleteDirectory, which recurse and skip entries whose
 * absolute paths appear in an ignore list. The only shared state is the chunk-size constant.
 */
package com.syvaria.common.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * 文件工具
 */
public class FileUtil {
    /**
     * Chunk size for streamToBytes and cutOutFileParts; copyFile uses its own literal of the same
     * value.
     */
    private static final int TEMP_BUFF_SIZE = 1024;

    /**
     * Encodes the string with the platform default charset and returns true only if the stream
     * opened and the write did not throw. A null content still opens the stream, so with append
     * false it creates or truncates to an empty file and returns true. Close failures are
     * swallowed and do not change the result.
     */
    public static boolean writeFile(String content, String path, boolean append) {
        boolean success = false;

        File file = new File(path);
        // The mkdirs result is not checked; if it fails, the FileOutputStream constructor throws
        // and the method returns false.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(path, append);
            byte[] bytes = null;
            if (content != null) {
                bytes = content.getBytes();
            }
            if (bytes != null) {
                fout.write(bytes);
            }
            success = true;
        } catch (Exception e) {
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
            }
        }

        return success;
    }

    /**
     * A null array becomes size 0, which creates or truncates the file without writing and still
     * reports success.
     */
    public static boolean writeFile(byte[] bytes, String path, boolean append) {
        return writeFile(bytes, 0, (bytes != null ? bytes.length : 0), path, append);
    }

    /**
     * offs and size go straight to write, so a range past the array end throws
     * IndexOutOfBoundsException, which is caught and yields false. A size of zero or less skips
     * the write but still creates or truncates the file.
     */
    public static boolean writeFile(byte[] bytes, int offs, int size, String path, boolean append) {
        boolean success = false;

        File file = new File(path);
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(path, append);
            if (size > 0) {
                fout.write(bytes, offs, size);
            }
            success = true;
        } catch (Exception e) {
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
            }
        }

        return success;
    }

    /**
     * Sizes the buffer from available(), which for a file stream is normally the remaining byte
     * count, and does a single read whose count is not checked. Any failure returns "", so a
     * missing file and an empty file look the same.
     */
    public static String readFile(String filePath) {
        String content = "";
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(filePath);
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            content = new String(buffer);
        } catch (Exception e) {
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                }
            }
        }
        return content;
    }

    /**
     * Same approach as readFile but returns null on failure; an empty file gives a zero-length
     * array.
     */
    public static byte[] readFileBytes(String filePath) {
        byte[] buffer = null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(filePath);
            int length = fin.available();
            buffer = new byte[length];
            fin.read(buffer);
        } catch (Exception e) {
            buffer = null;
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                }
            }
        }
        return buffer;
    }

    /**
     * Returns null when offs is at or past the end, or on any error.
     */
    public static byte[] readFileBytes(String filePath, long offs, int size) {
        byte[] buffer = null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(filePath);
            long length = fin.available();
            if (offs < length) {
                // Clamps the request to the end of the file: length 100, offs 90, size 20 gives
                // 100 - 90 = 10 bytes. The counts returned by skip and read are not checked.
                size = (offs + size > length ? (int)(length - offs) : size);
                buffer = new byte[size];
                fin.skip(offs);
                fin.read(buffer);
            }
        } catch (Exception e) {
            buffer = null;
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                }
            }
        }
        return buffer;
    }

    /**
     * True for a missing path or a zero-length one; false only for an existing path with positive
     * length, or if an exception is thrown.
     */
    public static boolean isEmptyFile(String pathName) {
        boolean ret = false;
        try {
            File file = new File(pathName);
            if (!file.exists() || file.length() <= 0) {
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * 获取文件大小(没有文件也为0)
     */
    public static long getFileSize(String fileName) {
        // A missing file yields 0 rather than an error.
        long ret = 0;
        File file = new File(fileName);
        if (file.exists()) {
            ret = file.length();
        }
        return ret;
    }

    /**
     * Rejects a null or empty path up front and prints stack traces on failure; otherwise reads
     * like readFileBytes and returns null if opening or reading fails.
     */
    public static byte[] getFileBytes(String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return null;
        }
        FileInputStream fis;
        try {
            fis = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        byte[] bytes = null;
        try {
            bytes = new byte[fis.available()];
            fis.read(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            bytes = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    /**
     * The caller keeps ownership of the stream; it is not closed here. An IOException mid-read is
     * printed and the bytes gathered so far are returned. A null stream throws
     * NullPointerException, which the outer catch absorbs, so the result is null; an Error such as
     * running out of memory also ends in null.
     */
    public static byte[] streamToBytes(InputStream is){
        byte[] bs = null;
        try{
            ByteArrayOutputStream bos = new ByteArrayOutputStream(TEMP_BUFF_SIZE);
            byte[] buffer = new byte[TEMP_BUFF_SIZE];
            int len = 0;
            try {
                // Stops on a read of 0 as well as on end of stream (-1).
                while ((len = is.read(buffer)) > 0) {
                    bos.write(buffer, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            bs = bos.toByteArray();
        } catch (Exception e) {
        } catch (Error e) {
        }
        return bs;
    }

    /**
     * Only regular files are deleted. Each ignore entry is compared with equals against the
     * absolute path, so entries must be absolute paths written in the same form. Returns false for
     * a missing path, a directory, an ignored file or a failed delete.
     */
    public static boolean deleteFile(String pathName, List<String> ignorePathList) {
        boolean ret = false;
        try {
            File file = new File(pathName);
            if (file.exists() && file.isFile()) {
                boolean ignore = false;
                if (ignorePathList != null) {
                    for (String path : ignorePathList) {
                        if (file.getAbsolutePath().equals(path)) {
                            ignore = true;
                            break;
                        }
                    }
                }

                if (!ignore) {
                    ret = file.delete();
                }
            }
        } catch (Exception e) {

        }

        return ret;
    }

    /**
     * Deletes every direct child whose name starts with delFileName, subdirectories included,
     * though File.delete removes a directory only when it is empty. Returns true whenever the
     * directory exists, whatever the individual deletes return; a null pathName throws inside the
     * try and gives false.
     */
    public static boolean deleteFileInDir(String pathName, String delFileName){
        boolean ret = false;
        try {
            String path = pathName;
            if(!pathName.endsWith(File.separator)){
                path = pathName + File.separator;
            }
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].getName().startsWith(delFileName)) {
                        files[i].delete();
                    }
                }
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns false for a missing path; directories are removed with no pause between entries.
     */
    public static boolean delete(String pathName, List<String> ignorePathList) {
        File file = new File(pathName);
        if (!file.exists()) {
            return false;
        }

        boolean ret = false;
        if (file.isFile()) {
            ret = deleteFile(pathName, ignorePathList);
        } else {
            ret = deleteDirectory(pathName, ignorePathList, 0);
        }

        return ret;
    }

    /**
     * Deletes depth first, sleeping breathTimeMs between sibling entries to spread out the I/O.
     * ret is overwritten by each child, so only the last child's result decides whether deleting
     * the directory itself is attempted; if an earlier child was kept, the directory is not empty
     * and file.delete returns false. An empty directory leaves ret true and is deleted.
     */
    public static boolean deleteDirectory(String pathName, List<String> ignorePathList, long breathTimeMs) {
        boolean ret = false;

        String path = pathName;
        if(!pathName.endsWith(File.separator)){
            path = pathName + File.separator;
        }
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            //如果dir对应的文件不存在，或者不是一个目录，则退出
            boolean ignore = false;
            if (ignorePathList != null) {
                for (String ignorePath : ignorePathList) {
                    if (file.getAbsolutePath().equals(ignorePath)) {
                        ignore = true;
                        break;
                    }
                }
            }

            if (!ignore) {
                ret = true;
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    // No pause before the first entry, so a directory with one child never sleeps.
                    if (i != 0) {// 第一个不睡
                        if (breathTimeMs != 0) {
                            try {
                                Thread.sleep(breathTimeMs);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (files[i].isFile()) {
                        //删除文件
                        ret = deleteFile(files[i].getAbsolutePath(), ignorePathList);
                    } else {
                        //删除子目录
                        ret = deleteDirectory(files[i].getAbsolutePath(), ignorePathList, breathTimeMs);
                    }
                }

                //删除当前目录
                if (ret) {
                    // This check uses contains, not equals, so the directory is kept when any
                    // ignore entry has its path as a substring: ignoring "/data/x/keep.txt" keeps
                    // "/data/x".
                    ignore = false;
                    if (ignorePathList != null) {
                        for (String ignorePath : ignorePathList) {
                            if (ignorePath.contains(file.getAbsolutePath())) {
                                ignore = true;
                                break;
                            }
                        }
                    }

                    if (!ignore) {
                        ret = file.delete();
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Returns the name only for an existing regular file; a directory, missing path, null or empty
     * input gives null.
     */
    public static String getFileName(String pathName){
        String ret = null;
        if(pathName != null && pathName.length() != 0){
            File file = new File(pathName);
            if(file.exists() && file.isFile()){
                ret = file.getName();
            }
        }
        return ret;
    }

    /**
     * mkdir creates only the last path level, so a missing parent makes this fail. The result is
     * whether the path exists afterwards, which is also true when it is an existing regular file.
     */
    public static boolean createDir(String createDirName) {
        boolean ret = false;
        try {
            File file = new File(createDirName);
            if (!file.exists()) {
                file.mkdir();
            }
            ret = file.exists();
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Creates missing parent directories, then returns whatever File.renameTo reports; the target
     * is rebuilt from its parent and name, so it names the same path.
     */
    public static boolean move(String sourcePath, String targetPath) {
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            return false;
        }

        File targetFile = new File(targetPath);
        if (targetFile.getParentFile() != null && !targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }

        return sourceFile.renameTo(new File(targetFile.getParentFile(), targetFile.getName()));
    }

    /**
     * No existence check and no parent creation; the outcome is the rename result alone.
     */
    public static boolean move(File sourceFile, File targetFile) {
        return sourceFile.renameTo(targetFile);
    }

    /**
     * Renames files one by one into the target, then recurses into subdirectories; individual move
     * failures are ignored and the emptied source directories are left in place. Returns true
     * unless something throws, for example listFiles returning null when the source is not a
     * directory.
     */
    public static boolean moveDir(String sourceDirPath, String targetDirPath) {
        boolean ret = false;
        try {
            //新建目标目录
            new File(targetDirPath).mkdirs();
            //获取源文件夹下的文件夹或文件
            File[] file = (new File(sourceDirPath)).listFiles();
            for (int i = 0; i < file.length; i++) {
                //移动文件
                if (file[i].isFile()) {
                    File sourceFile = file[i];
                    File targetFile = new File(new File(targetDirPath).getAbsolutePath() + File.separator + file[i].getName());
                    move(sourceFile, targetFile);
                }
                //移动子文件夹
                if (file[i].isDirectory()) {
                    // Subdirectory paths are joined with "/", while file targets above use
                    // File.separator.
                    String dir1 = sourceDirPath + "/" + file[i].getName();
                    String dir2 = targetDirPath + "/" + file[i].getName();
                    moveDir(dir1, dir2);
                }
            }
            ret = true;
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * 复制文件
     *
     * @param srcFileName  待复制的文件名
     * @param destFileName 目标文件名
     * @return 如果复制成功，则返回true，否则返回false
     */
    public static boolean copyFile(String srcFileName, String destFileName, boolean overlay) {
        // With overlay set, an existing destination is deleted first; otherwise the copy is
        // refused. Returns false for a missing or non-regular source, a refused overwrite, a
        // failed mkdirs or any IOException during the copy.
        boolean ret = false;

        File srcFile = new File(srcFileName);

        // 判断源文件是否存在
        if (!srcFile.exists()) {
            return false;
        } else if (!srcFile.isFile()) {
            return false;
        }

        // 判断文件是否存在
        File destFile = new File(destFileName);
        if (destFile.exists()) {
            // 如果存在覆盖指定文件
            if (overlay) {
                // The delete result is not checked; opening the output stream truncates the file
                // anyway.
                new File(destFileName).delete();
            } else {
                return false;
            }
        } else {
            // 如果文件的路径不存在
            if (destFile.getParentFile() != null && !destFile.getParentFile().exists()) {
                // 目标文件所在路径不存在，准备创建
                if (!destFile.getParentFile().mkdirs()) {
                    return false;
                }
            }
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];

            int byteread = 0; // 读取的字节数
            long len = 0;// 写入的字节数
            in.available();
            while ((byteread = in.read(buffer)) != -1) {
                out.write(buffer, 0, byteread);
                len += byteread;
            }
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
            // The early return still runs the finally block, so both streams are closed.
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;

    }

    /**
     * 将一个序列化对象写入文件
     *
     * @param path       将引用的对象写到什么地方去
     * @param serialized 该对象将持久化的序列化内容传送到输出流去
     */
    public static boolean writeSerializable(String path,
                                            Serializable serialized) {
        // Overwrites the file with standard Java serialization; no parent directories are created,
        // so a missing directory gives false. True only after the write, flush and close all
        // succeed.
        boolean ret = false;
        ObjectOutputStream os = null;
        try {
            os = new ObjectOutputStream(
                    new FileOutputStream(path)
            );//首先传进去FileOutputStream对象，该对象与下面的文件相关联，为持久化数据提供了一条通道
            os.writeObject(serialized);//把该对象现在所处的状态持久化到path所指定的文件里去
            os.flush();
            os.close();
            ret = true;
        } catch (Exception e) {
        } finally {
            closeQuietly(os);
        }
        return ret;
    }

    /**
     * 从持久化的环境下把序列化了的临时文件读出来
     *
     * @param path 要读取的文件所在的地方
     */
    public static Serializable readSerializable(String path) {
        // Any failure, such as a missing file, an unknown class or an object that is not
        // Serializable, gives null; the caller must cast the result.
        Serializable ret = null;
        ObjectInputStream oi = null;
        try {
            oi = new ObjectInputStream(
                    new FileInputStream(path));

            ret = (Serializable) oi.readObject();
        } catch (Exception e) {
        } finally {
            closeQuietly(oi);
        }
        return ret;
    }

    /**
     * 计算文件的 MD5
     */
    public static String getFileMD5String(File file) throws IOException {
        // Maps the whole file read-only into memory and feeds it to MD5 in one update; the digest
        // bytes are converted by BytesUtil.bytesToString. Returns null only if MD5 is unavailable;
        // I/O errors propagate to the caller.
        String ret = null;
        FileInputStream in = new FileInputStream(file);
        try {
            FileChannel ch = in.getChannel();
            MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0,
                    file.length());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);
            ret = BytesUtil.bytesToString(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                in.close();
            }
        }

        return ret;
    }

    /**
     * 从文件中删除部分区域(文件流的方式)
     */
    public static boolean cutOutFileParts(String file, List<Long> sortedRgs) {
        // sortedRgs holds ascending pairs [start, end) of byte ranges to remove. Each kept segment
        // after a range is copied down to writePos, then the file is truncated. A null or empty
        // list returns true without opening the file; an odd count returns false. Example: length
        // 10, ranges [2,4,6,7] gives rgArr [2,4,6,7,10,10]; bytes [4,6) move to 2 (writePos 4),
        // bytes [7,10) move to 4 (writePos 7), and the file is cut to 7 bytes.
        boolean ret = false;
        if(sortedRgs == null || sortedRgs.isEmpty()) {
            ret = true;
        } else if(sortedRgs.size() % 2 != 0) {
            ret = false;
        } else {
            RandomAccessFile  randomFile = null;
            try {
                randomFile = new RandomAccessFile(file, "rw");
                long oldFileLength = randomFile.length();
                // The array has two extra slots, filled with the old length so that the last loop
                // pass copies the tail from the final range end to the end of the file.
                Long[] rgArr = sortedRgs.toArray(new Long[sortedRgs.size() + 2]);
                rgArr[sortedRgs.size() + 0] = oldFileLength;
                rgArr[sortedRgs.size() + 1] = oldFileLength;

                // Bytes before the first range stay where they are, so writing starts at its
                // start.
                long writePos = rgArr[0];
                byte[] tempBuff = new byte[TEMP_BUFF_SIZE];
                for(int i = 2; i < rgArr.length; i += 2) {
                    // Range ends beyond the file are clamped to its length.
                    long pos = Math.min(rgArr[i - 1], oldFileLength);
                    long posEnd = Math.min(rgArr[i], oldFileLength);
                    while(pos < posEnd) {
                        // Reads and writes alternate seeks; writePos never passes pos, so data is
                        // not overwritten before it is read.
                        int cb = Math.min((int)(posEnd - pos), tempBuff.length);
                        randomFile.seek(pos);
                        int readCb = randomFile.read(tempBuff, 0, cb);
                        if(readCb == -1 || readCb == 0) {
                            break;
                        }
                        pos += readCb;
                        randomFile.seek(writePos);
                        randomFile.write(tempBuff, 0, readCb);
                        writePos += readCb;
                    }
                }
                // Truncates only when bytes were actually removed.
                if(writePos < oldFileLength) {
                    randomFile.setLength(writePos);
                }
                ret = true;
            } catch(Exception e) {
                e.printStackTrace();
                ret = false;
            } finally {
                try {
                    if(randomFile != null)
                        randomFile.close();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * 获取某个文件(文件夹)的最后修改时间
     */
    public static long getFileLastModified(String pathName) {
        // File.lastModified returns 0 for a missing path, which matches the default here.
        long ret = 0;
        try {
            File file = new File(pathName);
            ret = file.lastModified();
        } catch (Exception e) {

        }

        return ret;
    }

    /**
     * Closes the stream, if there is one; a failure to close is printed and goes no further.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
