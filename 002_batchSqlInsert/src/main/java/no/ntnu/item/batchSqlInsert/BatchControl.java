package no.ntnu.item.batchSqlInsert;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class BatchControl {
	private Statement statement;
	private Connection connection;
	private Parser parser;
	
	public static void main(String[] args) {
		// args[0] is the date text that names the log file; a missing or empty argument only
		// prints a message.
		if(args.length == 0 || args[0] == null || args[0].equals(""))
			System.out.println("No input parameter given");
		else {
			new BatchControl(args[0]);
		}
	}
	
	public BatchControl(String date) {
		parser = new Parser();
		// An argument of "abc" reads the file logabc.txt.
		String fileName = "log" + date + ".txt";
		List<String> logEntries = readFile("/var/www/logger/logs/" + fileName);
		if(logEntries == null)
			return;
		setUpConnectionToDatabase();
		if(statement == null)
			return;
		for(String logEntry : logEntries) {
			// Every row gets the same date text in logDate, whatever is inside the entry. An entry
			// of fewer than 17 fields, a blank line too, is reported and skipped.
			try {
				insertToDatabase(parser.getSqlInsertQueryFromLogEntry(logEntry, date));
			} catch(ArrayIndexOutOfBoundsException e) {
				System.err.println(logEntry + "COULD NOT BE INSERTED");
			}
		}
		closeStatementAndConnection();
		System.out.println("DONE");
	}
	
	/**
	 * Method for inserting values from a String to the database through a statement
	 * @param QueryString	String of SQL for INSERT to database
	 */
	private void insertToDatabase(String QueryString) {
		try{
			int updateQuery = 0;
			// executeUpdate returns the affected row count, so 0 means the row was not added; this
			// is only reported and the loop goes on.
			updateQuery = statement.executeUpdate(QueryString);
			if(updateQuery==0) {
				System.err.println(QueryString + "COULD NOT BE INSERTED");
			}
		} catch(Exception e) {
			e.printStackTrace();
			System.out.println("Exception in insertToDatabase()");
		}
	}
	
	/**
	 * Method for setting up connection to database and initializing the statement.
	 */
	private void setUpConnectionToDatabase() {
		try{
			String connectionURL = "jdbc:mysql://localhost:3306/statistics";
			connection = null;
			statement = null;
			
			// Loads the MySQL driver so DriverManager can serve the jdbc:mysql URL.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			
			connection = DriverManager.getConnection(connectionURL, "batchProcess", "PASSWORD_PLACEHOLDER");
			statement = connection.createStatement();
		} 
		catch(Exception e) {
			e.printStackTrace();
			System.out.println("Exception in setUpConnectionToDatabase()");
		}
	}
	
	private void closeStatementAndConnection() {
		try {
			statement.close();
			connection.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Static method for reading the lines of a text file
	 * @param filename	The name of the file 
	 * @return	A List<String> containing each line of the file, or null if it can't be read
	 */
	public static List<String> readFile(String filename) {
		String line = "";
		List<String> linesInFile = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(filename));
			while((line = reader.readLine()) != null) {
				linesInFile.add(line);
			}
			reader.close();
			return linesInFile;
		} catch ( Exception e ) {
			e.printStackTrace();
			System.out.println("ERROR IN READING FILE");
		}
		return null;
	}
}
