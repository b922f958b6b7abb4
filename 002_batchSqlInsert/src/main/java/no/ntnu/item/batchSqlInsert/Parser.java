package no.ntnu.item.batchSqlInsert;

public class Parser {
	public String getSqlInsertQueryFromLogEntry(String logEntry, String date) {
		// Needs at least 17 ';'-separated fields, or indexing below throws. Trailing empty fields
		// are kept by the negative limit, and fields after index 16 are ignored.
		String[] parameters = logEntry.split(";", -1);
		for(int i = 0; i < parameters.length; i++) {
			parameters[i] = escape(parameters[i]);
		}
		date = escape(date);
		// NULL lets the database assign entryNumber. The date goes third, and addedBy is always
		// 'BATCH'.
		String query = "INSERT INTO `statistics`.`logEntry` (`entryNumber`, `seqNumber`, `hexClientId`, `logDate`, `humanReadableTimeWithMillis`, `unixTimeWithMillis`, `event`, `eventMessage`, `playState`, `fullScreen`, `clientId`, `avgProcessorLoad`, `avgProcessLoad`, `videoDownloadBitrate`, `avaliableVideoBitrates`, `myIp`, `ispAS`, `sourceIpAndPort`, `timeIncrement`, `addedBy`) VALUES (NULL, '"+
		parameters[0] + "', '" + parameters[1] + "', '" + date + "', '" + parameters[2] + "', '" + parameters[3] + "', '" + parameters[4] + "', '" +
		parameters[5] + "', '" + parameters[6] + "', '" + parameters[7] + "', '" + parameters[8] + "', '" + parameters[9] + "', '" +
		parameters[10] + "', '" + parameters[11] + "', '" + parameters[12] + "', '" + parameters[13] + "', '" + parameters[14] + "', '" +
		parameters[15] + "', '" + parameters[16] + "', 'BATCH')";
		
		return query;		
	}
	
	/**
	 * Escapes backslashes and single quotes so a value stays inside its SQL string literal
	 */
	private static String escape(String value) {
		if(value == null)
			return null;
		// Backslashes must be doubled first, or the backslash added before each quote would be
		// doubled too: it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
