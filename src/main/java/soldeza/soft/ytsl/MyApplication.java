/*
 * Initialises xUtils and, using a saved server setting, rewrites the SDK's identity and log
 * service addresses at startup. url() applies the same rewrite to the app's own requests.
 */
package soldeza.soft.ytsl;

import android.app.Application;

import com.lorritor.NetworkClient;
import com.lorritor.ulog.LogEngine;

import org.xutils.x;

import soldeza.soft.ytsl.utils.MySP;

/**
 * 程序全局类
 */
public class MyApplication extends Application {

    public static boolean isWXSessionShare = true;                                          //微信分享对象（true：好友，false：朋友圈）
    public static boolean OnlyShareMode = false;                                            //仅分享模式（不赠送生长力）
    public static String server = "";                                                       //服务器地址设置（空为默认地址）

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any x.http() request.
        x.Ext.init(this);
        //读取服务器地址设置（例：http://127.0.0.1:8080）
        server = (String) MySP.getData(this, "server", "");
        //SDK的身份服务和日志服务地址
        NetworkClient.URL_SERVICE = url(NetworkClient.URL_SERVICE);
        LogEngine.URL_LOG = url(LogEngine.URL_LOG);
        LogEngine.URL_LOG_CLOCK = url(LogEngine.URL_LOG_CLOCK);
    }

    /**
     * 按服务器地址设置改写服务地址
     *
     * @param defaultUrl 默认地址
     * @return 设置后的地址
     */
    public static String url(String defaultUrl) {
        if (server.isEmpty()) return defaultUrl;
        return defaultUrl.replaceFirst("^\\w+://[^/]+", server);
    }
}
