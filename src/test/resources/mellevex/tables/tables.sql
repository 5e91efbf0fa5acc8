-- Records for the tables example and tests: practices, worklist rows, lists, folders, a task, locks.
INSERT INTO UM_USER (USERID, FULLNAME, GROUPID, PROFILEUSERID, RADIOLOGISTID, RIGHTS) VALUES
  ('ada', 'Admin^Ada', 'admin', NULL, NULL, 'ADMIN'), ('bob', 'Roe^Bob', 'rad', NULL, 'R-BOB', 'VIEW');
INSERT INTO UM_SESSION (SESSIONID, USERID) VALUES ('s-ada', 'ada');
INSERT INTO ACCESS (USERID, AGROUP) VALUES ('ada', 'admin'), ('bob', 'rad');
INSERT INTO PRACTICE (PIUD, PINM, PIDD) VALUES ('P-100', 'North Clinic', 'no'), ('P-200', 'South Clinic', 'no'), ('P-300', 'Old Clinic', 'yes');
INSERT INTO TB_FIELD (FIELDID, UINAME) VALUES ('PIID', 'Nr'), ('PIUD', 'Practice ID'), ('PINM', 'Name'), ('PIDD', 'Deleted');
INSERT INTO IM_LIST (LUSR, LLST, LTYP, FLDR) VALUES ('ada', 'My practices', 21, NULL), ('#admin', 'All practices', 21, NULL),
  ('#rad', 'Rad practices', 21, NULL), ('ada', 'Today', 1, 'Reading/Today'), ('bob', 'Mine', 1, NULL), ('#rad', 'Mine', 1, NULL);
INSERT INTO IM_FOLDER (LUSR, FLDR) VALUES ('ada', 'Reading/Today');
INSERT INTO STUDY (STYIUID, Dcstudy_D, AGROUP) VALUES ('1.1', 'no', NULL), ('1.2', 'no', 'admin'), ('2.1', 'no', NULL);
INSERT INTO TB_WORKLIST (SYUI, SSUI, PANM, STAT, NIMG, NSRC, CHGD, RSRC, REAE, PSYU, ONUM) VALUES
  ('1.1', '1.1', 'Doe^"Jane"', '1', '3', '1', 'changed', NULL, NULL, '1.1.0', '3'),
  ('1.2', '1.2', 'Smith^John', '0', '2', '2', 'new', NULL, NULL, NULL, '1'),
  ('1.3', '1.9', 'Short^Cut', '2', '0', '1', 'no', NULL, NULL, NULL, NULL),
  ('1.4', '1.4', 'Roe^Ann', '1', '5', '1', 'no', 'PACS2', NULL, NULL, NULL),
  ('2.1', '2.1', 'Far^Away', NULL, NULL, NULL, NULL, 'Q3', 'ARCH2', NULL, NULL);
INSERT INTO TB_TASK (TSKF) VALUES ('nightly backup.task');
INSERT INTO AK_LOCK (SYUI, OWNER) VALUES ('1.2', 'bob');
INSERT INTO DC_PROXY (SYUI, PROXYID) VALUES ('1.9', 'B');
INSERT INTO QR_STAGED (SYUI) VALUES ('2.1');
