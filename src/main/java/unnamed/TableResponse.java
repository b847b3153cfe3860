package unnamed;

import java.util.Hashtable;

// Item holding a table of values.
public final class TableResponse extends BaseItem {

  /**
   * Null until assigned; this class neither creates nor reads it.
   */
  public Hashtable table;
}
