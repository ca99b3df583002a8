/*
 * Describes a sensor: its type, context, model, data types and sampling limits; the constants name
 * the three contexts and the property keys.
 */
package javax.microedition.motion;

public interface SensorInfo {
  /**
   * findSensors accepts only these three values, or null, as a context type.
   */
  String CONTEXT_AMBIENT = "ambient";

  String CONTEXT_DEVICE = "device";

  String CONTEXT_USER = "user";

  int FLAG_8 = 8;

  int FLAG_4 = 4;

  int FLAG_2 = 2;

  int FLAG_1 = 1;

  String PROPERTY_LATITUDE = "latitude";

  String PROPERTY_LONGITUDE = "longitude";
  
  String PROPERTY_LOCATION = "location";

  String PROPERTY_MAX_SAMPLING_RATE = "maxSamplingRate";

  String PROPERTY_VENDOR = "vendor";

  String PROPERTY_VERSION = "version";


  DataType[] getDataTypes();

  int getChannelCount();

  Object getAttribute(String key);

  String getContextType();

  String getDescription();

  int getMaxSamplingRate();

  String getModel();

  String[] getPropertyNames();

  String getType();

  String getUrl();

  boolean isAvailable();

  boolean isBufferingSupported();

  boolean isSimulated();
}
