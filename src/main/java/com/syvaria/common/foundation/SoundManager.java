/*
 * Wraps Android audio functions: playing sounds in two MediaPlayer slots, ringer mode, stream
 * volume, speakerphone and microphone mute, and finding or installing a ringtone file in
 * MediaStore. Play and stop requests are posted to one lazily created HandlerThread, so player
 * creation, prepare and release run off the caller's thread, in posting order, each under the
 * shared locker. Slot 0 plays system default sounds and slot 1 plays app resources; starting a
 * sound in a slot first stops whatever that slot holds. Ringtone lookup queries MediaStore by path
 * suffix and caches found URIs in static fields; on a miss it may copy an asset into a directory,
 * chmod it and insert a MediaStore row.
 */
package com.syvaria.common.foundation;

import static com.syvaria.common.util.FileUtil.closeQuietly;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import com.syvaria.common.AppEnv;
import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.platform.PlatformType;
import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.common.sdk.oem.OemType;
import com.syvaria.common.util.Storage;
import com.syvaria.common.util.StringUtil;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.container.miui.MiuiIntercepter;
import com.syvaria.family.R;
import com.syvaria.home.launcher.LauncherConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SoundManager
{
    private static final String _OLDMAN_TTS_RINGTONE_FILENAME = "Angel.mp3";
    private static final String _OLDMAN_TTS_RINGTONE_FILENAME_J2 = "Angel.ogg";
    private static final String _MIUI_DEFAULT_RINGTONE_FILENAME = "MI.ogg";
    private static final String _DESAY_INTERNAL_RINGTONE_DIR = "/system/media/audio/ringtones/";
    private static final String _MIUI_INTERNAL_RINGTONE_DIR = "/system/media/audio/ringtones/";
    private static final String _J1_INTERNAL_RINGTONE_DIR = "/system/media/audio/ringtones/";
    /**
     * Default stream types for the short play overloads; both route to the music stream unless a
     * caller passes another stream.
     */
    private static final int    SELF_STREAM_TYPE_DEF = AudioManager.STREAM_MUSIC;
    private static final int    SYS_STREAM_TYPE_DEF = AudioManager.STREAM_MUSIC;
    /**
     * Indexes into playerArray, so system sounds and app sounds each keep their own player and can
     * overlap.
     */
    private static final int    SYS_PLAYER_INDEX = 0;
    private static final int    SELF_PLAYER_INDEX = 1;
    
    /**
     * Guards playerArray; the posted tasks take it on the handler thread, and the posting methods
     * take it too.
     */
    private static Object locker = new Object();
    /**
     * One player per slot, null while the slot is idle; only the handler thread's tasks replace or
     * clear entries.
     */
    private static MediaPlayer[] playerArray = new MediaPlayer[]{null, null};
    
    public static void playSysSound(final Context context, final int ringtoneType)
    {
        playSysSound(context, ringtoneType, false, SYS_STREAM_TYPE_DEF);
    }
    
    public static void playSysSound(final Context context, final int ringtoneType, final boolean isLoop, final int streamType)
    {
        // The default URI for the type is passed on as is; if it is null, doPlaySoundOf only stops
        // the slot and plays nothing.
        final Uri uri = RingtoneManager.getDefaultUri(ringtoneType);
        playSoundOf(SYS_PLAYER_INDEX, context, uri, isLoop, streamType, null);
    }
    
    public static void stopSysSound()
    {
        stopSoundOf(SYS_PLAYER_INDEX);
    }
    
    public static void playSelfSound(final Context context, final int resourceId)
    {
        playSelfSound(context, resourceId, false, SELF_STREAM_TYPE_DEF);
    }
    
    public static void playSelfSound(final Context context, final int resourceId, final boolean isLoop, final int streamType)
    {
        final Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
        playSoundOf(SELF_PLAYER_INDEX, context, uri, isLoop, streamType, null);
    }
    
    public static void playSelfSound(final Context context, final int resourceId, final boolean isLoop,
        final int streamType, final MediaPlayer.OnCompletionListener completionListener)
    {
        final Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
        playSoundOf(SELF_PLAYER_INDEX, context, uri, isLoop, streamType, completionListener);
    }
    
    public static void stopSelfSound()
    {
        stopSoundOf(SELF_PLAYER_INDEX);
    }
    
    private static Object handlerLock = new Object();
    private static HandlerThread handlerThread = null;
    private static Handler handler = null;
    /**
     * Creates the thread and its Handler once, on first use, and keeps them for the rest of the
     * process. Every play and stop task runs serially on this one looper, so requests posted from
     * one thread take effect in the order they were made.
     */
    private static Handler getHandler()
    {
        if (handler == null) {
            synchronized (handlerLock) {
                if (handler == null) {
                    handlerThread = new HandlerThread("sound manager thread");
                    handlerThread.start();
                    handler = new Handler(handlerThread.getLooper());
                }
            }
        }
        return handler;
    }
    
    private static void playSoundOf(final int index, final Context context, final Uri uri,
        final boolean isLoop, final int streamType, final MediaPlayer.OnCompletionListener completionListener)
    {
        // The caller returns right after posting; the task takes the lock again because it runs
        // later on the handler thread, where this outer lock is no longer held.
        synchronized (SoundManager.locker) {
            getHandler().post(new Runnable() {
                public void run() {
                    synchronized (SoundManager.locker) {
                        doPlaySoundOf(index, context, uri, isLoop, streamType, completionListener);
                    }
                }
            });
        }
    }
    
    private static void doPlaySoundOf(final int index, final Context context, final Uri uri, final boolean isLoop,
        final int streamType, final MediaPlayer.OnCompletionListener completionListener)
    {
        // Stopping first means a new play in a slot always replaces the old sound there; the other
        // slot is left alone.
        doStopSoundOf(index);
        if (uri == null) {
            return;
        }
        final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        try {
            playerArray[index] = new MediaPlayer();
            playerArray[index].setOnCompletionListener(completionListener);
            playerArray[index].setDataSource(context, uri);
            boolean prepared = false;
            // The array holds only the requested stream, so the loop runs once; more entries would
            // make it a fallback list tried in order until one prepares.
            final int[] types = new int[] {streamType};
            for (int i = 0; i < types.length; ++i) {
                prepared = soundPrepareWithStreamType(context, playerArray[index], types[i], isLoop);
                if (prepared) {
                    break;
                }
            }
            // A player that failed to prepare is released and the slot cleared, so the slot reads
            // as idle and no native player is left behind.
            if (!prepared) {
                playerArray[index].release();
                playerArray[index] = null;
                return;
            }
            playerArray[index].start();
        } catch (Exception e) {
            if (playerArray[index] != null) {
                playerArray[index].release();
                playerArray[index] = null;
            }
        }
    }
    
    /**
     * Reports failure as false rather than throwing. Stream type and looping are set before
     * prepare, as MediaPlayer requires the stream type to be chosen before preparing.
     */
    private static boolean soundPrepareWithStreamType(final Context context, final MediaPlayer player, final int streamType, final boolean isLoop) {
        boolean prepared = false;
        try {
            player.setAudioStreamType(streamType);
            player.setLooping(isLoop);
            player.prepare();
            prepared = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return prepared;
    }
    
    private static void stopSoundOf(final int index)
    {
        synchronized (SoundManager.locker) {
            getHandler().post(new Runnable() {
                public void run() {
                    synchronized (SoundManager.locker) {
                        doStopSoundOf(index);
                    }
                }
            });
        }
    }
    
    /**
     * Called only under locker on the handler thread; the finally block clears the slot even if
     * stop or release throws, for example when the player was never started.
     */
    private static void doStopSoundOf(final int index) {
        if (playerArray[index] != null) {
            try {
                playerArray[index].stop();
                playerArray[index].release();
            } catch (Exception e) {
            } finally {
                playerArray[index] = null;
            }
        }
    }
    
    //modeType : AudioManager.RINGER_MODE_xxx    return true if success.
    public static boolean setRingMode(final Context context, final int modeType)
    {
        boolean isOptMode = true;
       
        final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        
        // Tries at most 10 times with a 5 ms sleep after each, about 50 ms in total, and exits as
        // soon as the mode reads back as requested; if it already matches, nothing is set.
        for (int i = 0; i < 10 && am.getRingerMode() != modeType; ++i) {
            am.setRingerMode(modeType);
            //some platform ringer mode can not be change successfully, just for patience.
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        // On success, a non-silent mode starts the default ringtone looping on the ring stream in
        // slot 0 until stopSysSound is called, while silent mode stops slot 0. If the mode never
        // took, no sound changes and false is returned.
        if (modeType == am.getRingerMode()) {
            if (modeType != AudioManager.RINGER_MODE_SILENT) {
                playSysSound(context, RingtoneManager.TYPE_RINGTONE, true, AudioManager.STREAM_RING);
            } else {
                stopSysSound();
            }
        } else {
            isOptMode = false;
        }
        
        return isOptMode;
    }
    
    //set ring mode to AudioManager.RINGER_MODE_NORMAL.
    public static void setRingOn(final Context context)
    {
        final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    public static void setSystemRingUri(final Context context, Uri uri)
    {
        try {
            if (Plaforms.getCurPlatformType().isXiaoMiPlatform()) //miui platform
            {
                // On the Xiaomi platform the ringtone goes through the MIUI intercept util instead
                // of RingtoneManager; a null URI is stored as the string of Uri.EMPTY. Any
                // exception in either branch is swallowed.
                MiuiIntercepter.getInstance(context).getMiuiInterceptUtil().saveDefaultSound(RingtoneManager.TYPE_RINGTONE, (uri == null ? Uri.EMPTY : uri).toString());
            } else {
                if (uri == null) {
                    uri =  Uri.EMPTY;
                }
                RingtoneManager.setActualDefaultRingtoneUri(context,
                            RingtoneManager.TYPE_RINGTONE, uri);
            }
        } catch (Exception e) { }
    }
    
    public static String getRingUri(final Context context)
    {
        String uri = null;
        try {
            final Uri u = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
            // Returns an empty string when no default ringtone is set, and null only when the
            // lookup throws.
            uri = u == null ? "" : u.toString();
        } catch (Exception e) { }
        
        return uri;
    }
    
    //set the call voice on or off
    public static void setCallVoice(final Context context, final boolean isOn)
    {
        final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // isOn true unmutes the microphone.
        am.setMicrophoneMute(!isOn);
    }
    
    public static boolean checkMediaVolume(final Context context, final int streamType)
    {
        // Probes whether the stream volume can be changed: it writes 1 if the volume is 0 and 0
        // otherwise, reads it back, then restores the old value. Example: volume 5 gives
        // assertValue 0; reading back 0 returns true, but reading 5 returns false. The writes use
        // FLAG_PLAY_SOUND, so the probe may be audible.
        final boolean success = true;
        final int value = getMediaVolume(context, streamType);
        final int assertValue = value == 0 ? 1 : 0;
        setMediaVolume(context, streamType, assertValue);
        final int checkValue = getMediaVolume(context, streamType);
        setMediaVolume(context, streamType, value);
        return (checkValue != assertValue) ? !success : success;
    }
    
    public static void setMediaVolume(final Context context, final int streamType, final int volume)
    {
        final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // FLAG_ALLOW_RINGER_MODES lets a change on the ring stream alter the ringer mode, and
        // FLAG_PLAY_SOUND plays the volume feedback tone.
        am.setStreamVolume(streamType, volume, AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
    }
    
    public static int getMediaVolume(final Context context, final int streamType)
    {
        final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamVolume(streamType);
    }
    
    public static void setSpeakerphoneOn(final Context context, final boolean flag) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(flag);
    }
    
    /**
     * Toggles the speakerphone from its current state.
     */
    public static void setSpeakerphoneOn(final Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
    }
    
    /**
     * Flips the speakerphone and checks that the flip took; if it did, the old state is restored.
     * Returns whether the speakerphone state can be changed; if the flip had no effect, the state
     * is already unchanged and nothing is restored.
     */
    public static boolean trySetSpeakerphoneOn(final Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final boolean original = audioManager.isSpeakerphoneOn();
        audioManager.setSpeakerphoneOn(!original);
        final boolean b = ( audioManager.isSpeakerphoneOn() == !original );
        if (b) {
            audioManager.setSpeakerphoneOn(original);
        }
        return b;
    }
    
    public static int getAudioMode(final Context context){
       final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
       return audioManager.getMode();
    }
    
    /**
     * Only a non-null result is cached, so a miss queries MediaStore again on each call.
     */
    public static Uri getMiuiDefaultRingtoneUri(final ContentResolver cr)
    {
        Uri result = null;
        if (ms_miuiDefaultRingtoneUriCache == null)
        {
            result = _doGetRingtoneOf(cr, _MIUI_INTERNAL_RINGTONE_DIR, _MIUI_DEFAULT_RINGTONE_FILENAME);
            if (result != null)
                ms_miuiDefaultRingtoneUriCache = result;
        }
        else
        {
            result = ms_miuiDefaultRingtoneUriCache;
        }
        return result;
    }
    private static Uri ms_miuiDefaultRingtoneUriCache = null;
    
    private static String getRingToneFileName() {
        // J2S platforms use the ogg file name, and every other platform uses the mp3 name; the
        // same name is the asset to copy and the default target file name.
        return (Plaforms.getCurPlatformType() == PlatformType.J2S) ? _OLDMAN_TTS_RINGTONE_FILENAME_J2 : _OLDMAN_TTS_RINGTONE_FILENAME;
    }
    
    public static Uri getElderAngelRingtoneUri(final Context ctx, final ContentResolver cr, final String nickName)
    {
        // A non-empty nickName replaces the default file name, and the cache is keyed by that
        // name, so each nickname gets its own entry.
        final String fileName = StringUtil.isEmptyOrNull(nickName) ? getRingToneFileName() : nickName;
        Uri result = ms_elderRingtoneUriCache.get(fileName);
        if (result == null)
        {
            final String dir;
            // The directory depends on the OEM; other vendors use an app folder under external
            // storage.
            if (OemManager.getInstance().getOemType() == OemType.REDMI) {
                dir = _MIUI_INTERNAL_RINGTONE_DIR;
            } else if (OemManager.getInstance().getOemType() == OemType.SYVARIA) {
                dir = _J1_INTERNAL_RINGTONE_DIR;
            } else {
                dir = getRingtonePath(ctx);
            }

            if (dir == null || dir.length() == 0) {
                return null;
            }
            // Looks the file up in MediaStore first, so a file that is already indexed is never
            // copied again.
            result = _doGetRingtoneOf(cr, dir, fileName);
            if (result == null)
            {
                // On REDMI a miss is final; elsewhere the default asset is copied under the
                // requested name. Example: nickName "Grandma.mp3" copies the Angel asset to dir +
                // "Grandma.mp3".
                if (OemManager.getInstance().getOemType() != OemType.REDMI) {
                    result = _doInstallRingtoneFile(ctx, cr, dir, getRingToneFileName(), fileName);
                }
                if (result == null)
                    return null;
            }
            // Failures are not cached, so a later call retries the lookup and install.
            ms_elderRingtoneUriCache.put(fileName, result);
        }
        return ms_elderRingtoneUriCache.get(fileName);
    }
    private static Map<String, Uri> ms_elderRingtoneUriCache = new HashMap<String, Uri>();

    private static String getRingtonePath(Context ctx) {
         return Storage.getExternalStoragePath(ctx) + "/syvaria/home/";
    }
    
    /**
     * Checks only for the default file name, not for a nickname. A content URI is resolved through
     * its DATA column and matches if any row's path ends with that name; any other string must end
     * with "/" plus the name. A failing query returns false.
     */
    public static boolean isElderAngelRingtonePathWidely(final ContentResolver cr, final String uri)
    {
        if (uri == null || uri.length() == 0)
            return false;
        
        if (uri.startsWith("content://"))
        {
            Cursor c = null;
            try
            {
                final String[] projection = new String[] { MediaStore.MediaColumns.DATA };
                c = cr.query(Uri.parse(uri), projection, null, null, null);
                if (c == null)
                {
                    return false;
                }
                
                while (c.moveToNext())
                {
                    final String path = c.getString(0);
                    if (path != null && path.endsWith(getRingToneFileName()))
                    {
                        return true;
                    }
                }
            }
            catch (final Exception e)
            {
                
            }
            finally
            {
                if (c != null)
                    c.close();
            }
            return false;
        }
        else
        {
            return uri.endsWith("/" + getRingToneFileName());
        }
    }
    
    private static Uri _doInstallRingtoneFile(Context ctx, final ContentResolver cr, final String dir, final String srcFileName, String dstFileName)
    {
        // Without external storage nothing is installed; the toast is shown only when the
        // incoming-call speaking option is enabled.
        if (!Storage.hasExternalStorage())
        {
            if (LauncherConfig.getInstance().isCheckedSpeakIncomePhone())
                ToastUtil.showTimeShort(ctx.getString(R.string.sdcard_invalid_for_ring));
            return null;
        }
        
        if (StringUtil.isEmptyOrNull(dstFileName))
            dstFileName = srcFileName;
        // dir must end with a separator, as every directory chosen in getElderAngelRingtoneUri
        // does.
        final String realPath = dir + dstFileName;
        final File realFile = new File(realPath);
        // create file if not exists.
        if (!realFile.exists())
        {
            InputStream srcStream = null;
            FileOutputStream dstStream = null;
            try
            {
                // mkdirs if not exists.
                if (!realFile.getParentFile().exists())
                {
                    realFile.getParentFile().mkdirs();
                }
                // Reads the asset from the global AppEnv context rather than ctx.
                srcStream = AppEnv.context.getAssets().open(srcFileName);
                dstStream = new FileOutputStream(realFile, false);
                final byte[] buffer = new byte[512];
                int sizeReaded;
                // Copies in 512-byte chunks until read returns -1 at the end of the asset.
                while ((sizeReaded = srcStream.read(buffer)) > 0)
                    dstStream.write(buffer, 0, sizeReaded);
                dstStream.close();
                srcStream.close();
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                closeQuietly(srcStream);
                closeQuietly(dstStream);
                // The partial file is deleted so that the next call copies it again instead of
                // reusing a truncated file.
                realFile.delete();
                return null;
            }
        }
        
        try {
            // Makes the file readable and writable by all users; a failed chmod is only logged and
            // the MediaStore insert is still attempted.
            final String permission = "666"; // rw-rw-rw-
            final String[] command = new String[] {"chmod", permission, realPath};
            final Runtime runtime = Runtime.getRuntime();
            final Process proc = runtime.exec(command);
            proc.waitFor();
        } catch (Exception e) { 
            e.printStackTrace();
        }
        
        Uri resultUri = null;
        
        try
        {
            // if ends with ".ext",  get the first string.
            final int pos = dstFileName.indexOf(".");
            String title = dstFileName;
            if (pos > 0)
                title = title.substring(0, pos);
            
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, realPath);
            values.put(MediaStore.MediaColumns.TITLE, title);
            // Marks the row as a ringtone only, so it is not listed as a notification, alarm or
            // music track.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            
            final Uri rootUri = MediaStore.Audio.Media.getContentUriForPath(realPath);
            // There is no check for an existing row here, because the caller installs only after
            // _doGetRingtoneOf found none; insert may also return null, which is passed back.
            resultUri = cr.insert(rootUri, values);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        
        return resultUri;
    }
    
    private static Uri _doGetRingtoneOf(final ContentResolver cr, final String dir, final String fileName)
    {
        final String realPath = dir + fileName;
        final Uri rootUri = MediaStore.Audio.Media.getContentUriForPath(realPath);
        Cursor cursor = null;
        try
        {
            final String[] projection = new String[] { MediaStore.MediaColumns._ID };
            // The selection is "_data like ?" with a leading % wildcard, so any stored path that
            // ends with realPath matches; the first row's _ID is appended to the volume URI.
            final String selection = String.format("%s like %s", MediaStore.MediaColumns.DATA, "?");
            final String[] selectionArgs = new String[]{"%" + realPath};
            cursor = cr.query(rootUri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst())
            {
                final long id = cursor.getLong(0);
                return ContentUris.withAppendedId(rootUri, id);
            }
        }
        catch (final Exception e)
        {
            
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        // Returns null when no row matches or the query throws; exceptions are swallowed.
        return null;
    }
    
}
