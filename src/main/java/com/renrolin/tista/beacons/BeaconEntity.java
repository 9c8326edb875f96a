/*
 * A beacon as configured on the server, plus a Gson deserializer that builds the beacon list from
 * JSON. Each array element is an object that wraps the fields under a "Beacon" key, and entries
 * are read in array order into a new list.
 */
package com.renrolin.tista.beacons;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BeaconEntity {
  private int id;
  private String title;
  private String uuid;
  private String type;
  private String mac;
  private Integer major;
  private Integer minor;
  private double distance;

  public String getUuid() {
    return uuid;
  }

  public String getMac() {
    return mac;
  }

  public double getDistance() {
    return distance;
  }

  public Integer getMajor() {
    return major;
  }

  public Integer getMinor() {
    return minor;
  }

  @Override public String toString() {
    String mma = "";
    // Minor is printed even when null, e.g. " mm=3:null".
    if (major != null) {
      mma = " mm=" + major + ":" + minor;
    }
    return "Title=" + title + " uuid=" + uuid + " mac=" + mac + mma;
  }

  public static class BeaconListDeserializer implements JsonDeserializer<List<BeaconEntity>> {

    @Override public List<BeaconEntity> deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      // A non-array value or an empty array yields null rather than an empty list, so callers must
      // check for null.
      if (json instanceof JsonArray) {
        JsonArray array = (JsonArray) json;
        if (array.size() > 0) {
          List<BeaconEntity> result = new ArrayList<>();
          for (JsonElement beaconElement : array) {
            result.add(extractBeacon(beaconElement));
          }
          return result;
        }
      }
      return null;
    }

    private BeaconEntity extractBeacon(JsonElement beaconElement) {
      BeaconEntity beacon = new BeaconEntity();
      // The "Beacon" object and its "id" member are required; if either is missing, the call
      // throws and the whole list fails.
      JsonObject beaconObject = (JsonObject) ((JsonObject) beaconElement).get("Beacon");
      beacon.id = beaconObject.get("id").getAsInt();
      beacon.title = getString("title", beaconObject);
      beacon.uuid = getString("uuid", beaconObject);
      beacon.type = getString("type", beaconObject);
      beacon.mac = getString("mac", beaconObject);

      // Absent or JSON-null major and minor stay null, and an absent distance stays 0.0.
      JsonElement m = beaconObject.get("major");
      if (m != null && !m.isJsonNull()) {
        beacon.major = m.getAsInt();
      }
      m = beaconObject.get("minor");
      if (m != null && !m.isJsonNull()) {
        beacon.minor = m.getAsInt();
      }

      m = beaconObject.get("distance");
      if (m != null && !m.isJsonNull()) {
        beacon.distance = m.getAsDouble();
      }
      return beacon;
    }

    /**
     * Returns null for a missing or JSON-null key; other values are converted with getAsString.
     */
    private String getString(String key, JsonObject json) {
      JsonElement jsonElement = json.get(key);
      if (jsonElement != null && !jsonElement.isJsonNull()) {
        return jsonElement.getAsString();
      }

      return null;
    }
  }
}
