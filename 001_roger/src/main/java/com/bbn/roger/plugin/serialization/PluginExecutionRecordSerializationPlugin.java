/*
 * Maps a PluginExecutionAuditRecord to the Avro-side PluginExecutionRecord and back, field for
 * field: plugin name, start time and end time. It needs no configuration, no shared Serializer and
 * no state, so every call stands alone.
 */
package com.bbn.roger.plugin.serialization;

import com.bbn.roger.avro.message.PluginExecutionRecord;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PluginExecutionRecordSerializationPlugin
    implements SerializationPlugin
{

  @Override
  public void configure(Map<String, Object> configurationOptions,
      PluginContext context)
          throws InsufficientConfigurationException
  {

  }

  @Override
  public void initialize() throws RogerInstantiationException
  {

  }

  @Override
  public Object serialize(Object roger)
      throws SerializationException
  {
    final PluginExecutionAuditRecord javaRecord =
        (PluginExecutionAuditRecord) roger;

    // The times pass across unchanged, with start before end in both constructors; swapping the
    // argument order would silently exchange them.
    return new PluginExecutionRecord(javaRecord.getPluginName(),
        javaRecord.getProcessStartTime(), javaRecord.getProcessEndTime());
  }

  @Override
  public Object deserialize(Object avro)
      throws SerializationException
  {
    final PluginExecutionRecord avroRecord =
        (PluginExecutionRecord) avro;

    // The reverse mapping reads getStartTime and getEndTime, whose names differ from the audit
    // record's getProcessStartTime and getProcessEndTime.
    return new PluginExecutionAuditRecord(avroRecord.getPluginName(),
        avroRecord.getStartTime(),
        avroRecord.getEndTime());
  }

  @Override
  public String getSerializationType()
  {
    return PluginExecutionAuditRecord.class.getName();
  }

  @Override
  public String getDeserializationType()
  {
    return PluginExecutionRecord.class.getName();
  }

  @Override
  public String getAvroStringRepresentation(Object avro)
  {
    // The readable form is the record's own toString.
    return avro.toString();
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes()
  {
    return new HashSet<AttributeDescription>();
  }
}
