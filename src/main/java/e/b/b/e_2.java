package e.b.b;

import com.google.gson.Gson;

/**
 * The JSON helper: a(Object) writes JSON text, a(String, Class) reads it.
 */
public class e_2 {

    private final Gson gson = new Gson();

    public String a(Object object) {
        return gson.toJson(object);
    }

    public <T> T a(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
