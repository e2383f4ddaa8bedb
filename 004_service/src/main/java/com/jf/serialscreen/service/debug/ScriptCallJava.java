/*
 * Host functions that a QuickJS script calls to log messages, send output and pause, each turning
 * script arguments into lines on the shared EngineController. The three send methods run the same
 * pipeline. First checkIndex turns the first argument into an output number from 0 to outCount
 * inclusive. Then checkValues requires every remaining argument to be a string, and a check for
 * that method's format follows. Only then does logInfo record the call and logDebugLine receive
 * the payload for that number. Validation failures are thrown as CoreException with localized text
 * from Language and caught in each public method, so a bad call is logged as an error and the
 * script keeps running.
 */
package com.jf.serialscreen.service.debug;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.service.lang.Language;

import io.roastedroot.quickjs4j.annotations.Builtins;
import io.roastedroot.quickjs4j.annotations.HostFunction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The public methods are called by the registration lambdas in ScriptCallJava_Builtins.
 */
@SuppressWarnings("unused")
@Builtins
public class ScriptCallJava {
    /**
     * Source label given to every logInfo and logError call made here.
     */
    private static final String SYSTEM = "System";

    /**
     * Highest accepted output number; checkIndex accepts it as well as zero, so there are outCount
     * + 1 valid numbers.
     */
    private final int outCount;
    private final EngineController logger;

    public ScriptCallJava(int outCount, EngineController logger) {
        this.outCount = outCount;
        this.logger = logger;
    }

    /**
     * Print log for specify.
     *
     * @param message <p><code>Map</code>, <code>List</code> and arrays are logged as JSON
     */
    @HostFunction
    public void log(Object message) {
        // A null argument logs the literal text null instead of failing on getClass below.
        if (message == null) {
            logger.logInfo(SYSTEM, "" + "$Log: null");
        } else if (message instanceof Map || message instanceof List || message.getClass().isArray()) {
            // Maps, lists and Java arrays are serialized with fastjson so their contents appear,
            // e.g. a list of 1 and 2 logs $Log: [1,2]; anything else falls through to its
            // toString.
            logger.logInfo(SYSTEM, "$Log: " + JSON.toJSONString(message));
        } else {
            logger.logInfo(SYSTEM, "$Log: " + message);
        }
    }

    /**
     * Send strings for specify.
     *
     * @param index  <p>Support index range <code>[0, {@link #outCount}]</code>
     * @param values Strings to send
     */
    @HostFunction
    public void triggerOutString(Object index, Object... values) {
        try {
            String method = "TriggerOutString";
            // The index is checked before the values, so a call with both a bad index and a
            // non-string value reports only the index error.
            int fIndex = checkIndex(method, index);
            String[] fValues = checkValues(method, fIndex, values);

            logger.logInfo(SYSTEM, String.format("$" + method + ": %d, %s", fIndex, JSON.toJSONString(fValues)));

            // Each string is wrapped in literal double quotes before the list is JSON encoded,
            // which marks it as text; triggerOut marks its type 1 values the same way, while hex
            // is sent bare.
            List<String> strings = Arrays.stream(fValues).map(v -> "\"" + v + "\"").collect(Collectors.toList());
            logger.logDebugLine(fIndex, JSON.toJSONString(strings));
        } catch (Exception e) {
            logger.logError(SYSTEM, e.getMessage());
        }
    }

    /**
     * Send binary data (hex format) for specify.
     *
     * @param index  <p>Support index range <code>[0, {@link #outCount}]</code>
     * @param values Hex strings to send
     */
    @HostFunction
    public void triggerOutHex(Object index, Object... values) {
        try {
            String method = "TriggerOutHex";
            int fIndex = checkIndex(method, index);
            String[] fValues = checkValues(method, fIndex, values);

            // One bad value rejects the whole call before anything is logged or sent.
            checkHexValues(method, fIndex, fValues);

            String value = JSON.toJSONString(fValues);
            logger.logInfo(SYSTEM, String.format("$" + method + ": %d, %s", fIndex, value));

            // The same JSON array that was logged is sent without quote marking, so its elements
            // go out as hex rather than text.
            logger.logDebugLine(fIndex, value);
        } catch (Exception e) {
            logger.logError(SYSTEM, e.getMessage());
        }
    }

    /**
     * Send strings or binary data (hex format) for specify.
     *
     * @param index  <p>Support index range <code>[0, {@link #outCount}]</code>
     * @param values <p>JSON objects with <code>type</code> and <code>value</code>:
     *               <ul>
     *               <li><code>type</code> 1: <code>value</code> is a string</li>
     *               <li><code>type</code> 2: <code>value</code> is hex</li>
     *               </ul>
     */
    @HostFunction
    public void triggerOut(Object index, Object... values) {
        try {
            String method = "TriggerOut";
            int fIndex = checkIndex(method, index);
            String[] fValues = checkValues(method, fIndex, values);

            // Parses each string as a JSON object and builds the payload: type 1 values wrapped in
            // quotes, type 2 values kept as bare hex, anything else rejected, e.g.
            // {"type":1,"value":"ok"} and {"type":2,"value":"0A"} give ["\"ok\"","0A"].
            List<String> hexs = checkHexObjectValues(method, fIndex, fValues);
            // The strings are parsed a second time here to log the raw values without the quote
            // marking.
            List<String> outs = Arrays.stream(fValues).map(v -> JSONObject.parseObject(v).getString("value")).collect(Collectors.toList());
            logger.logInfo(SYSTEM, String.format("$" + method + ": %d, %s", fIndex, JSON.toJSONString(outs)));
            logger.logDebugLine(fIndex, JSON.toJSONString(hexs));
        } catch (Exception e) {
            logger.logError(SYSTEM, e.getMessage());
        }
    }

