package edu.cmu.querendipity.parser;

import java.io.File;
import java.util.List;

public interface Parser {

  /**
   * The parsers shown implement this by loading every .xml file in their data directory.
   */
  public void update();

  /** For when we only want to update a subset of the graph. */
  public void update(List<File> files);

}
