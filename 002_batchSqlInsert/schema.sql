-- The database that BatchControl fills: one row per log line, as Parser's INSERT names them.
CREATE DATABASE IF NOT EXISTS statistics;

CREATE TABLE IF NOT EXISTS statistics.logEntry (
  entryNumber INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  seqNumber TEXT,
  hexClientId TEXT,
  logDate TEXT,
  humanReadableTimeWithMillis TEXT,
  unixTimeWithMillis TEXT,
  event TEXT,
  eventMessage TEXT,
  playState TEXT,
  fullScreen TEXT,
  clientId TEXT,
  avgProcessorLoad TEXT,
  avgProcessLoad TEXT,
  videoDownloadBitrate TEXT,
  avaliableVideoBitrates TEXT,
  myIp TEXT,
  ispAS TEXT,
  sourceIpAndPort TEXT,
  timeIncrement TEXT,
  addedBy TEXT
);

-- The user and password that BatchControl connects with
CREATE USER IF NOT EXISTS 'batchProcess'@'localhost' IDENTIFIED BY 'PASSWORD_PLACEHOLDER';
GRANT SELECT, INSERT ON statistics.logEntry TO 'batchProcess'@'localhost';
