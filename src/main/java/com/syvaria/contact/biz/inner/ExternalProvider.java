/*
 * Looks up and deletes single image records in the device's external MediaStore, using the
 * ContentResolver passed to the constructor. queryById sends an _ID filter and hands the cursor to
 * buildExternalContent, which turns rows into ExternalContent objects; queryById keeps the first
 * object and closes the cursor. delete sends the same kind of _ID filter to the resolver.
 * getIdFromUri is a standalone static helper that returns the last path segment of a URI string.
 */
package com.syvaria.contact.biz.inner;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import com.syvaria.contact.biz.model.ExternalContent;

import java.util.ArrayList;
import java.util.List;

public class ExternalProvider {

    private ContentResolver contentResolver;

    public ExternalProvider(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    /**
     * 查找记录
     *
     * @param _id
     * @return ExternalContent
     */
    public ExternalContent queryById(long _id) {
        ExternalContent ret = null;
        final Uri uri = Media.EXTERNAL_CONTENT_URI;
        final String where = Media._ID + " =" + _id;
        final String[] projection = { Media._ID, Media.DATA, Media.SIZE, Media.DISPLAY_NAME, Media.MIME_TYPE };
        Cursor cursor = contentResolver.query(uri, projection, where, null, Media.DATE_ADDED + " desc limit 0,1");
        try {
            List<ExternalContent> recs = buildExternalContent(cursor);
            if (recs != null && recs.size() > 0) {
                ret = recs.get(0);
            }
        } catch (Exception ignore) {
            // ignore
        } finally {
            // query may return null, so the close is guarded; finally still closes the cursor
            // after a swallowed exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Returns null, not an empty list, when the cursor is null or has no rows; otherwise returns
     * one ExternalContent per row in cursor order. Column indices are looked up by name once,
     * before the loop.
     */
    private List<ExternalContent> buildExternalContent(Cursor cursor) {
        List<ExternalContent> array = null;
        if (cursor != null && cursor.moveToFirst()) {
            array = new ArrayList<ExternalContent>();
            int _idColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            int _dataColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            int _sizeColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
            int _display_nameColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
            int mime_typeColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
            do {
                long _id = cursor.getLong(_idColumnIndex);
                String _data = cursor.getString(_dataColumnIndex);
                long _size = cursor.getLong(_sizeColumnIndex);
                String _display_name = cursor.getString(_display_nameColumnIndex);
                String mime_type = cursor.getString(mime_typeColumnIndex);
                ExternalContent info = new ExternalContent();
                info._id = _id;
                info._data = _data;
                info._size = _size;
                info._display_name = _display_name;
                info.mime_type = mime_type;
                array.add(info);
            } while (cursor.moveToNext());
        }
        return array;
    }

    public static String getIdFromUri(String uri) {
        int index = uri.lastIndexOf("/");
        String videoId = null;
        if ((index > -1) && (uri.length() > index + 1)) {
            videoId = uri.substring(index + 1);
        }
        return videoId;
    }

    /**
     * 删除记录
     * 
     * @param _id
     */
    public void delete(long _id) {
        // The resolver's deleted-row count is not passed on, so deleting an id with no row simply
        // removes nothing.
        Uri uri = Media.EXTERNAL_CONTENT_URI;
        String where = String.format(Media._ID + " = %d", _id);
        contentResolver.delete(uri, where, null);
    }

}
