/*
 * Finds the log feature tags for a call site by walking stack frames and reading MSTRLogInclude
 * annotations on the calling classes and methods. resolveTags loads each frame's class, asks
 * getClassTag and getMethodTag for tags, and stops at the first frame carrying either one.
 * Reflection results are kept in concurrent maps so each loaded class and method is inspected
 * once: classes with their methods grouped by name, scan outcomes, and the tags found.
 */
package com.ralrerix.android.utils.logging;

import android.text.TextUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class LogTagResolver {

    static LogTagResolver instance = new LogTagResolver();

    /**
     * The frame window includes both bounds; starting at 1 skips frame 0 of the given array.
     */
    public static int maxDepth = 8;
    public static int minDepth = 1;

    private LogTagResolver() {
    }

    public static LogTagResolver getInstance() {
        return instance;
    }

    /**
     * Holds the tags found for each class; an entry is created only when a class or method tag is
     * found.
     */
    private final ConcurrentHashMap<Class, MethodTagCache> classTagCache = new ConcurrentHashMap<Class, MethodTagCache>();

    /**
     * An absent key means not scanned yet, true means a tag was cached, and false means scanned
     * with no usable tag, so repeated misses skip reflection.
     */
    private final ConcurrentHashMap<Class, Boolean> classScanned =
                                                            new ConcurrentHashMap<Class, Boolean>();
    private final ConcurrentHashMap<Method, Boolean> methodScanned =
                                                            new ConcurrentHashMap<Method, Boolean>();

    /**
     * Keyed by the class name from the stack frame, so Class.forName runs once per loadable class;
     * names that fail to load are not stored and are tried again on later calls.
     */
    private final ConcurrentHashMap<String, ClassMethodCache> classInfoCache =
                                                            new ConcurrentHashMap<String, ClassMethodCache>();

    /**
     * putIfAbsent keeps the first holder when threads race, so tags stored by either thread land
     * in the same holder.
     */
    private MethodTagCache getClassTagHolder(Class clalzz) {
        classTagCache.putIfAbsent(clalzz, new MethodTagCache());
        return classTagCache.get(clalzz);
    }

    /**
     * Returns a two-slot array with the class tag at 0 and the method tag at 1, either possibly
     * null. Both slots stay null for a null or empty stack, or when no frame in the window has a
     * tag.
     */
    public LogFeatureSpec[] resolveTags(StackTraceElement[] stacks) {
        LogFeatureSpec[] tags = new LogFeatureSpec[2];
        if (stacks == null || stacks.length == 0) {
            return tags;
        }

        int depth = minDepth;
        // Example: with 5 frames and the default bounds, frames 1 through 4 are checked; with 20
        // frames, frames 1 through 8 are checked.
        while (depth < stacks.length && depth <= maxDepth) {
            StackTraceElement stack = stacks[depth];
            // Incremented before any continue, so skipped frames still advance the loop.
            ++depth;
            String className = stack.getClassName();
            String methodName = stack.getMethodName();

            ClassMethodCache cache = classInfoCache.get(className);
            Class hostClass = null;
            if (cache == null) {
                try {
                    hostClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    MstrLog.ignoreThrowable(e);
                }
                if (hostClass == null) {
                    continue;
                }
                cache = new ClassMethodCache(hostClass);
                classInfoCache.put(className, cache);
            } else {
                hostClass = cache.clazz;
            }
            LogFeatureSpec classTag = getClassTag(hostClass);

            HashSet<Method> methods = cache.getMethodsNamed(methodName);
            // A frame whose method name matches no method declared by its class, such as a
            // constructor reported as <init> or an inherited method, is skipped even when the
            // class itself has a tag.
            if (methods == null || methods.size() == 0) {
                continue;
            }

            // A stack frame gives only the method name, so every overload with that name is
            // checked and the first one with a tag is used; set iteration order decides which one
            // when several are tagged.
            Method[] methodsArray = methods.toArray(new Method[methods.size()]);
            LogFeatureSpec methodTag = null;
            int index = 0;

            // lets see if there is a method tag
            while (methodsArray != null && index < methodsArray.length) {
                Method method = methodsArray[index];
                methodTag = getMethodTag(hostClass, method);
                if (methodTag != null) {
                    break;
                }
                ++index;
            }
            if (classTag != null || methodTag != null) {
                tags[0] = classTag;
                tags[1] = methodTag;
                break;
            }
        }
        return tags;
    }

    public LogFeatureSpec getClassTag(Class hostClass) {
        if (hostClass == null) {
            return null;
        }

        // not scanned yet, or scanned and has annotation
        if (!classScanned.containsKey(hostClass) || classScanned.get(hostClass).booleanValue()) {
            if (classScanned.containsKey(hostClass) && classScanned.get(hostClass).booleanValue()) {
                return classTagCache.get(hostClass).getClassTag();
            } else {
                try {
                    // get class tag
                    Annotation annotation = hostClass.getAnnotation(MSTRLogInclude.class);
                    if (annotation instanceof MSTRLogInclude) {
                        MSTRLogInclude logTag = (MSTRLogInclude) annotation;
                        LogFeatureSpec methodTag = buildTag(logTag);
                        if (methodTag != null) {
                            getClassTagHolder(hostClass).setClassTag(hostClass, methodTag);
                            classScanned.put(hostClass, true);
                            return methodTag;
                        }
                    }
                } catch (NoSuchFieldError e) {
                    MstrLog.ignoreThrowable(e);
                }
                // Reached when there is no annotation, when both of the annotation's values are
                // unset, or on NoSuchFieldError; each is recorded as scanned without a tag.
                classScanned.put(hostClass, false);
            }
        }
        return null;
    }

    /**
     * Uses the same caching scheme as getClassTag, keyed by Method; cached tags are read from the
     * holder of hostClass, which is where they were stored.
     */
    public LogFeatureSpec getMethodTag(Class hostClass, Method method) {
        if (hostClass == null || method == null) {
            return null;
        }

        // not scanned yet, or scanned and has annotation
        if (!methodScanned.containsKey(method) || methodScanned.get(method).booleanValue()) {
            if (methodScanned.containsKey(method) && methodScanned.get(method).booleanValue()) {
                return classTagCache.get(hostClass).getMethodTag(method);
            } else {
                try {
                    // get method tag
                    Annotation annotation = method.getAnnotation(MSTRLogInclude.class);
                    if (annotation instanceof MSTRLogInclude) {
                        MSTRLogInclude logTag = (MSTRLogInclude) annotation;
                        LogFeatureSpec methodTag = buildTag(logTag);
                        if (methodTag != null) {
                            getClassTagHolder(hostClass).putMethodTag(method, methodTag);
                            methodScanned.put(method, true);
                            return methodTag;
                        }
                    }
                } catch (NoSuchFieldError e) {
                    MstrLog.ignoreThrowable(e);
                }
                methodScanned.put(method, false);
            }
        }
        return null;
    }

    /**
     * InitValue in either field means not set. An annotation with both values unset gives null and
     * is treated as untagged.
     */
    private LogFeatureSpec buildTag(final MSTRLogInclude logTag) {
        if (logTag == null) {
            return null;
        }
        MSTRLogFeature logFeature = logTag.tag();
        if (logFeature == MSTRLogFeature.InitValue) {
            logFeature = null;
        }

        MSTRLogDetailFeature logDetailTag = logTag.detailTag();
        if (logDetailTag == MSTRLogDetailFeature.InitValue) {
            logDetailTag = null;
        }

        if (logFeature == null && logDetailTag == null) {
            return null;
        }

        return new LogFeatureSpec(logFeature, logDetailTag);
    }

    // cache for class level tags and method level tags for a give class
    static class MethodTagCache {
        /**
         * Maps each annotated method to its tag; only methods that have a tag are stored.
         */
        private ConcurrentHashMap<Method, LogFeatureSpec> methodTags =
                                                                    new ConcurrentHashMap<Method, LogFeatureSpec>();

        private LogFeatureSpec classTag;

        public void putMethodTag(Method method, LogFeatureSpec logTag) {
            if (method == null) {
                return;
            }
            methodTags.put(method, logTag);
        }

        /**
         * The class argument is only checked for null; the tag goes into the single classTag
         * field.
         */
        public void setClassTag(Class clazz, LogFeatureSpec logTag) {
            if (clazz == null) {
                return;
            }
            classTag = logTag;
        }

        public LogFeatureSpec getClassTag() {
            return classTag;
        }

        public LogFeatureSpec getMethodTag(Method method) {
            return methodTags.get(method);
        }
    }

    /**
     * Groups a class's declared methods by name, built lazily on the first lookup.
     */
    static class ClassMethodCache {
        private ConcurrentHashMap<String, HashSet<Method>> methodsByName =
                                                                        new ConcurrentHashMap<String, HashSet<Method>>();
        /**
         * Volatile, so a thread that sees true also sees the fully filled map. Until then the scan
         * runs under this object's lock, and the flag is checked again so the scan happens once.
         */
        private volatile Boolean methodsScanned = false;
        private Class clazz;

        public ClassMethodCache(Class clazz) {
            this.clazz = clazz;
        }

        public HashSet<Method> getMethodsNamed(final String methodName) {
            // A null class or an empty name gives null without scanning.
            if (clazz == null || TextUtils.isEmpty(methodName)) {
                return null;
            }

            if (methodsScanned) {
                return methodsByName.get(methodName);
            }
            synchronized (this) {
                if (!methodsScanned) {
                    Method[] methods = clazz.getDeclaredMethods();
                    for (Method method : methods) {
                        // Overloads share one set under their common name.
                        methodsByName.putIfAbsent(method.getName(), new HashSet<Method>(1));
                        methodsByName.get(method.getName()).add(method);
                    }
                    methodsScanned = true;
                }
                return methodsByName.get(methodName);
            }
        }
    }
}
