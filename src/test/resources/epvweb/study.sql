-- One study of two series for the web viewer: user anna with session s1, her settings and layouts; ben (s2).
-- The pixel files are made by StudyImages (same folder as the tests).
INSERT INTO UM_USER (USERID, FULLNAME, GROUPID, RIGHTS) VALUES ('anna', 'Anna A', 'radiology', 'ADMIN'), ('ben', 'Ben B', 'radiology', '');
INSERT INTO UM_SESSION (SESSIONID, USERID) VALUES ('s1', 'anna'), ('s2', 'ben');
INSERT INTO EPV_STUDY VALUES ('1.2.3.4', 'P1', 'Doe^Jane', '20240102', '19790305', '045Y', 'F', 'A100', 'CT chest');
INSERT INTO EPV_SERIES VALUES ('1.2.3.4.1', '1.2.3.4', 1, 'axial', 'CT');
INSERT INTO EPV_SERIES VALUES ('1.2.3.4.2', '1.2.3.4', 2, 'scout', 'CT');
INSERT INTO EPV_IMAGE (IMAGEID, SERIESUID, IMAGENUMBER, SIZEX, SIZEY, BYTESPERVOXEL, SPACINGX, SPACINGY, POSITION, PATIENTORIENTATION, RESCALEINTERCEPT, SOPCLASSUID) VALUES
  ('img1a', '1.2.3.4.1', 1, 128, 128, 2, 0.7, 0.7, '0,0,0', 'L,P', -1024, '1.2.840.10008.5.1.4.1.1.2'),
  ('img1b', '1.2.3.4.1', 2, 128, 128, 2, 0.7, 0.7, '0,0,5', 'L,P', -1024, '1.2.840.10008.5.1.4.1.1.2'),
  ('img1c', '1.2.3.4.1', 3, 128, 128, 2, 0.7, 0.7, '0,0,10', 'L,P', -1024, '1.2.840.10008.5.1.4.1.1.2'),
  ('img2a', '1.2.3.4.2', 1, 64, 64, 2, 1.5, 1.5, '0,0,0', 'L,F', -1024, '1.2.840.10008.5.1.4.1.1.2'),
  ('img2b', '1.2.3.4.2', 2, 64, 64, 2, 1.5, 1.5, '0,0,0', 'P,F', -1024, '1.2.840.10008.5.1.4.1.1.2');
INSERT INTO EPV_SETTINGS (USERID, GROUPID, NAME, VALUE) VALUES ('anna', '', 'USER_DEFAULT', 'zoom=fit;cine=10'),
  ('', 'radiology', 'USER_DEFAULT', 'zoom=1'), ('', '', 'USER_DEFAULT', 'zoom=1;cine=5');
INSERT INTO EPV_MONITORS (BROWSER, SETUP) VALUES ('', '1920x1080');
INSERT INTO EPV_LAYOUTS (USERID, NAME, LAYOUT) VALUES ('', 'COMPUTER_DEFAULT', '1x2'), ('anna', 'CT 2x2', '2x2');
