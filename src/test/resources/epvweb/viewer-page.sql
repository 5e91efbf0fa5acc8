-- The viewer page test, on top of epvweb/study.sql. The first image of each series gets a window
-- (Hounsfield values) that spans it from black to white.
UPDATE EPV_IMAGE SET WINDOWCENTER = 64, WINDOWWIDTH = 128 WHERE IMAGEID = 'img1a';
UPDATE EPV_IMAGE SET WINDOWCENTER = 332, WINDOWWIDTH = 64 WHERE IMAGEID = 'img2a';
-- Two more patients for the banner rules: a singular age with another sex code, and a malformed
-- age with no sex.
INSERT INTO EPV_STUDY VALUES ('2.1', 'P2', 'Roe^Ray', '20240102', '20240101', '001D', 'O', 'A200', 'head');
INSERT INTO EPV_STUDY VALUES ('2.2', 'P3', 'Poe^Pat', '20240102', '19790305', '45Y', '', 'A300', 'head');
INSERT INTO EPV_SERIES VALUES ('2.1.1', '2.1', 1, 'axial', 'CT');
INSERT INTO EPV_SERIES VALUES ('2.2.1', '2.2', 1, 'axial', 'CT');
INSERT INTO EPV_IMAGE (IMAGEID, SERIESUID, IMAGENUMBER, SIZEX, SIZEY, BYTESPERVOXEL) VALUES
  ('img3a', '2.1.1', 1, 64, 64, 2), ('img4a', '2.2.1', 1, 64, 64, 2);
