CREATE TABLE patch ( name varchar(128), UNIQUE(name), time_applied varchar(128) );
CREATE SEQUENCE note_note_id_seq START WITH 1;
CREATE TABLE note ( note_id bigint PRIMARY KEY, id varchar(64) NOT NULL UNIQUE, text varchar(256), priority integer );
