/*
 * Checks the exact output of three translators on DSQL text. SQLTranslater writes infix SQL.
 * SQLTranslaterForSpecificDBScheme turns each comparison into a key/value test on a metadata
 * table. MongoDBTranslater writes a query document. The expected strings copy the translators'
 * spacing and blank lines exactly, so any formatting change fails these tests. The last test
 * expects all three to reject the same malformed inputs with the same message.
 */
package com.bbn.roger.plugin.core.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bbn.roger.plugin.datastore.DataStoreQueryGrammarException;

import org.junit.Test;

/**
 * The datastore query language (DSQL) through the parser generated from DSCondition.g4 and the
 * three translators.
 */
public class DSQLTranslatersTest {

  /** Every compare, logic and calculation operator, a function, NULL and a string, nested. */
  private static final String EVERY_OPERATOR = "AND(GREATER_THAN(PLUS(a, 1), 2),"
      + " OR(LESS_THAN(MINUS(b, 1), 3), EQUALS(c, \"x'y\")),"
      + " NOT(GREATER_THAN_OR_EQUAL_TO(MULTIPLY(d, 2), 4)),"
      + " LESS_THAN_OR_EQUAL_TO(DIVIDE(e, 2), -1.5), EQUALS(abs(f), NULL))";

  @Test
  public void sqlTranslaterWritesEveryOperatorInfix() throws Exception {
    // The quote inside x'y is doubled within single quotes. Each top-level AND operand gets its
    // own parentheses, and the output ends with a space.
    assertEquals("(a + 1 > 2) AND ((b - 1 < 3) OR (c = 'x''y') ) AND (NOT (d * 2 >= 4))"
        + " AND (e / 2 <= -1.5) AND (abs(f) = NULL) ",
        SQLTranslater.translateDSQL2SQL(EVERY_OPERATOR));
  }

  @Test
  public void sqlTranslaterForSpecificDBSchemePicksTheMetadataTableByValue() throws Exception {
    // The table is chosen by the compared value: numbers go to metadata_number and the string
    // "jpg" to metadata_string. Arithmetic on the value side stays plain, as in 1 + 2.
    assertEquals("(metadata_number.key = 'priority' and metadata_number.value > 4)"
        + " AND ((metadata_number.key = 'size' and metadata_number.value < 1 + 2)"
        + " OR (metadata_string.key = 'datatype' and metadata_string.value = 'jpg') )"
        + " AND (NOT (metadata_number.key = 'x' and metadata_number.value >= 3))"
        + " AND (metadata_number.key = 'y' and metadata_number.value <= -1.5) ",
        SQLTranslaterForSpecificDBScheme.translateDSQL2SQLForSpecificDBScheme(
            "AND(GREATER_THAN(priority, 4), OR(LESS_THAN(size, PLUS(1, 2)), EQUALS(datatype, \"jpg\")),"
            + " NOT(GREATER_THAN_OR_EQUAL_TO(x, 3)), LESS_THAN_OR_EQUAL_TO(y, -1.5))"));
  }

  /** NOT is pushed down: NOT(AND) becomes an $or of negations, NOT(OR) a list of negations. */
  @Test
  public void mongoDBTranslaterWritesAQueryDocument() throws Exception {
    // The operands of the top-level AND become comma-separated fields of one document. A
    // calculation on the left becomes its operator with an operand array, and NULL becomes null.
    assertEquals("{\n\n"
        + "$add: [a,1]: {$gt : 2},\n"
        + "$or: [{$subtract: [b,1]: {$lt : 3}} , {c: {$eq : \"x'y\"}} ] ,\n"
        + "$multiply: [d,2]: { $not: {$gte : 4} },\n"
        + "$divide: [e,2]: {$lte : -1.5},\n"
        + "abs(f): {$eq : null}\n"
        + "}\n", MongoDBTranslater.translateDSQL2MongoDBQL(EVERY_OPERATOR));
    // The blank lines before c and before the closing brace come from the NOT(OR) branch and are
    // part of the expected text.
    assertEquals("{\n\n"
        + "priority: {$gt : 4},\n"
        + "$or: [{a: { $not: {$lt : 1} }} , {b: { $not: {$lte : 2} }} ] ,\n"
        + "\nc: { $not: {$gte : 3} },\n"
        + "d: { $not: {$eq : null} }\n"
        + "\n}\n", MongoDBTranslater.translateDSQL2MongoDBQL("AND(GREATER_THAN(priority, 4),"
            + " NOT(AND(LESS_THAN(a, 1), LESS_THAN_OR_EQUAL_TO(b, 2))),"
            + " NOT(OR(GREATER_THAN_OR_EQUAL_TO(c, 3), EQUALS(d, NULL))))"));
  }

  @Test
  public void malformedConditionsFailInEveryTranslater() {
    // The inputs cover a missing operand, an unclosed parenthesis, a missing comma and an unknown
    // operator.
    for (String malformed : new String[] {"EQUALS(a)", "AND(EQUALS(a, 1)", "EQUALS(a 1)",
        "GREATER(a, 1)"}) {
      try {
        SQLTranslater.translateDSQL2SQL(malformed);
        fail("SQLTranslater accepted " + malformed);
      } catch (DataStoreQueryGrammarException expected) {
        // The message repeats the input verbatim after a fixed prefix, and all three translators
        // must produce it identically.
        assertEquals("Unable to parse the query: " + malformed, expected.getMessage());
      }
      try {
        SQLTranslaterForSpecificDBScheme.translateDSQL2SQLForSpecificDBScheme(malformed);
        fail("SQLTranslaterForSpecificDBScheme accepted " + malformed);
      } catch (DataStoreQueryGrammarException expected) {
        assertEquals("Unable to parse the query: " + malformed, expected.getMessage());
      }
      try {
        MongoDBTranslater.translateDSQL2MongoDBQL(malformed);
        fail("MongoDBTranslater accepted " + malformed);
      } catch (DataStoreQueryGrammarException expected) {
        assertEquals("Unable to parse the query: " + malformed, expected.getMessage());
      }
    }
  }
}
