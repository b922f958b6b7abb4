/*
 * Checks the INSERT text that Parser builds from a semicolon-separated log line and a date. Each
 * test matches only the VALUES part, in order, or the error thrown for short input.
 */
package no.ntnu.item.batchSqlInsert;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParserTest {
	Parser parser = new Parser();

	@Test
	public void fieldsGoInOrderWithTheDateThirdAndBatchLast() {
		String query = parser.getSqlInsertQueryFromLogEntry(
				"f0;f1;f2;f3;f4;f5;f6;f7;f8;f9;f10;f11;f12;f13;f14;f15;f16;f17", "2012-05-01");
		assertTrue(query, query.endsWith("VALUES (NULL, 'f0', 'f1', '2012-05-01', 'f2', 'f3', 'f4', 'f5', 'f6', 'f7', "
				+ "'f8', 'f9', 'f10', 'f11', 'f12', 'f13', 'f14', 'f15', 'f16', 'BATCH')"));
	}

	@Test
	public void quotesAndBackslashesAreEscapedInFieldsAndDate() {
		// Apostrophes become \' and backslashes double, in the fields and in the date alike. In
		// Java source each of those backslashes is written twice again.
		String query = parser.getSqlInsertQueryFromLogEntry("it's;a\\b;;;;;;;;;;;;;;;x", "o'clock");
		assertTrue(query, query.contains("VALUES (NULL, 'it\\'s', 'a\\\\b', 'o\\'clock', ''"));
	}

	@Test
	public void trailingEmptyFieldsAreKept() {
		// Two trailing semicolons must still produce two empty values before BATCH, so trailing
		// empty fields are kept.
		String query = parser.getSqlInsertQueryFromLogEntry("1;a;b;c;d;e;f;g;h;i;j;k;l;m;n;;", "d");
		assertTrue(query, query.endsWith("'n', '', '', 'BATCH')"));
	}

	/**
	 * Three fields are too few; an array index failure is expected rather than a partial query.
	 */
	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void fewerThanSeventeenFieldsThrow() {
		parser.getSqlInsertQueryFromLogEntry("1;2;3", "d");
	}
}
