/*
 * Saves and reads single values in the private SharedPreferences file named settings. It picks the
 * typed put or get call from the runtime class of the value or default. Only Integer, Boolean,
 * String, Float and Long are handled.
 */
package soldeza.soft.ytsl.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MySP {
    private static final String FILE_NAME="settings";
    /**
     * 保存基本类型的数据
     */
    public static void saveData(Context context, String key, Object data){
        // A null data throws here. An unhandled type such as Double writes nothing, yet commit
        // still runs.
        String type = data.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if("Integer".equals(type)){
            editor.putInt(key,(Integer)data);
        }else if("Boolean".equals(type)){
            editor.putBoolean(key,(Boolean)data);
        }else if("String".equals(type)){
            editor.putString(key, (String)data);
        }else if("Float".equals(type)){
            editor.putFloat(key, (Float)data);
        }else if("Long".equals(type)){
            editor.putLong(key,(Long)data);
        }
        // commit writes synchronously, and its success result is ignored.
        editor.commit();
    }

    /**
     * 得到基本类型的数据,type:Integer,Boolean,String,Float,long.
     */
    public static Object getData(Context context,String key,Object defValue){
        // The type of defValue picks the getter, so it must match the stored type: reading an int
        // key with a String default throws ClassCastException.
        String type = defValue.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);

        if("Integer".equals(type)){
            return sharedPreferences.getInt(key,(Integer)defValue);
        }else if("Boolean".equals(type)){
            return sharedPreferences.getBoolean(key,(Boolean)defValue);
        }else if("String".equals(type)){
            return sharedPreferences.getString(key, (String)defValue);
        }else if("Float".equals(type)){
            return sharedPreferences.getFloat(key, (Float)defValue);
        }else if("Long".equals(type)){
            return  sharedPreferences.getLong(key,(Long)defValue);
        }
        // Unhandled default types read nothing and return null.
        return null;
    }
}
