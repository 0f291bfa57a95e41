-- Stand-in for the forum's own schema: only the tables and columns that the plug-in reads and writes,
-- for WCF Installation Number 1, in their plainest form.
CREATE TABLE IF NOT EXISTS wcf1_user (
  userID INT AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(255) NOT NULL,
  email VARCHAR(255) NOT NULL,
  password VARCHAR(40) NOT NULL,
  salt VARCHAR(40) NOT NULL,
  languageID INT NOT NULL,
  registrationDate INT NOT NULL,
  rankID INT NOT NULL,
  userTitle VARCHAR(255) NOT NULL,
  enableSignatureSmilies TINYINT NOT NULL,
  enableSignatureBBCodes TINYINT NOT NULL
);

CREATE TABLE IF NOT EXISTS wcf1_user_to_groups (
  userID INT NOT NULL,
  groupID INT NOT NULL,
  PRIMARY KEY (userID, groupID)
);

CREATE TABLE IF NOT EXISTS wbb1_1_user (
  userID INT PRIMARY KEY,
  boardLastVisitTime INT NOT NULL,
  boardLastActivityTime INT NOT NULL,
  boardLastMarkAllAsReadTime INT NOT NULL
);
