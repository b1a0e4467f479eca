/*
 * Static string helpers for padding, null handling, URL encoding and decoding, formatting the
 * current time, stripping HTML tags with hex entity decoding, and splitting a URL into a map. The
 * helpers are independent except that htmlTagRemover() calls htmlconvert() and getQueryMap() calls
 * url2decode().
 */
package common.app.library;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    public final static String Empty = "";
    public final static String Br = "\n";
    public final static String JsonNull = "null";

    public static String spaceDelete(String value) {
        // Each space becomes "_", and a null value throws NullPointerException.
        return value.replaceAll(" ", "_");
    }

    public static String padLeft(String value, String str, int len) {

        // A null value turns into "null" here. For example, padLeft("7", "0", 3) gives maxLoop 2
        // and returns "007". A str longer than one character is still repeated maxLoop times, so
        // the result can be longer than len.
        value = "" + value; // ここで文字列に
        StringBuffer padding = null;
        int maxLoop = len - value.length();
        if (maxLoop <= 0)
            return value;
        padding = new StringBuffer(maxLoop);
        padding.append(str);
        for (int i = 1; i < maxLoop; i++) {
            padding.append(str);
        }
        return padding + value;
    }

    public static String null2string(String str) {
        if (str == null) {
            return Empty;
        }

        // The literal text "null" is also treated as empty.
        if (str.equals(JsonNull)) {
            return Empty;
        } else {
            return str;
        }

    }

    public static Boolean string2boolean(String str) {
        if (str == null) {
            return false;
        }

        // Only null and "0" give false, so "false" or "" gives true.
        if (str.equals("0")) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * URLEncoder writes a space as "+". If encoding fails, the input is returned unchanged.
     */
    public static String url2encode(String url) {
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * A malformed percent escape makes decoding fail, and then the input is returned as it was.
     */
    public static String url2decode(String url) {
        try {
            url = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
        }
        return url;
    }

    public static String date2string(String format) {
        long now = System.currentTimeMillis();
        final Date sdate = new Date(now);
        // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(sdate);
    }

    public static String htmlTagRemover(String input) {
        String output = input;
        // The non-greedy match removes the shortest "<...>" runs, and DOTALL lets a tag span line
        // breaks.
        String pattern = "<.+?>";
        Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
        Matcher m = p.matcher(input);
        output = m.replaceAll("");
        try {
            // If entity decoding fails, for example on non-hex digits before ";", the tag-stripped
            // text is kept.
            output = htmlconvert(output);
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Splits on "&#x". In each piece after the first that contains ;, the hex digits before the
     * first ; become one char and the rest of the piece is kept. For example, "a;&#x41;b;" gives
     * "a;Ab;". Other pieces are only trimmed.
     */
    private static String htmlconvert(String html) {
        String[] strTemp = html.split("&#x");
        int leng = strTemp.length;
        String msg = Empty;
        for (int i = 0; i < leng; i++) {
            if (i > 0 && strTemp[i].indexOf(";") != -1) {
                String work = strTemp[i].trim();
                int end = work.indexOf(";");
                msg += String.valueOf((char)Integer.parseInt(work.substring(0, end), 16)) + work.substring(end + 1);
            } else {
                msg += strTemp[i].trim();
            }
        }
        return msg;
    }

    public static String singlequote(String str) {
        return "'" +str + "'";
    }

    /**
     * スキーム情報 ＆クエリ情報をmapに格納する
     * @param str String                対象文字列 ex)"scheme://host.example?key=value"
     * @return map<String, String>    key,value の形式で検索条件を返す
     */
    public static Map<String, String> getQueryMap(String str) {
        Map<String, String> queryMap = new HashMap<>();
        String[] clauses = str.split("//");
        if( clauses.length > 0) {
            queryMap.put("scheme", clauses[0].replace(":",""));
        }

        if( clauses.length > 1) {
            String host = clauses[1];
            if(host.split("\\?").length > 0) {
                host = host.split("\\?")[0];
            }

            if(host.split("/").length > 0) {
                host = host.split("/")[0];
            }

            queryMap.put("host", host);
        } else {
            queryMap.put("host", "");
        }

        // Only the text between the first and second "?" becomes query.
        if(str.split("\\?").length > 1) {
            queryMap.put("query", str.split("\\?")[1]);
        }

        // The whole string is split on "&", not only the query. Each piece keeps the text before
        // its first "=" as key and the text between the first and second "=" as value, and the key
        // is cut after "?". A key named scheme, host or query overwrites that entry.
        String[] keys = str.split("&");
        for (String key_value : keys) {
            String[] pair = key_value.split("=");
            String key = "";
            String value = "";
            if(pair.length > 0) {
                key = pair[0];
            }
            if(pair.length > 1) {
                value = pair[1];
            }
            if(key.split("\\?").length > 1) {
                key = key.split("\\?")[1];
            }
            queryMap.put(key, url2decode(value));
        }
        return queryMap;
    }
}
