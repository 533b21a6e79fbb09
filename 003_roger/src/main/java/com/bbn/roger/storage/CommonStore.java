package com.bbn.roger.storage;

import com.bbn.roger.avro.message.Point;
import com.bbn.roger.avro.message.Rect;

import java.net.URI;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.activation.MimeType;

/**
 * Interface to the in-memory database. Represents the appearance of an in-memory nested list, but is
 * really just a key-value store.
 *
 */
public interface CommonStore {

  /**
   * Each element of keys is one level of the key path. A bare null value will not compile here,
   * because it matches several overloads; cast it to pick one.
   */
  public void storeValue(String value, String... keys);

  public void storeValue(String[] value, String... keys);

  public void storeValue(Number value, String... keys);

  public void storeValue(Number[] value, String... keys);

  /**
   * A primitive byte argument binds here, not to the Number overload, because exact primitive
   * matching beats boxing.
   */
  public void storeValue(byte value, String... keys);

  public void storeValue(byte[] value, String... keys);

  public void storeValue(Boolean value, String... keys);

  public void storeValue(Boolean[] value, String... keys);

  public void storeValue(Point value, String... keys);

  public void storeValue(Point[] value, String... keys);

  public void storeValue(Rect value, String... keys);

  public void storeValue(Rect[] value, String... keys);

  public void storeValue(ZonedDateTime value, String... keys);

  public void storeValue(ZonedDateTime[] value, String... keys);

  public void storeValue(URI value, String... keys);

  public void storeValue(URI[] value, String... keys);

  public void storeValue(MimeType value, String... keys);

  public void storeValue(MimeType[] value, String... keys);

  /**
   * The operator is raw, so it takes and returns Object with no compile-time type check against
   * the stored value.
   */
  public void atomicUpdate(UnaryOperator operator, String... keys);

  public Object retrieveValue(String... keys);

  /**
   * The key path comes as one string split on delimiter, not as separate keys.
   */
  public Object retrieveValueUsingDelimiter(String key, String delimiter);

  public void registerListener(CommonStoreListener listener, String... keys);

  public Object removeValueForKey(String... keys);

  /**
   * Retrieves the direct children of the given key.
   * 
   * @param keys the keys consisting of the given key.
   * @return the direct children of the given key. If no children exists, returns an empty list
   *         since stored values can only be Object, arrays of Objects, or nested sub-trees. An
   *         empty list will never be returned as a child in any case.
   */
  public List<String> getSubKeys(String... keys);
}
