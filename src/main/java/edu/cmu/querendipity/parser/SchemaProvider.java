package edu.cmu.querendipity.parser;

import ghirl.graph.GraphId;
import ghirl.util.Distribution;

/**
 * Description of a DOM source
 */
public interface SchemaProvider {
  /**
   * @param key
   *            name of field to look up
   * @param node
   *            graph node holding the data
   * @return the nodes holding the field's value, or null if the field is unknown
   */
  Distribution getField(String key, GraphId node);

  /**
   * @param key
   *            name of node you want to get
   * @return the nodes of that type, or null if the type is unknown
   */
  Distribution getNodes(String key);
}
