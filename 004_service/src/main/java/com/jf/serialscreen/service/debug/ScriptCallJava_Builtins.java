/*
 * Builds the QuickJS Builtins module named ScriptCallJava, exposing five methods of one
 * ScriptCallJava instance to scripts under the same names. Each HostFunction declares the Java
 * parameter types and a Void result. Its lambda takes the argument list by position, casts each
 * entry to the declared type and forwards the call to the instance. It returns null because the
 * methods return nothing. For the three send functions the second entry is cast to Object[] and
 * passed as the varargs array.
 */
package com.jf.serialscreen.service.debug;

import io.roastedroot.quickjs4j.core.Builtins;
import io.roastedroot.quickjs4j.core.HostFunction;

import java.util.List;

public final class ScriptCallJava_Builtins {
    /**
     * Private constructor, since the class only offers the static factory.
     */
    private  ScriptCallJava_Builtins() {}

    /**
     * Scripts must use the module name and function names given here, and each type list and its
     * casts must stay in step with the matching ScriptCallJava signature.
     */
    public static Builtins toBuiltins(ScriptCallJava jsModule) {
        return Builtins.builder("ScriptCallJava")
                        .add(
                                new HostFunction(
                                        "log",
                                        List.of(Object.class),
                                        Void.class,
                                        args -> {
                                            jsModule.log(
                                                    (java.lang.Object) args.get(0));
                                            return null;
                                        }),
                                new HostFunction(
                                        "triggerOutString",
                                        List.of(Object.class, Object[].class),
                                        Void.class,
                                        args -> {
                                            jsModule.triggerOutString(
                                                    (java.lang.Object) args.get(0),
                                                    (java.lang.Object[]) args.get(1));
                                            return null;
                                        }),
                                new HostFunction(
                                        "triggerOutHex",
                                        List.of(Object.class, Object[].class),
                                        Void.class,
                                        args -> {
                                            jsModule.triggerOutHex(
                                                    (java.lang.Object) args.get(0),
                                                    (java.lang.Object[]) args.get(1));
                                            return null;
                                        }),
                                new HostFunction(
                                        "triggerOut",
                                        List.of(Object.class, Object[].class),
                                        Void.class,
                                        args -> {
                                            jsModule.triggerOut(
                                                    (java.lang.Object) args.get(0),
                                                    (java.lang.Object[]) args.get(1));
                                            return null;
                                        }),
                                new HostFunction(
                                        "wait",
                                        List.of(Object.class),
                                        Void.class,
                                        args -> {
                                            // The argument is typed Object, so overload resolution
                                            // picks ScriptCallJava.wait(Object) rather than the
                                            // inherited Object.wait(long).
                                            jsModule.wait(
                                                    (java.lang.Object) args.get(0));
                                            return null;
                                        }))
                        .build();
    }
}
