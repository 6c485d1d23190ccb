package a.a.b.b;

import a.a.b_2;

import java.util.Arrays;
import java.util.List;

public class h {
    private h() {
    }

    public static void a() {
        throw a(new b_2());
    }

    /**
     * Null here throws IllegalStateException, while b throws IllegalArgumentException naming the
     * calling method.
     */
    public static void a(Object o, String argName) {
        if (o == null) {
            throw a(new IllegalStateException(argName + " must not be null"));
        }
    }

    public static void b(Object o, String parameterName) {
        if (o == null) {
            // a(String) always throws, so b never returns normally on null.
            a(parameterName);
        }
    }

    private static void a(String parameterName) {
        // Frame 3 is the method whose parameter was checked.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        String className = caller.getClassName();
        String methodName = caller.getMethodName();

        throw a(
                new IllegalArgumentException(
                        "Parameter specified as non-null is null: " + "method " + className + "." +
                                methodName + ", parameter " + parameterName));
    }

    public static boolean a(Object first, Object second) {
        // Two nulls count as equal, and a null never equals a non-null value.
        return first == null ? second == null : first.equals(second);
    }

    private static <T extends Throwable> T a(T exception) {
        // Cutting at h's own frames makes the trace start at the code that called the check.
        return a(exception, h.class.getName());
    }

    /**
     * Drops every stack trace frame up to and including the last one whose class name equals
     * {@code markerClassName}.
     *
     * @param <T> exception type.
     * @param exception exception to trim and return.
     * @param markerClassName class name of the frames to cut after.
     * @return given exception.
     */
    static <T extends Throwable> T a(T exception, String markerClassName) {
        // With no matching frame this stays -1, the sublist starts at 0, and the whole trace is
        // kept.
        int startIndex = -1;

        StackTraceElement[] fullStacktrace = exception.getStackTrace();
        int size = fullStacktrace.length;

        // The loop does not stop at a match, so the cut comes after the last matching frame.
        for (int i = 0; i < size; i++) {
            if (markerClassName.equals(fullStacktrace[i].getClassName())) {
                startIndex = i;
            }
        }

        List<StackTraceElement> list = Arrays.asList(fullStacktrace).subList(startIndex + 1, size);
        exception.setStackTrace(list.toArray(new StackTraceElement[list.size()]));

        return exception;
    }
}
