/*
 * Validates calls that have a fixed prefix of typed operands followed by any number of operands
 * sharing one checker. Validation checks position by position and stops at the first failure. The
 * minimum operand count equals the prefix length, and there is no maximum. The fixed signature
 * text is all that error messages show.
 */
package io.imply.druid.timeseries.sql.expression;

import java.util.List;

import org.apache.calcite.sql.SqlCallBinding;
import org.apache.calcite.sql.SqlOperandCountRange;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.type.SqlOperandCountRanges;
import org.apache.calcite.sql.type.SqlOperandTypeChecker;
import org.apache.calcite.sql.type.SqlSingleOperandTypeChecker;

/**
 * SqlOperandTypeChecker for operators that require a set of mandatory operands with specific types and a variadic set
 * of operands of the same type
 */
public class MandatoryWithVariadicOperandTypeChecker implements SqlOperandTypeChecker
{
  /**
   * Position i of the call is checked by mandatoryOperands.get(i).
   */
  private List<SqlSingleOperandTypeChecker> mandatoryOperands;
  private SqlSingleOperandTypeChecker variadicOperands;

  /**
   * Returned for every operator and name, so it must already describe the full call form.
   */
  private String signature;

  public MandatoryWithVariadicOperandTypeChecker(
      String signature,
      List<SqlSingleOperandTypeChecker> mandatoryOperands,
      SqlSingleOperandTypeChecker variadicOperands
  )
  {
    this.signature = signature;
    this.mandatoryOperands = mandatoryOperands;
    this.variadicOperands = variadicOperands;
  }

  @Override
  public boolean checkOperandTypes(SqlCallBinding callBinding, boolean throwOnFailure)
  {
    // The index is declared outside the loops so the variadic loop resumes where the mandatory
    // loop stopped. With two mandatory checkers and four operands, positions 0 and 1 use the
    // mandatory checkers and positions 2 and 3 use the variadic one.
    int i;
    for (i = 0; i < mandatoryOperands.size(); i++) {
      SqlSingleOperandTypeChecker sqlOperandTypeChecker = mandatoryOperands.get(i);
      if (!sqlOperandTypeChecker.checkSingleOperandType(callBinding, callBinding.operand(i), i, throwOnFailure)) {
        return false;
      }
    }

    // If there are exactly as many operands as mandatory checkers, this loop does nothing and the
    // call passes.
    for (; i < callBinding.getOperandCount(); i++) {
      if (!variadicOperands.checkSingleOperandType(callBinding, callBinding.operand(i), i, throwOnFailure)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public SqlOperandCountRange getOperandCountRange()
  {
    // Only a lower bound: calls shorter than the mandatory prefix are rejected by the count range,
    // and longer calls are accepted.
    return SqlOperandCountRanges.from(mandatoryOperands.size());
  }

  @Override
  public String getAllowedSignatures(SqlOperator op, String opName)
  {
    return signature;
  }
}
