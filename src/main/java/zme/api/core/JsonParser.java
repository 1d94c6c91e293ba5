/*
 * Converts JSON text into a Map whose objects become HashMaps and arrays ArrayLists. It uses a
 * json-simple container factory kept in a static field, which the constructor sets, so each new
 * JsonParser replaces the factory used by every later static call; parse errors are logged and
 * rethrown as ZingMeApiException.
 */
package zme.api.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zme.api.exception.ZingMeApiException;

public class JsonParser {

    private static Logger log = Logger.getLogger(JsonParser.class);
    private static ContainerFactory containerFactory;

    public JsonParser() {
        containerFactory = new ContainerFactory() {

            @Override
            public HashMap<String, Object> createObjectContainer() {
                return new HashMap<String, Object>();
            }

            @Override
            public ArrayList<String> creatArrayContainer() {
                return new ArrayList<String>();
            }

        };
    }

    public static Map<String, Object> parseMsgToMap(String msg) throws ZingMeApiException{
        JSONParser parser = new JSONParser();
        try {
            // Only a top-level JSON object passes this cast; an array or scalar raises
            // ClassCastException, which the catch below does not convert.
            return (HashMap<String, Object>) parser.parse(msg, containerFactory);
        } catch (ParseException ex) {
            log.error("Unable to parse JSON format text.", ex);
            throw new ZingMeApiException("-100001", "json decode", ex.getMessage());
        }
    }
}
