INSERT INTO UM_USER (USERID, FULLNAME, GROUPID, PROFILEUSERID, RADIOLOGISTID, RIGHTS) VALUES
  ('anna', 'Anna A', 'rad', NULL, 'R7', 'VIEW'),
  ('root', 'Root R', 'admin', 'anna', NULL, 'ADMIN,VIEW');
INSERT INTO UM_SESSION (SESSIONID, USERID) VALUES ('s-anna', 'anna'), ('s-root', 'root');
