package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * 替身服务器（stand-in）里 SDK 的身份服务和日志服务。
 * 身份服务：请求为 {header:{pub_key, partner_order_id, sign_time, sign, ...}, body:{...}}，按签名核对；
 * 证件识别读卡片图上印的二维码（身份证正面“姓名|号码|性别|出生|住址”，反面“签发机关|有效期限”；
 * 银行卡、驾驶证、行驶证见 CARD_FIELDS），每个订单的记录留在 orders 里。
 * 活体：上传的图片（multipart）存在 files 里；提交时最优帧与订单的身份证人像按像素比较。
 * 日志服务：收下日志与统计，回答 success。
 */
public class IdentityService {
    /** 银行卡、驾驶证、行驶证每一面的二维码里的字段，按“|”分开 */
    private static final Map<String, String[]> CARD_FIELDS = Map.of(
            "bank_front", new String[]{"bank_card_no", "bank_name"},
            "drive_front", new String[]{"license_no", "name", "vehicle_class", "valid_period"},
            "drive_back", new String[]{"license_no", "file_no"},
            "vehicle_front", new String[]{"plate_no", "owner", "vin"},
            "vehicle_back", new String[]{"plate_no", "inspection_record"});
    /** 订单号 → 识别与确认的记录 */
    public final Map<String, JsonObject> orders = new HashMap<>();
    /** 按机型的相机配置和清晰度阈值 */
    public final Map<String, String> cameraConfigs = new HashMap<>();
    public final Map<String, Double> focusScores = new HashMap<>();
    /** 收到的日志（LogBean，加上路径里的 pub_key）和统计 */
    public final List<JsonObject> logs = new CopyOnWriteArrayList<>();
    public final List<JsonObject> clocks = new CopyOnWriteArrayList<>();
    /** 活体上传的图片：文件名 → 图片 */
    public final Map<String, byte[]> files = new HashMap<>();
    /** 人像相似度（0-100）达到它时比对通过 */
    private static final double SAME_FACE = 80;

    synchronized String answer(Request request) {
        JsonObject json = JsonParser.parseString(request.text()).getAsJsonObject();
        JsonObject header = json.getAsJsonObject("header"), body = json.getAsJsonObject("body");
        if (!signed(header)) {
            return failed("900001", "签名错误");
        }
        JsonObject order = orders.computeIfAbsent(text(header, "partner_order_id"), id -> new JsonObject());
        JsonObject answer = succeeded();
        switch (request.method) {
            case "camera_config":
                answer.addProperty("configValue", cameraConfigs.getOrDefault(text(body, "model"), ""));
                return answer.toString();
            case "model_config":
                answer.addProperty("score", focusScores.getOrDefault(text(body, "model"), 0.0));
                return answer.toString();
            case "ocr_front": {
                String[] card = readQr(text(body, "front"));
                if (card == null || card.length != 5) {
                    return failed("410001", "人像面无法识别");
                }
                String[] keys = {"id_name", "id_number", "sex", "birthday", "address"};
                for (int i = 0; i < keys.length; i++) {
                    order.addProperty(keys[i], card[i]);
                }
                order.addProperty("hide_sensitive", text(body, "hide_sensitive"));
                order.addProperty("notify_url", text(body, "notify_url"));
                order.addProperty("face", text(body, "face"));
                return shown(order, answer).toString();
            }
            case "ocr_back": {
                String[] card = readQr(text(body, "back"));
                if (card == null || card.length != 2 || !order.has("id_number")) {
                    return failed("410002", "国徽面无法识别");
                }
                String end = card[1].substring(card[1].indexOf('-') + 1);
                if (text(body, "vilidate_expired").equals("true") && !end.equals("长期")
                        && LocalDate.parse(end, DateTimeFormatter.ofPattern("yyyy.MM.dd")).isBefore(LocalDate.now())) {
                    return failed("410006", "身份证已过期");
                }
                order.addProperty("issuing_authority", card[0]);
                order.addProperty("validity_period", card[1]);
                return shown(order, answer).toString();
            }
            case "confirm":
                order.addProperty("confirmed_name", text(body, "id_name"));
                answer.addProperty("id_name", text(body, "id_name"));
                return answer.toString();
            case "living": {
                byte[] photo = files.get(text(body, "living_photo"));
                if (photo == null) {
                    return failed("420001", "活体照片不存在");
                }
                order.addProperty("living_photo", text(body, "living_photo"));
                order.addProperty("action_photo", text(body, "action_photo"));
                return order.has("face") ? compare(photo, order, answer).toString() : answer.toString();
            }
            case "verify":
            case "compare":
            case "compare_face":
            case "verify_compare": {
                // 没有页面的几步：按订单记录核验姓名号码、比对身份证人像与活体照片
                String refused = request.method.startsWith("verify") ? verify(body, order) : null;
                if (refused != null) {
                    return refused;
                }
                if (request.method.equals("verify")) {
                    return answer.toString();
                }
                byte[] live = files.get(text(order, "living_photo"));
                if (live == null || !order.has("face")) {
                    return failed("420001", "没有可比对的人像");
                }
                return compare(live, order, answer).toString();
            }
            default:
                return card(request.method, body, order);
        }
    }

