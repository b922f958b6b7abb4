/*
 * Calls BatchControl.main with stdout captured, then checks both the rows written for a fresh log
 * date and the message printed when input is missing. run swaps System.out for a buffer and
 * restores it in finally, so an exception from main cannot leave output redirected for later
 * tests.
 */
package no.ntnu.item.batchSqlInsert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Runs BatchControl against the MariaDB that db.sh starts, on a log file of its own.
 */
public class BatchControlTest {

	static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			BatchControl.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void insertsOneRowPerLineAndPrintsDone() throws Exception {
		// A date built from the current time gives each run its own log file and rows, because the
		// select filters on logDate.
		String date = "test" + System.currentTimeMillis();
		new File("/var/www/logger/logs").mkdirs();
		FileWriter log = new FileWriter("/var/www/logger/logs/log" + date + ".txt");
		// The apostrophe and backslash must come back unchanged in eventMessage, and the last
		// field, 5, is expected back as timeIncrement.
		log.write("1;a1;t1;u1;start;it's a \\ here;play;no;c1;0.5;0.2;1000;1000,2000;10.0.0.1;AS1;10.0.0.2:80;5\n");
		// a blank and a short line are skipped, and the rest still goes in
		log.write("\n1;a1;t1\n");
		// Rows 2 and 3 leave trailing fields empty.
		log.write("2;a1;t2;u2;stop;;pause;no;c1;0.5;0.2;1000;1000,2000;10.0.0.1;AS1;10.0.0.2:80;\n");
		log.write("3;a1;t3;u3;stop;;pause;no;c1;0.5;0.2;1000;1000,2000;10.0.0.1;AS1;;\n");
		log.close();

		assertTrue(run(date).contains("DONE"));

		Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/statistics", "batchProcess",
				"PASSWORD_PLACEHOLDER");
		PreparedStatement select = connection.prepareStatement(
				"SELECT seqNumber, eventMessage, sourceIpAndPort, timeIncrement, addedBy FROM logEntry WHERE logDate = ? ORDER BY entryNumber");
		select.setString(1, date);
		ResultSet rows = select.executeQuery();
		StringBuilder found = new StringBuilder();
		while (rows.next())
			found.append(rows.getString(1) + "|" + rows.getString(2) + "|" + rows.getString(3) + "|"
					+ rows.getString(4) + "|" + rows.getString(5) + "\n");
		connection.close();
		// getString would give null for a SQL NULL, and null would be appended as the word null.
		// The empty cells expected here therefore mean empty strings were stored, and addedBy is
		// always BATCH.
		assertEquals("1|it's a \\ here|10.0.0.2:80|5|BATCH\n" + "2||10.0.0.2:80||BATCH\n" + "3||||BATCH\n",
				found.toString());
	}

	@Test
	public void missingOrEmptyArgumentOnlyPrintsAMessage() {
		// No argument and one empty argument are both expected to print only this message.
		assertEquals("No input parameter given", run().trim());
		assertEquals("No input parameter given", run("").trim());
	}
}
