package live.game;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

/**
 * JSON text to objects (fastjson), filling public fields and setters by name.
 */
public class JsonUtils {

    public static <T> T fromJson(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    /**
     * The same, also taking single quotes, unquoted names and stray commas.
     */
    public static <T> T fromJsonLenient(String json, Class<T> type) {
        return JSON.parseObject(json, type, Feature.AllowSingleQuotes, Feature.AllowUnQuotedFieldNames,
                Feature.AllowArbitraryCommas, Feature.IgnoreNotMatch);
    }
}
