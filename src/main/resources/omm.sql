-- OMM schema for MariaDB (dbtype 4).
-- Several INSERTs of the engine name no columns: the column order is part of the contract.
-- The per-organization value tables (om_int_N, om_char_N, ...) are created by the engine.

CREATE TABLE IF NOT EXISTS om_id (
  type INT NOT NULL PRIMARY KEY,
  nextid INT NOT NULL
);
-- attribute ids 1 and 2 stand for om_id and om_acctname in expressions (Oexpr.OMS_ATTR_ACCTID/ACCTNAME)
INSERT IGNORE INTO om_id VALUES (1,0),(2,2),(3,0),(4,0),(5,0),(6,0),(7,0),(8,0),(9,0);

CREATE TABLE IF NOT EXISTS om_orgname (
  orgid INT NOT NULL PRIMARY KEY,
  orgname VARCHAR(64) NOT NULL UNIQUE,
  orgtype INT NOT NULL,
  description VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS om_orgmember (
  orgid INT NOT NULL,
  memid INT NOT NULL PRIMARY KEY,
  memname VARCHAR(64) NOT NULL,
  passwd VARCHAR(64) COLLATE latin1_bin NULL,
  UNIQUE (orgid, memname)
);

CREATE TABLE IF NOT EXISTS om_attribdef (
  attid INT NOT NULL PRIMARY KEY,
  attname VARCHAR(64) NOT NULL UNIQUE,
  datatype INT NOT NULL,
  attdesc VARCHAR(255) NULL,
  constrn INT NOT NULL
);

CREATE TABLE IF NOT EXISTS om_orgattrib (
  orgid INT NOT NULL,
  attid INT NOT NULL,
  extern INT NOT NULL,
  externname VARCHAR(64) NULL,
  reqatt INT NOT NULL,
  externcolname VARCHAR(64) NULL,
  PRIMARY KEY (orgid, attid)
);

CREATE TABLE IF NOT EXISTS om_extorg (
  orgid INT NOT NULL PRIMARY KEY,
  mdatasrc VARCHAR(64),
  mtable VARCHAR(64),
  mkeycol VARCHAR(255),
  mkeytype INT,
  mpasscol VARCHAR(64) NULL
);

CREATE TABLE IF NOT EXISTS om_extatt (
  orgid INT NOT NULL PRIMARY KEY,
  datasrc VARCHAR(64),
  attmtable VARCHAR(64),
  attmkeycol VARCHAR(255),
  mkeytype INT
);

CREATE TABLE IF NOT EXISTS om_extdef (
  externname VARCHAR(64) NOT NULL PRIMARY KEY,
  datasrc VARCHAR(64),
  tabname VARCHAR(64),
  colname VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS om_exttablink (
  orgid INT NOT NULL,
  attribtable VARCHAR(64) NOT NULL,
  seq INT NOT NULL,
  taba VARCHAR(64),
  cola VARCHAR(64),
  tabb VARCHAR(64),
  colb VARCHAR(64),
  PRIMARY KEY (orgid, attribtable, seq)
);

CREATE TABLE IF NOT EXISTS om_id2key (
  memid INT NOT NULL PRIMARY KEY,
  mkey VARCHAR(255),
  orgid INT
);

CREATE TABLE IF NOT EXISTS om_security (
  orgid INT,
  memid INT,
  relid INT,
  object_type INT,
  object_orgid INT,
  read_access CHAR(1),
  update_access CHAR(1),
  create_access CHAR(1),
  delete_access CHAR(1),
  admin_access CHAR(1),
  owner CHAR(1)
);

CREATE TABLE IF NOT EXISTS om_context (
  cxtid INT NOT NULL PRIMARY KEY,
  cxtname VARCHAR(64) NOT NULL UNIQUE,
  cxttype INT NOT NULL,
  intval INT NULL,
  floatval DOUBLE NULL,
  stringval VARCHAR(255) NULL
);

CREATE TABLE IF NOT EXISTS om_eventmap (
  actid INT NOT NULL PRIMARY KEY,
  actname VARCHAR(64),
  methodpath VARCHAR(255)
);
INSERT IGNORE INTO om_eventmap VALUES (18, 'setpassword', ''), (20, 'getPassword', '');

CREATE TABLE IF NOT EXISTS om_reldef (
  relid INT NOT NULL PRIMARY KEY,
  relname VARCHAR(64) NOT NULL UNIQUE,
  reltype INT NOT NULL,
  relexp VARCHAR(1024),
  description VARCHAR(255),
  ownerorg VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS om_relscope (
  relid INT NOT NULL,
  orgid INT NOT NULL
);

CREATE TABLE IF NOT EXISTS om_vgroup (
  relid INT NOT NULL PRIMARY KEY,
  moderator VARCHAR(255),
  clevel INT,
  screen INT,
  blockid INT NULL
);

CREATE TABLE IF NOT EXISTS OM_ValueSet (
  orgid INT NOT NULL,
  attname VARCHAR(64) NOT NULL,
  possibleValue VARCHAR(255),
  refOrgId INT
);

CREATE TABLE IF NOT EXISTS audit_login (
  userID VARCHAR(64),
  operation INT,
  timestamp DATE,
  ommDatabase VARCHAR(255),
  success BOOLEAN
);

CREATE TABLE IF NOT EXISTS audit_rd (
  userID VARCHAR(64),
  operation INT,
  timestamp DATE,
  objectID INT,
  ommDatabase VARCHAR(255),
  success BOOLEAN
);

CREATE TABLE IF NOT EXISTS audit_cu (
  userID VARCHAR(64),
  operation INT,
  timestamp DATE,
  objectID INT,
  objectData LONGBLOB,
  objectType INT,
  ommDatabase VARCHAR(255),
  success BOOLEAN
);

CREATE TABLE IF NOT EXISTS PO_Log (
  orderid VARCHAR(64),
  actiondate VARCHAR(64),
  action VARCHAR(255)
);
