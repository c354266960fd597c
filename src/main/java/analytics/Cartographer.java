package analytics;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Reads JSON into maps and writes maps as JSON. The reader is lenient, so it also takes the
 * "key=value" form with unquoted words.
 */
public final class Cartographer {
  public static final Cartographer DEFAULT = new Cartographer(new Gson());

  private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

  private final Gson gson;

  private Cartographer(Gson gson) {
    this.gson = gson;
  }

  public Map<String, Object> parse(String json) throws IOException {
    JsonReader reader = new JsonReader(new StringReader(json));
    reader.setLenient(true);
    try {
      return gson.fromJson(reader, MAP_TYPE);
    } catch (RuntimeException e) {
      throw new IOException("Could not parse " + json, e);
    }
  }

  public void toJson(Map<?, ?> map, Writer writer) throws IOException {
    gson.toJson(map, writer);
    writer.flush();
  }
}