    /**
     * 银行卡（bank_front）、驾驶证与行驶证（drive_/vehicle_ front、back、submit）：
     * 读出的一面记入订单里这张证件的记录（副页的第一项须与正页的相同），提交时记下已提交
     */
    private static String card(String method, JsonObject body, JsonObject order) {
        int cut = method.indexOf('_');
        String kind = method.substring(0, Math.max(cut, 0)), step = method.substring(cut + 1);
        JsonObject card = order.has(kind) ? order.getAsJsonObject(kind) : new JsonObject();
        if (step.equals("submit")) {
            if (card.size() == 0) {
                return failed("410005", "证件尚未识别");
            }
            card.addProperty("submitted", true);
            return fields(card, succeeded()).toString();
        }
        String[] keys = CARD_FIELDS.get(method);
        if (keys == null) {
            return null;
        }
        String[] read = readQr(text(body, step));
        if (read == null || read.length != keys.length || step.equals("back") && !read[0].equals(text(card, keys[0]))) {
            return step.equals("back") ? failed("410002", "副页无法识别") : failed("410001", "证件无法识别");
        }
        for (int i = 0; i < keys.length; i++) {
            card.addProperty(keys[i], read[i]);
        }
        order.add(kind, card);
        return fields(card, succeeded()).toString();
    }

    private static JsonObject fields(JsonObject card, JsonObject answer) {
        for (String key : card.keySet()) {
            answer.add(key, card.get(key));
        }
        return answer;
    }

    /** 活体图片上传（multipart：header 字段为请求头，file 为图片）：存下图片，回答文件名 */
    synchronized String upload(Request request) {
        JsonObject header = JsonParser.parseString(request.params.getOrDefault("header", "{}")).getAsJsonObject();
        byte[] image = request.files.get("file");
        if (!signed(header)) {
            return failed("900001", "签名错误");
        }
        if (image == null || image.length == 0) {
            return failed("420003", "没有图片");
        }
        String name = text(header, "partner_order_id") + "-" + (files.size() + 1) + ".jpg";
        files.put(name, image);
        JsonObject answer = succeeded();
        answer.addProperty("filename", name);
        return answer.toString();
    }

    String log(Request request) {
        JsonObject log = JsonParser.parseString(request.text()).getAsJsonObject();
        log.addProperty("pub_key", request.method);
        (request.path.contains("/clock/") ? clocks : logs).add(log);
        return "{\"success\":\"true\"}";
    }

    /** 订单里识别出的字段，按 hide_sensitive 打码 */
    private static JsonObject shown(JsonObject order, JsonObject answer) {
        for (String key : new String[]{"id_name", "id_number", "sex", "birthday", "address", "issuing_authority", "validity_period"}) {
            String value = text(order, key);
            if (!order.has(key)) continue;
            if (text(order, "hide_sensitive").contains(key)) {
                value = key.equals("id_name") ? "*" + value.substring(1) : value.substring(0, 4) + "**********" + value.substring(14);
            }
            answer.addProperty(key, value);
        }
        return answer;
    }

