/*
 * Returns Druid's row-signature type checker, which accepts an operand of the given complex column
 * type, so SQL operators can validate complex-typed arguments.
 */
package io.imply.druid.timeseries.sql;

import org.apache.calcite.sql.type.SqlSingleOperandTypeChecker;
import org.apache.druid.segment.column.ColumnType;
import org.apache.druid.sql.calcite.table.RowSignatures;

public class TypeUtils
{
  /**
   * Accepts an operand of the given complex type.
   */
  public static SqlSingleOperandTypeChecker complexTypeChecker(ColumnType complexType)
  {
    return RowSignatures.complexTypeChecker(complexType);
  }
}
