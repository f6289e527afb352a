package stubserver;

import java.util.HashMap;
import java.util.Map;

/**
 * 替身服务器（stand-in）里以太森林的Web服务：用户（手机号、密码、LID）。
 * 回答为ASMX样式的XML，例：&lt;int&gt;1&lt;/int&gt;。
 */
public class AppService {
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Integer> lids = new HashMap<>();

    /** 注册一个用户，返回它的LID */
    public synchronized int addUser(String phone, String password) {
        passwords.put(phone, password);
        lids.put(phone, lids.size() + 1);
        return lids.get(phone);
    }

    synchronized String answer(Request request) {
        Map<String, String> p = request.params;
        switch (request.method) {
            case "UserLogin": {
                String password = passwords.get(p.get("phone"));
                return xml("int", password != null && password.equals(p.get("password")) ? lids.get(p.get("phone")) : -1);
            }
            default:
                return null;
        }
    }

    static String xml(String type, Object value) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + type + ">" + value + "</" + type + ">";
    }
}
