-- Records for the layout example and tests: study 1.2.3 with its report, study 1.2.4 with empty fields.
INSERT INTO UM_USER (USERID, FULLNAME, GROUPID, PROFILEUSERID, RADIOLOGISTID, RIGHTS) VALUES
  ('ed', 'Doe^Edward', 'rad', NULL, 'R-ED', 'VIEW,REPORT'),
  ('kim', 'Kim^Lee', 'rad', NULL, 'R-KIM', 'VIEW'),
  ('admin', 'Admin^Ada', 'admin', NULL, NULL, 'ADMIN');
INSERT INTO UM_SESSION (SESSIONID, USERID) VALUES ('s-ed', 'ed');
INSERT INTO LAY_STUDY (SYUI, PANM, MODY, STDA, STTM, URGT, BPEX, RFPH) VALUES
  ('1.2.3', 'Smith^John', 'MR\\CT', '20240131', '093000', 'yes', 'HEAD\\NECK', 'P1'),
  ('1.2.4', NULL, NULL, NULL, NULL, NULL, NULL, NULL);
INSERT INTO LAY_ADDENDUM (SYUI, author, authorid, soundreference, status) VALUES
  ('1.2.3', 'Roe^Richard', 'R-RR', '/dictation/1.2.3.wav', 'draft');
INSERT INTO LAY_PHYSICIAN (PHID, PHNM, PHDP) VALUES ('P1', 'Dr. House', 'X-Ray & Diagnostics');
INSERT INTO STUDY (STYIUID, Dcstudy_D, AGROUP) VALUES ('1.2.3', 'no', 'rad'), ('1.2.4', 'no', 'other');
INSERT INTO ACCESS (USERID, AGROUP) VALUES ('ed', 'rad');
INSERT INTO CANNEDREPORT (USERID, NAME, MODALITIES, CONTENT) VALUES
  ('ed', 'Normal head', 'CT\\MR', 'No acute findings.');
INSERT INTO TB_FIELD (FIELDID, UINAME) VALUES ('URGT', 'Urgent'), ('STDA', 'Study date'), ('BPEX', 'Body parts');