    /**
     * 两张人像的相似度（0-100）：各自裁到暗像素（灰度 100 以下）的外接框，缩成 16x16 的灰度，100 减平均差的百分比
     */
    /** 活体照片与订单的身份证人像按像素比较，分数够高为通过 */
    private static JsonObject compare(byte[] photo, JsonObject order, JsonObject answer) {
        double score = similarity(photo, Base64.getDecoder().decode(text(order, "face")));
        JsonObject result = score >= SAME_FACE ? answer : JsonParser.parseString(failed("420002", "人像比对不通过")).getAsJsonObject();
        result.addProperty("score", score);
        return result;
    }

    /** 核验：姓名、身份证号码格式正确，且与识别出的（或确认页改过的姓名）一致；通过时为 null */
    private static String verify(JsonObject body, JsonObject order) {
        if (!order.has("id_number")) {
            return failed("430002", "尚未识别身份证");
        }
        String name = text(body, "id_name").isEmpty() ? text(order, "id_name") : text(body, "id_name");
        String number = text(body, "id_number");
        boolean read = name.equals(text(order, "id_name")) || name.equals(text(order, "confirmed_name"));
        if (!read || !name.matches("[\\u4e00-\\u9fa5·]{2,15}") || !validNumber(text(order, "id_number"))
                || !number.isEmpty() && !number.contains("*") && !number.equals(text(order, "id_number"))) {
            return failed("430001", "姓名与身份证号码核验不一致");
        }
        return null;
    }

    /** 18 位身份证号码的校验码 */
    private static boolean validNumber(String number) {
        if (!number.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (number.charAt(i) - '0') * weights[i];
        }
        return number.charAt(17) == "10X98765432".charAt(sum % 11);
    }

    private static double similarity(byte[] a, byte[] b) {
        int[] x = gray(a), y = gray(b);
        double diff = 0;
        for (int i = 0; i < x.length; i++) {
            diff += Math.abs(x[i] - y[i]);
        }
        return Math.round(1000 - diff * 1000 / 255 / x.length) / 10.0;
    }

    private static int[] gray(byte[] picture) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
            int left = image.getWidth(), top = image.getHeight(), right = 0, bottom = 0;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int c = image.getRGB(x, y);
                    if (((c >> 16 & 0xff) * 299 + (c >> 8 & 0xff) * 587 + (c & 0xff) * 114) / 1000 < 100) {
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                        right = Math.max(right, x + 1);
                        bottom = Math.max(bottom, y + 1);
                    }
                }
            }
            if (right <= left) {
                left = top = 0;
                right = image.getWidth();
                bottom = image.getHeight();
            }
            BufferedImage small = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
            small.getGraphics().drawImage(image, 0, 0, 16, 16, left, top, right, bottom, null);
            return small.getRaster().getPixels(0, 0, 16, 16, (int[]) null);
        } catch (IOException e) {
            return new int[16 * 16];
        }
    }

    private static boolean signed(JsonObject header) {
        return md5("pub_key=" + text(header, "pub_key") + "|partner_order_id=" + text(header, "partner_order_id")
                + "|sign_time=" + text(header, "sign_time")).equals(text(header, "sign"));
    }

    private static String[] readQr(String base64) {
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
                    ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64))))));
            return new MultiFormatReader().decode(bitmap, Map.of(DecodeHintType.TRY_HARDER, true,
                    DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.QR_CODE))).getText().split("\\|");
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonObject succeeded() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", "true");
        answer.addProperty("ret_code", "000000");
        answer.addProperty("ret_msg", "交易成功");
        return answer;
    }

    private static String failed(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", "false");
        answer.addProperty("ret_code", code);
        answer.addProperty("ret_msg", message);
        return answer.toString();
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String md5(String text) {
        try {
            return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
