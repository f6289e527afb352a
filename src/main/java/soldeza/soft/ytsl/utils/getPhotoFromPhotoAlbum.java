/*
 * Turns an image Uri into a filesystem path. A file-scheme Uri gives its own path directly; any
 * other Uri is queried through the ContentResolver for the MediaStore DATA column of the first
 * row. The result is null when the query returns no cursor or no rows.
 */
package soldeza.soft.ytsl.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 相册图片路径工具
 */
public class getPhotoFromPhotoAlbum {

    /**
     * 根据Uri获取图片的绝对路径
     *
     * @param context 上下文
     * @param uri     图片的Uri
     * @return 图片路径，取不到时为null
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String filePath = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when the provider's
                    // result has no DATA column, instead of returning -1.
                    filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } finally {
                // Closing in finally releases the cursor even when reading the column throws.
                cursor.close();
            }
        }
        return filePath;
    }
}
