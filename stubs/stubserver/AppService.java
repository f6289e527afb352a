package stubserver;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 替身服务器（stand-in）里以太森林的Web服务和上传服务：用户（手机号、密码、LID）、每日任务、生长力、
 * 赠送数值配置、上传的文件、支付订单和凭证。
 * 回答多为ASMX样式的XML，例：&lt;int&gt;1&lt;/int&gt;；UploadFile 回答文件路径。
 */
public class AppService {
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Integer> lids = new HashMap<>();
    private final Set<String> missionsDone = new HashSet<>();               // LID/任务/日期
    private final Map<Integer, Double> growPower = new HashMap<>();
    private final Map<String, Double> similarity = new HashMap<>();
    public final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<Integer, Integer> orders = new HashMap<>();            // TOID -> LID
    private final Map<Integer, String> vouchers = new HashMap<>();           // TOID -> 凭证路径

    /** 注册一个用户，返回它的LID */
    public synchronized int addUser(String phone, String password) {
        passwords.put(phone, password);
        lids.put(phone, lids.size() + 1);
        return lids.get(phone);
    }

    /** 设置关键字对应的赠送数值 */
    public synchronized void setSimilarity(String key, double value) {
        similarity.put(key, value);
    }

    /** 为用户下一个支付订单，返回订单编号 */
    public synchronized int addOrder(int lid) {
        orders.put(orders.size() + 1, lid);
        return orders.size();
    }

    public synchronized double growPower(int lid) {
        return growPower.getOrDefault(lid, 0.0);
    }

    public synchronized String voucher(int toid) {
        return vouchers.get(toid);
    }

    synchronized String answer(Request request) {
        Map<String, String> p = request.params;
        switch (request.method) {
            case "UserLogin": {
                String password = passwords.get(p.get("phone"));
                return xml("int", password != null && password.equals(p.get("password")) ? lids.get(p.get("phone")) : -1);
            }
            case "ChkMissionInfo":
                return xml("int", missionsDone.contains(mission(p.get("LID"), p.get("MissionType"))) ? 1 : 0);
            case "GetSimilarity":
                return xml("double", similarity.getOrDefault(p.get("key"), 0.0));
            case "UpdateGrowPower": {
                int lid = Integer.parseInt(p.get("LID"));
                if (!lids.containsValue(lid)) return xml("int", -1);
                growPower.merge(lid, Double.parseDouble(p.get("changenumber")), Double::sum);
                missionsDone.add(mission(p.get("LID"), p.get("changetype")));
                return xml("int", 1);
            }
            case "UploadFile": {
                byte[] file = request.files.get("file");
                if (file == null) return "";
                String path = "/UploadFiles/" + LocalDate.now().toString().replace("-", "") + (uploads.size() + 1) + ".jpg";
                uploads.put(path, file);
                return path;
            }
            case "updateVoucher": {
                int toid = Integer.parseInt(p.get("TOID"));
                Integer owner = orders.get(toid);
                if (owner == null || owner != Integer.parseInt(p.get("LID")) || !uploads.containsKey(p.get("voucherpath"))) {
                    return xml("int", -1);
                }
                if (vouchers.containsKey(toid)) return xml("int", -2);
                vouchers.put(toid, p.get("voucherpath"));
                return xml("int", 1);
            }
            default:
                return null;
        }
    }

    private static String mission(String lid, String type) {
        return lid + "/" + type + "/" + LocalDate.now();
    }

    static String xml(String type, Object value) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + type + ">" + value + "</" + type + ">";
    }
}
