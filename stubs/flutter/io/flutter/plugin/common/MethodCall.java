// Stand-in for the Flutter engine's io.flutter.plugin.common.MethodCall: a method name and its
// arguments, a map as Flutter's codec hands it (Dart ints as Integer, bools as Boolean).
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method=method;
        this.arguments=arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
