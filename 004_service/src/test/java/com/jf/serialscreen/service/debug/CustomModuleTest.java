/*
 * Drives a CustomModule built by EngineController.createDefault with three recording callbacks:
 * log entries go into logs, each triggered output into outputs as "index=value", and each shutdown
 * callback raises a counter. The test does not assume that start or execInput has finished when it
 * returns, so every check polls logs through await until an entry of the wanted level and text
 * appears. The tests cover init and execInput reaching the outputs, faulty $ calls that are logged
 * as errors without any output, and a syntax error, recursion and an endless loop ending a run.
 * The shared module is shut down after each test.
 */
package com.jf.serialscreen.service.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jf.serialscreen.service.lang.Language;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.logging.LogLevel;

class CustomModuleTest {

    /**
     * Copy-on-write lists let the module's callbacks append entries while the test thread streams
     * over them in await.
     */
    private final List<LogInfo> logs = new CopyOnWriteArrayList<>();

    private final List<String> outputs = new CopyOnWriteArrayList<>();

    private final AtomicInteger shutdowns = new AtomicInteger();

    /**
     * The output callback gets an index and a value and stores them as one string, so both the
     * order and the content of outputs can be compared with a single list.
     */
    private final CustomModule module = new CustomModule(EngineController.createDefault(logs::add,
            (index, value) -> outputs.add(index + "=" + value), shutdowns::incrementAndGet));

    @AfterEach
    void shutdown() {
        // Stops the shared module so that a script still running does not outlive its test.
        module.shutdown();
    }

    private void await(String what, Predicate<List<LogInfo>> done) throws InterruptedException {
        // Polls up to 300 times at 100 ms intervals, about 30 seconds, and stops early once the
        // predicate holds; the final assertion then prints every level and message on failure.
        for (int i = 0; i < 300 && !done.test(logs); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.test(logs), what + ": " + messages());
    }

    private void awaitMessage(LogLevel level, String message) throws InterruptedException {
        // An entry matches when its level is equal and its message contains the text, so extra
        // text around the expected part is allowed.
        await(message, l -> l.stream().anyMatch(log -> log.getLevel() == level && log.getMessage().contains(message)));
    }

    private List<String> messages() {
        return logs.stream().map(l -> l.getLevel() + " " + l.getMessage()).toList();
    }

    @Test
    void aScriptRunsInitAndExecInputAndReachesThePrinters() throws Exception {
        // The settings JSON reaches init, so $Log prints its name; the last argument bounds the
        // output indexes, and with 2, index 3 is reported as invalid in the next test.
        module.start("function init(settings) { $Log(settings.name); }\n"
                + "function execInput(index, params) {\n"
                + "  $TriggerOutString(index, 'a', params[0].value);\n"
                + "  $TriggerOutHex(2, '0A0B');\n"
                + "  $TriggerOut(0, JSON.stringify({type: 2, value: 'FF'}), JSON.stringify({type: 1, value: 'ok'}));\n"
                + "  $Wait(1);\n"
                + "}", "{\"name\":\"device\"}", 2);
        awaitMessage(LogLevel.INFO, "$Log: device");
        awaitMessage(LogLevel.INFO, MessageFormat.format(Language.getInstance().ExecFunctionSuccess, "init"));

        module.execInput(1, List.of(new Parameter(1, "x")));
        awaitMessage(LogLevel.INFO, MessageFormat.format(Language.getInstance().ExecFunctionSuccess, "execInput"));
        // Traced: $TriggerOutString on index 1 gives 'a' and the parameter 'x', each JSON-quoted,
        // inside a JSON array; $TriggerOutHex passes the hex text bare; $TriggerOut keeps type 2
        // value FF as it is and quotes type 1 value ok like a string.
        assertEquals(List.of("1=[\"\\\"a\\\"\",\"\\\"x\\\"\"]", "2=[\"0A0B\"]", "0=[\"FF\",\"\\\"ok\\\"\"]"), outputs);
        // This entry already exists because $Wait ran before execInput reported success.
        awaitMessage(LogLevel.INFO, "$Wait: 1");
    }

    @Test
    void badOutputsAreReportedAndTheScriptGoesOn() throws Exception {
        // Each call has one fault: index 3 beyond the limit of 2, a string that is not hex, a
        // number where a string is needed, text that is not JSON, and a wait that is not a number.
        // None of them stops the run, because init still reports success.
        module.start("function init() { $TriggerOutString(3, 'a'); $TriggerOutHex(1, 'XYZ'); $TriggerOutString(1, 5);"
                + " $TriggerOut(1, 'no json'); $Wait('soon'); }", "{}", 2);
        awaitMessage(LogLevel.INFO, MessageFormat.format(Language.getInstance().ExecFunctionSuccess, "init"));
        Language language = Language.getInstance();
        // The expected errors are the Language templates filled with the bad values; the $Wait
        // argument appears JSON-quoted.
        for (String message : new String[]{MessageFormat.format(language.InvalidNo, 3),
                MessageFormat.format(language.IncorrectHex, "XYZ"), language.ParameterString,
                MessageFormat.format(language.InvalidParameter, "no json"),
                MessageFormat.format(language.InvalidParameter, "\"soon\"")}) {
            awaitMessage(LogLevel.ERROR, message);
        }
        // No faulty call reached the output callback.
        assertTrue(outputs.isEmpty(), outputs.toString());
    }

    @Test
    void scriptErrorsRecursionAndShutdownEndTheRun() throws Exception {
        module.start("function init( {", "{}", 1);
        // The syntax error fails the start before init runs; the {0} placeholder is removed so
        // that only the template's fixed text is matched.
        awaitMessage(LogLevel.ERROR, Language.getInstance().InitProgramFailed.replace("{0}", ""));

        // Unbounded recursion in f must show up as the StackOverflowError message rather than end
        // the test thread.
        CustomModule recursive = new CustomModule(EngineController.createDefault(logs::add, null, shutdowns::incrementAndGet));
        recursive.start("function f() { return f() + 1; }\nfunction init() { f(); }", "{}", 1);
        awaitMessage(LogLevel.ERROR, Language.getInstance().StackOverflowError);
        assertEquals(1, shutdowns.get());
        recursive.shutdown();

        // Both callbacks are null, so only shutdown can end the endless loop in execInput.
        CustomModule endless = new CustomModule(EngineController.createDefault(logs::add, null, null));
        endless.start("function init() {}\nfunction execInput() { while (true) {} }", "{}", 1);
        awaitMessage(LogLevel.INFO, MessageFormat.format(Language.getInstance().ExecFunctionSuccess, "init"));
        endless.execInput(0, null);
        // The call is logged with its arguments, which shows that the loop has begun before
        // shutdown.
        awaitMessage(LogLevel.INFO, "execInput(0, null)");
        endless.shutdown();
        // Shutdown ends the loop and the run reports an execInput failure; {0} is filled with the
        // function name, and the {1} placeholder with its leading space is removed so the rest can
        // be matched.
        awaitMessage(LogLevel.ERROR, Language.getInstance().ExecFunctionFailure.replace("{0}", "execInput").replace(" {1}", ""));
    }
}
