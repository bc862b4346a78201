-- The demo's one table, filled the first time the site opens.
CREATE TABLE notes (id INTEGER PRIMARY KEY, text TEXT NOT NULL);
INSERT INTO notes (text) VALUES ('This page is an ICPP template run by ICPP Runner.');
INSERT INTO notes (text) VALUES ('Its rows come from db/01-notes.sql.');
