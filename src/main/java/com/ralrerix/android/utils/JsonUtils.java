/*
 * Compares, converts and escapes org.json values. equalArrays and equalObjects call each other, so
 * nested objects and arrays are compared by structure; order matters for arrays but not for object
 * keys. toMap turns a JSONObject into nested maps and Object arrays. escapeJs prepares text for a
 * single-quoted JavaScript string literal.
 */
package com.ralrerix.android.utils;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Returns true for the same reference, including two nulls, and false when only one side is
     * null or the lengths differ.
     */
    public static boolean equalArrays(JSONArray jsonArray1, JSONArray jsonArray2) {
        if (jsonArray1 == jsonArray2) {
            return true;
        }

        if (jsonArray1 == null || jsonArray2 == null) {
            return false;
        }

        if (jsonArray1.length() != jsonArray2.length()) {
            return false;
        }

        if (jsonArray1.length() == 0) {
            return true;
        }

        // The first element chooses the strategy for the whole array: two objects mean
        // element-wise equalObjects, and two arrays mean recursion. Anything else falls through to
        // comparing the arrays' JSON text. A later element of another type fails the cast, which
        // is caught and gives false.
        try {
            Object value1 = jsonArray1.get(0);
            Object value2 = jsonArray2.get(0);
            if (value1 instanceof JSONObject && value2 instanceof JSONObject) {
                for (int i = 0; i < jsonArray1.length(); i++) {
                    if (!equalObjects((JSONObject) jsonArray1.get(i), (JSONObject) jsonArray2.get(i))) {
                        return false;
                    }
                }
                return true;
            }
            if (value1 instanceof JSONArray && value2 instanceof JSONArray) {
                for (int i = 0; i < jsonArray1.length(); i++) {
                    if (!equalArrays((JSONArray) jsonArray1.get(i), (JSONArray) jsonArray2.get(i))) {
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        // For example, [1,"a"] matches [1,"a"] here, but [1] and ["1"] differ because the text
        // keeps the quotes.
        return jsonArray1.toString().equals(jsonArray2.toString());
    }

    /**
     * Declared as Object only so toMap can cast the result; the value returned is always the
     * HashMap built here.
     */
    private static Object toMapRecursive(JSONObject object) {
        Map<String, Object> map = new HashMap<String, Object>(1);
        try {
            Iterator<?> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                Object value = object.get(key);
                if (value instanceof JSONArray) {
                    JSONArray srcArray = (JSONArray) value;
                    // A JSON array becomes an Object[], and objects inside it become maps. An
                    // array nested directly inside an array stays a JSONArray.
                    Object[] valueItems = new Object[srcArray.length()];
                    for (int i = 0; i < valueItems.length; i++) {
                        Object item = srcArray.get(i);
                        if(item instanceof JSONObject) {
                            valueItems[i] = toMapRecursive((JSONObject) item);
                        } else {
                            valueItems[i] = item;
                        }
                    }
                    map.put(key, valueItems);
                } else if (value instanceof JSONObject) {
                    map.put(key, toMapRecursive((JSONObject) value));
                } else {
                    map.put(key, value);
                }
            }
        } catch (JSONException e) {
        }

        // If a JSONException is thrown part way, the map keeps whatever keys were converted before
        // it.
        return map;
    }

    public static Map<String, Object> toMap(JSONObject object) {
        // Unchecked cast that holds because toMapRecursive always returns a Map<String, Object>.
        return (Map<String, Object>) toMapRecursive(object);
    }

    /**
     * Compares two JSONObjects. To pass this test neither one should contain anything that the other does not.
     */
    public static boolean equalObjects(JSONObject jsonObject1, JSONObject jsonObject2) {
        if (jsonObject1 == jsonObject2) {
            return true;
        }

        if (jsonObject1 == null || jsonObject2 == null) {
            return false;
        }

        // Equal sizes plus every key of the first being found in the second mean both objects have
        // the same key set. That is why only the first object's keys are iterated.
        if (jsonObject1.length() != jsonObject2.length()) {
            return false;
        }

        Iterator<String> keys1 = jsonObject1.keys();

        boolean hasNext = keys1.hasNext();
        if (hasNext) {
            while (keys1.hasNext()) {
                String key = keys1.next();
                try {
                    // Plain values that are not equal() are still matched by their text, so 1 and
                    // 1L, or 1 and "1", count as equal.
                    Object value1 = jsonObject1.get(key);
                    // A key missing from the second object makes get throw, and the catch below
                    // turns that into false.
                    Object value2 = jsonObject2.get(key);

                    // if these values are objects, call equal objects.
                    if (value1 instanceof JSONObject && value2 instanceof JSONObject) {
                        if (!equalObjects((JSONObject) value1, (JSONObject) value2))
                            return false;

                        // if these values are arrays, call equal arrays.
                    } else if (value1 instanceof JSONArray && value2 instanceof JSONArray) {
                        if (!equalArrays((JSONArray) value1, (JSONArray) value2))
                            return false;
                    } else if (value1.equals(value2)) {
                    } else {
                        // We know that this is two simple values. Let's compare the string representation.
                        if (!value1.toString().equals(value2.toString())) {
                            return false;
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Parses the string into a JSONObject; a null string is rejected with a JSONException.
     */
    public static JSONObject parseJson(String json) throws JSONException {
        if (json == null)
            throw new JSONException("String parameter shouldn't be null!");

        return new JSONObject(json);
    }

    /**
     * Backslash-escapes the single quote, backslash, slash and the \b \f \n \r \t controls, and
     * copies every other char unchanged, double quotes included. For example, it's/ok becomes
     * it\'s\/ok. For empty text, current() returns DONE at once, so the result is empty.
     */
    public static String escapeJs( String string )
    {
        StringBuilder escapedStringBuilder = new StringBuilder();

        StringCharacterIterator charIterator = new StringCharacterIterator( string );

        for ( char currChar = charIterator.current(); currChar != CharacterIterator.DONE; currChar = charIterator.next() )
        {
            if ( currChar == '\'' )
            {
                escapedStringBuilder.append( "\\'" );
            }
            else if ( currChar == '\\' )
            {
                escapedStringBuilder.append( "\\\\" );
            }
            else if ( currChar == '/' )
            {
                escapedStringBuilder.append( "\\/" );
            }
            else if ( currChar == '\b' )
            {
                escapedStringBuilder.append( "\\b" );
            }
            else if ( currChar == '\f' )
            {
                escapedStringBuilder.append( "\\f" );
            }
            else if ( currChar == '\n' )
            {
                escapedStringBuilder.append( "\\n" );
            }
            else if ( currChar == '\r' )
            {
                escapedStringBuilder.append( "\\r" );
            }
            else if ( currChar == '\t' )
            {
                escapedStringBuilder.append( "\\t" );
            }
            else
            {
                escapedStringBuilder.append( currChar );
            }
        }

        return escapedStringBuilder.toString();
    }
}