    /**
     * Sleep for the given time
     *
     * @param millis Wait interval in milliseconds
     */
    @HostFunction
    public void wait(Object millis) {
        try {
            String method = "Wait";
            // Non-numbers are rejected; numbers are truncated to int, so 1500.9 waits 1500 ms.
            int fMillis = checkMillis(method, millis);
            logger.logInfo(SYSTEM, String.format("$Wait: %d", fMillis));
            // A negative value makes Thread.sleep throw IllegalArgumentException, which the catch
            // below logs as an error.
            sleep(fMillis);
        } catch (Exception e) {
            logger.logError(SYSTEM, e.getMessage());
        }
    }

    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets callers further up see the interruption; the wait
            // just ends early with no error logged.
            Thread.currentThread().interrupt();
        }
    }

    private void checkHexValues(String method, int index, String[] values) {
        for (String value : values) {
            // The pattern demands whole byte pairs with no spaces or prefix, so 0A1b passes while
            // ABC, 0x0A and 0A 1B fail; blank text is rejected by the separate isBlank test.
            if (StringUtils.isBlank(value) || !value.matches("([0-9A-Fa-f]{2})*")) {
                throw new CoreException(String.format("$%s: %d, %s", method, index, MessageFormat.format(Language.getInstance().IncorrectHex, value)));
            }
        }
    }

    /**
     * Renders a rejected argument for error text: strings in quotes, other objects as JSON, with
     * toString as the fallback if serialization throws.
     */
    private String toString(Object o) {
        String value;
        if (o instanceof String) {
            value = "\"" + o + "\"";
        } else {
            try {
                value = JSONObject.toJSONString(o);
            } catch (Exception e) {
                value = o == null ? "" : o.toString();
            }
        }
        return value;
    }

    private int checkMillis(String method, Object millis) {
        int fMillis;
        if (millis instanceof Number) {
            fMillis = ((Number) millis).intValue();
        } else {
            String value = toString(millis);
            throw new CoreException(String.format("$%s: %s", method, MessageFormat.format(Language.getInstance().InvalidParameter, value)));
        }
        return fMillis;
    }

    private int checkIndex(String method, Object index) {
        int fIndex;
        if (index instanceof Number) {
            fIndex = ((Number) index).intValue();
            // The upper bound is inclusive, e.g. with outCount 4 the numbers 0 to 4 pass and 5
            // fails; fractions are truncated first, so 2.7 becomes 2.
            if (fIndex < 0 || fIndex > outCount) {
                throw new CoreException(String.format("$%s: %s", method, MessageFormat.format(Language.getInstance().InvalidNo, fIndex)));
            }
        } else {
            String value = toString(index);
            throw new CoreException(String.format("$%s: %s", method, MessageFormat.format(Language.getInstance().InvalidNo, value)));
        }
        return fIndex;
    }

    private String[] checkValues(String method, int index, Object... values) {
        // Passing no values after the index is allowed and yields an empty payload rather than an
        // error.
        if (values == null || values.length == 0) {
            return new String[0];
        }

        List<String> fValues = new ArrayList<>();
        for (Object value : values) {
            // Numbers and objects are not converted; a script must turn anything else into a
            // string itself.
            if (!(value instanceof String)) {
                throw new CoreException(String.format("$%s: %d, %s %s", method, index, JSON.toJSONString(value), Language.getInstance().ParameterString));
            }
            fValues.add(value.toString());
        }
        return fValues.toArray(new String[0]);
    }

    /**
     * Builds payload elements in input order; the first invalid entry throws and discards all of
     * them.
     */
    private List<String> checkHexObjectValues(String method, int index, String[] values) {
        List<String> hexs = new ArrayList<>();
        for (String s : values) {
            int type;
            String value;
            try {
                JSONObject object = JSONObject.parseObject(s);
                // getIntValue gives 0 when type is missing, which falls to the rejection branch
                // below.
                type = object.getIntValue("type");
                value = object.getString("value");
            } catch (Exception e) {
                // Text that is not a JSON object fails parsing and is reported with the original
                // string.
                throw new CoreException(String.format("$%s: %d, %s", method, index, MessageFormat.format(Language.getInstance().InvalidParameter, s)));
            }

            if (type == 1) {
                hexs.add("\"" + value + "\"");
            } else if (type == 2) {
                if (StringUtils.isBlank(value) || !value.matches("([0-9A-Fa-f]{2})*")) {
                    throw new CoreException(String.format("$%s: %d, %s", method, index, MessageFormat.format(Language.getInstance().IncorrectHex, value)));
                } else {
                    hexs.add(value);
                }
            } else {
                throw new CoreException(String.format("$%s: %d, %s", method, index, MessageFormat.format(Language.getInstance().InvalidParameter, s)));
            }
        }

        return hexs;
    }
}
