/*
 * Turns OCR responses (a JSON object, a JSON array, or a string that may wrap JSON) into an
 * OcrResult of typed blocks plus a plain-text rendering, and holds the catalogue of recognition
 * types offered to the user. parse dispatches on the shape of the input, and parseObject reads the
 * request id. parseObject prefers structured sub-image data, which parseSubImage and
 * buildTableRows turn into blocks, and splits the raw content only when that data yields no
 * blocks. blocksToPlainText then flattens the blocks into readable text. Field lookups go through
 * small helpers that accept both lowerCamel and UpperCamel keys, and blocks can be round-tripped
 * through Gson for storage.
 */
package me.dalretia.text2voice.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class OcrUtil {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, computed in int arithmetic, which stays well inside the
     * int range.
     */
    public static final long MAX_FILE_SIZE = 10 * 1024 * 1024;

    /** 结构化识别结果列表分项 */
    public static class Block {
        /**
         * Decides which other fields carry data: "paragraph" and "line" use text, "kv" uses key
         * and value, and "table" uses rows; blockToText renders anything else as an empty string.
         */
        public String type;
        public String text;
        public String key;
        public String value;
        /**
         * Each inner list is one table row of cell strings in column order; blockToText joins the
         * cells with tabs.
         */
        public List<List<String>> rows;

        /**
         * Each factory sets only the type and its own payload fields, leaving the rest null, which
         * blockToText tolerates.
         */
        public static Block paragraph(String text) {
            Block b = new Block();
            b.type = "paragraph";
            b.text = text;
            return b;
        }

        public static Block line(String text) {
            Block b = new Block();
            b.type = "line";
            b.text = text;
            return b;
        }

        public static Block kv(String key, String value) {
            Block b = new Block();
            b.type = "kv";
            b.key = key;
            b.value = value;
            return b;
        }

        public static Block table(List<List<String>> rows) {
            Block b = new Block();
            b.type = "table";
            b.rows = rows;
            return b;
        }
    }

    /** OCR 解析结果 */
    public static class OcrResult {
        /**
         * Starts as an empty string rather than null so callers and the array-merging code in
         * parse can test it with TextUtils.isEmpty.
         */
        public String plainText = "";
        public List<Block> blocks = new ArrayList<>();
        public String requestId = "";
    }

    public static class OcrType {
        public final String id;
        public final String name;

        public OcrType(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class OcrTypeGroup {
        public final String name;
        public final List<OcrType> types;

        public OcrTypeGroup(String name, List<OcrType> types) {
            this.name = name;
            this.types = types;
        }
    }

    /**
     * Order matters here: getType falls back to the first type of the first group ("Advanced")
     * when an id is unknown.
     */
    public static final List<OcrTypeGroup> TYPE_GROUPS;

    static {
        List<OcrTypeGroup> g = new ArrayList<>();
        g.add(new OcrTypeGroup("通用文字", Arrays.asList(
                new OcrType("Advanced", "高精版"),
                new OcrType("General", "基础版"),
                new OcrType("HandWriting", "手写文字"),
                new OcrType("Commerce", "电商图片"),
                new OcrType("Table", "表格"),
                new OcrType("MultiLang", "多语言"))));
        g.add(new OcrTypeGroup("个人卡证", Arrays.asList(
                new OcrType("IdCard", "身份证"),
                new OcrType("BankCard", "银行卡"),
                new OcrType("ChinesePassport", "中国护照"),
                new OcrType("DrivingLicense", "驾驶证"),
                new OcrType("VehicleLicense", "行驶证"),
                new OcrType("BusinessLicense", "营业执照"))));
        g.add(new OcrTypeGroup("发票票据", Arrays.asList(
                new OcrType("MixedInvoice", "混贴票证"),
                new OcrType("Invoice", "增值税发票"),
                new OcrType("TrainTicket", "火车票"),
                new OcrType("AirItinerary", "航空行程单"),
                new OcrType("TaxiInvoice", "出租车发票"),
                new OcrType("ShoppingReceipt", "购物小票"))));
        g.add(new OcrTypeGroup("其他", Arrays.asList(
                new OcrType("QrCode", "二维码"),
                new OcrType("BarCode", "条形码"),
                new OcrType("Stamp", "公章"))));
        // The outer list is unmodifiable; each inner list comes from Arrays.asList, so it is
        // fixed-size.
        TYPE_GROUPS = Collections.unmodifiableList(g);
    }

    /**
     * Hard-codes the six ids of the first group rather than reading TYPE_GROUPS, so a type added
     * to that group is not treated as structured unless it is added here too. A null id returns
     * false.
     */
    public static boolean isStructuredType(String typeId) {
        return "Advanced".equals(typeId) || "General".equals(typeId) || "HandWriting".equals(typeId)
                || "Commerce".equals(typeId) || "MultiLang".equals(typeId) || "Table".equals(typeId);
    }

    public static boolean supportsTableOption(String typeId) {
        return "Advanced".equals(typeId) || "Table".equals(typeId);
    }

    /**
     * Linear search over every group. An unknown or null id does not throw; it returns the first
     * catalogue entry.
     */
    public static OcrType getType(String typeId) {
        for (OcrTypeGroup g : TYPE_GROUPS) {
            for (OcrType t : g.types) {
                if (t.id.equals(typeId)) {
                    return t;
                }
            }
        }
        return TYPE_GROUPS.get(0).types.get(0);
    }

    // ==================== 解析 ====================

    public static OcrResult parse(JsonElement root) {
        // A missing or JSON-null root yields an empty result through the null branch of
        // parseObject.
        if (root == null || root.isJsonNull()) {
            return parseObject(null);
        }
        if (root.isJsonObject()) {
            return parseObject(root.getAsJsonObject());
        }
        // Each array element is parsed recursively. Only the first non-empty requestId is kept,
        // and the blocks of all elements are concatenated in order.
        if (root.isJsonArray()) {
            OcrResult r = new OcrResult();
            StringBuilder sb = new StringBuilder();
            for (JsonElement el : root.getAsJsonArray()) {
                OcrResult part = parse(el);
                if (TextUtils.isEmpty(r.requestId)) {
                    r.requestId = part.requestId;
                }
                r.blocks.addAll(part.blocks);
                if (!TextUtils.isEmpty(part.plainText)) {
                    if (sb.length() > 0) {
                        sb.append("\n\n");
                    }
                    sb.append(part.plainText);
                }
            }
            // plainText is rebuilt from the merged blocks. The text joined in sb is used only when
            // those blocks render to nothing.
            r.plainText = blocksToPlainText(r.blocks);
            if (TextUtils.isEmpty(r.plainText)) {
                r.plainText = normalize(sb.toString());
            }
            return r;
        }
        // A primitive whose text looks like JSON is parsed again, which unwraps one layer of
        // string-encoded JSON per call. If that parse throws, the text is treated as ordinary
        // plain text.
        String s = root.getAsString();
        s = s == null ? "" : s.trim();
        if (s.startsWith("{") || s.startsWith("[")) {
            try {
                return parse(new com.google.gson.JsonParser().parse(s));
            } catch (Exception ignore) {
            }
        }
        // Plain text becomes a single paragraph block, or no block at all when it normalises to
        // empty.
        OcrResult r = new OcrResult();
        r.plainText = normalize(s);
        if (!r.plainText.isEmpty()) {
            r.blocks.add(Block.paragraph(r.plainText));
        }
        return r;
    }

    private static OcrResult parseObject(JsonObject obj) {
        OcrResult r = new OcrResult();
        if (obj == null) {
            return r;
        }

        // The top-level content is read before the data lookup because it takes precedence over
        // data's own content in the fallback below.
        String content = str(obj, "content", "Content");
        JsonObject data = obj(obj, "data", "Data");
        // Responses without a data wrapper are read from the object itself.
        if (data == null) {
            data = obj;
        }

        // The top-level requestId wins; the id inside data is only a fallback.
        r.requestId = str(obj, "requestId", "RequestId");
        if (TextUtils.isEmpty(r.requestId)) {
            r.requestId = str(data, "requestId", "RequestId");
        }

        JsonArray subImages = arr(data, "subImages", "SubImages");
        if (subImages != null) {
            for (JsonElement el : subImages) {
                if (el != null && el.isJsonObject()) {
                    r.blocks.addAll(parseSubImage(el.getAsJsonObject()));
                }
            }
        }

        // The raw content is used only when the sub-images produced no blocks. It is split on runs
        // of two or more newlines, so "A\n\nB\nC" becomes the paragraphs "A" and "B\nC".
        if (r.blocks.isEmpty()) {
            String plain = !TextUtils.isEmpty(content) ? content : str(data, "content", "Content");
            plain = normalize(plain);
            if (!plain.isEmpty()) {
                for (String seg : plain.split("\n{2,}")) {
                    seg = seg.trim();
                    if (!seg.isEmpty()) {
                        r.blocks.add(Block.paragraph(seg));
                    }
                }
                if (r.blocks.isEmpty()) {
                    for (String line : plain.split("\n")) {
                        line = line.trim();
                        if (!line.isEmpty()) {
                            r.blocks.add(Block.line(line));
                        }
                    }
                }
            }
        }

        // If no block renders to text, the normalised top-level content is used instead, without
        // reading data's content.
        r.plainText = blocksToPlainText(r.blocks);
        if (TextUtils.isEmpty(r.plainText)) {
            r.plainText = normalize(content);
        }
        return r;
    }

    /**
     * Emits blocks in a fixed order: tables first, then paragraphs or rows, then key/value pairs.
     */
    private static List<Block> parseSubImage(JsonObject sub) {
        List<Block> blocks = new ArrayList<>();

        // obj returns null when tableInfo is absent, and arr returns null for a null parent, so
        // this chain never throws on missing keys.
        JsonArray tableDetails = arr(obj(sub, "tableInfo", "TableInfo"), "tableDetails", "TableDetails");
        if (tableDetails != null) {
            for (JsonElement te : tableDetails) {
                if (te == null || !te.isJsonObject()) {
                    continue;
                }
                // Tables whose cells are all empty come back with no rows and are dropped.
                List<List<String>> rows = buildTableRows(te.getAsJsonObject());
                if (!rows.isEmpty()) {
                    blocks.add(Block.table(rows));
                }
            }
        }

        // Row lines are read only when no paragraph produced text, so a sub-image yields either
        // paragraph blocks or line blocks, never both.
        boolean hasParagraph = false;
        JsonArray paraDetails = arr(obj(sub, "paragraphInfo", "ParagraphInfo"), "paragraphDetails", "ParagraphDetails");
        if (paraDetails != null && paraDetails.size() > 0) {
            for (JsonElement pe : paraDetails) {
                if (pe == null || !pe.isJsonObject()) {
                    continue;
                }
                String text = str(pe.getAsJsonObject(), "paragraphContent", "ParagraphContent");
                if (!TextUtils.isEmpty(text)) {
                    blocks.add(Block.paragraph(text));
                    hasParagraph = true;
                }
            }
        }

        if (!hasParagraph) {
            JsonArray rowDetails = arr(obj(sub, "rowInfo", "RowInfo"), "rowDetails", "RowDetails");
            if (rowDetails != null) {
                for (JsonElement re : rowDetails) {
                    if (re == null || !re.isJsonObject()) {
                        continue;
                    }
                    String text = str(re.getAsJsonObject(), "rowContent", "RowContent");
                    if (!TextUtils.isEmpty(text)) {
                        blocks.add(Block.line(text));
                    }
                }
            }
        }

        // Pairs are read from kvDetails, or from data when kvDetails is not an array.
        JsonObject kvInfo = obj(sub, "kvInfo", "KvInfo");
        JsonArray kvDetails = arr(kvInfo, "kvDetails", "KvDetails");
        if (kvDetails == null) {
            kvDetails = arr(kvInfo, "data", "Data");
        }
        if (kvDetails != null) {
            for (JsonElement ke : kvDetails) {
                if (ke == null || !ke.isJsonObject()) {
                    continue;
                }
                JsonObject kv = ke.getAsJsonObject();
                String key = str(kv, "keyName", "KeyName");
                String value = str(kv, "value", "Value");
                // A pair is kept if either side is non-empty; blockToText then prints whichever
                // side exists.
                if (!TextUtils.isEmpty(key) || !TextUtils.isEmpty(value)) {
                    blocks.add(Block.kv(key, value));
                }
            }
        }
        return blocks;
    }

    /**
     * Only each cell's start coordinates are used, so a cell spanning several rows or columns
     * fills one slot. A later cell with the same coordinates overwrites an earlier one. Missing or
     * non-numeric coordinates become 0 through num.
     */
    private static List<List<String>> buildTableRows(JsonObject table) {
        List<List<String>> rows = new ArrayList<>();
        JsonArray cells = arr(table, "cellDetails", "CellDetails");
        if (cells == null || cells.size() == 0) {
            return rows;
        }

        TreeMap<Integer, TreeMap<Integer, String>> grid = new TreeMap<>();
        int maxRow = 0;
        int maxCol = 0;
        for (JsonElement ce : cells) {
            if (ce == null || !ce.isJsonObject()) {
                continue;
            }
            JsonObject c = ce.getAsJsonObject();
            int r = num(c, "rowStart", "RowStart");
            int col = num(c, "columnStart", "ColumnStart", "colStart", "ColStart");
            String text = str(c, "cellContent", "CellContent");
            TreeMap<Integer, String> rowMap = grid.get(r);
            if (rowMap == null) {
                rowMap = new TreeMap<>();
                grid.put(r, rowMap);
            }
            rowMap.put(col, text);
            maxRow = Math.max(maxRow, r);
            maxCol = Math.max(maxCol, col);
        }

        // Builds a dense grid from row 0 to maxRow and column 0 to maxCol, fills gaps with "", and
        // drops rows whose cells are all empty. For example, cells (0,0)"A", (0,2)"C" and (2,1)"D"
        // give ["A","","C"] and ["","D",""], and empty row 1 is skipped. Negative indices are
        // stored in grid but never read.
        for (int r = 0; r <= maxRow; r++) {
            TreeMap<Integer, String> rowMap = grid.get(r);
            List<String> row = new ArrayList<>();
            boolean any = false;
            for (int c = 0; c <= maxCol; c++) {
                String value = rowMap == null ? "" : rowMap.get(c);
                if (value == null) {
                    value = "";
                }
                if (!value.isEmpty()) {
                    any = true;
                }
                row.add(value);
            }
            if (any) {
                rows.add(row);
            }
        }
        return rows;
    }

    // ==================== 纯文本 ====================

    private static String blocksToPlainText(List<Block> blocks) {
        // Blocks are separated by a blank line. Blocks that render empty are skipped entirely, so
        // no doubled separators appear.
        if (blocks == null || blocks.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Block b : blocks) {
            String text = blockToText(b);
            if (TextUtils.isEmpty(text)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(text);
        }
        return sb.toString();
    }

    private static String blockToText(Block b) {
        if (b == null || b.type == null) {
            return "";
        }
        switch (b.type) {
            case "paragraph":
            case "line":
                return b.text == null ? "" : b.text;
            case "kv":
                // Uses a full-width colon, giving "key：value" when both sides exist; otherwise it
                // returns whichever side is non-empty.
                if (!TextUtils.isEmpty(b.key) && !TextUtils.isEmpty(b.value)) {
                    return b.key + "：" + b.value;
                }
                return !TextUtils.isEmpty(b.key) ? b.key : (b.value != null ? b.value : "");
            // Rows are joined by newlines and cells by tabs. The newline is appended before the
            // null-row check, so a null row leaves an empty line: [["a","b"], null, ["c"]] renders
            // as "a\tb\n\nc".
            case "table":
                if (b.rows == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (List<String> row : b.rows) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    if (row == null) {
                        continue;
                    }
                    for (int i = 0; i < row.size(); i++) {
                        if (i > 0) {
                            sb.append('\t');
                        }
                        sb.append(row.get(i) == null ? "" : row.get(i));
                    }
                }
                return sb.toString();
            default:
                return "";
        }
    }

    /**
     * Returns "" for zero or negative sizes. Values below 1024 print as bytes and values below 1
     * MiB as KB with one decimal; larger values print as MB with two decimals. So 1536 gives "1.5
     * KB" and 5,242,880 gives "5.00 MB". The fixed locale keeps the output independent of the
     * device's default locale.
     */
    public static String formatFileSize(long size) {
        if (size <= 0) {
            return "";
        }
        if (size < 1024) {
            return size + " B";
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.CHINA, "%.1f KB", size / 1024f);
        }
        return String.format(Locale.CHINA, "%.2f MB", size / (1024f * 1024f));
    }

    // ==================== JSON 序列化 ====================

    public static String blocksToJson(List<Block> blocks) {
        // A null list is serialised as "[]" rather than "null".
        return new Gson().toJson(blocks == null ? new ArrayList<Block>() : blocks);
    }

    /**
     * Never throws and never returns null. Empty input, malformed JSON or a JSON null all yield an
     * empty mutable list.
     */
    public static List<Block> blocksFromJson(String json) {
        List<Block> list = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            Block[] arr = new Gson().fromJson(json, Block[].class);
            if (arr != null) {
                Collections.addAll(list, arr);
            }
        } catch (Exception ignore) {
        }
        return list;
    }

    // ==================== JSON 工具 ====================

    private static String normalize(String text) {
        // The order of these steps matters. Line endings are unified first so the
        // trailing-whitespace pattern also matches lines that ended in CRLF. Runs of three or more
        // newlines then collapse to one blank line. For example, "a  \r\n\r\n\r\nb" becomes
        // "a\n\nb".
        if (text == null) {
            return "";
        }
        text = text.replace("\r\n", "\n").replace("\r", "\n");
        text = text.replaceAll("[ \\t]+\\n", "\n");
        text = text.replaceAll("\\n{3,}", "\n\n");
        return text.trim();
    }

    /**
     * The first key whose value is a JSON primitive wins, so numbers and booleans come back as
     * text. Objects, arrays and JSON null are skipped. The result is trimmed and is "" rather than
     * null when nothing matches.
     */
    private static String str(JsonObject obj, String... keys) {
        if (obj == null) {
            return "";
        }
        for (String key : keys) {
            JsonElement el = obj.get(key);
            if (el != null && el.isJsonPrimitive()) {
                return el.getAsString().trim();
            }
        }
        return "";
    }

    /**
     * Returns 0 when no key matches or the text is not a plain integer; "3.0" therefore gives 0,
     * because parseInt rejects decimals.
     */
    private static int num(JsonObject obj, String... keys) {
        String s = str(obj, keys);
        if (TextUtils.isEmpty(s)) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the first key whose value is an object. A null parent gives null, which lets calls
     * be nested without checks.
     */
    private static JsonObject obj(JsonObject parent, String... keys) {
        if (parent == null) {
            return null;
        }
        for (String key : keys) {
            JsonElement el = parent.get(key);
            if (el != null && el.isJsonObject()) {
                return el.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Same contract as obj, but for arrays: the first matching key wins, and a null parent or no
     * match gives null.
     */
    private static JsonArray arr(JsonObject parent, String... keys) {
        if (parent == null) {
            return null;
        }
        for (String key : keys) {
            JsonElement el = parent.get(key);
            if (el != null && el.isJsonArray()) {
                return el.getAsJsonArray();
            }
        }
        return null;
    }
}
