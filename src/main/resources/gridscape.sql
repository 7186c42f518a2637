-- Schema of the resource database (MariaDB/MySQL), as DBQuerier reads and writes it.
-- Safe to load again: it creates only what is missing.

CREATE TABLE IF NOT EXISTS resource (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	hostname VARCHAR(255) NOT NULL DEFAULT '',
	description TEXT,
	type VARCHAR(64) NOT NULL DEFAULT '',
	online BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS info (
	resource_id INT NOT NULL PRIMARY KEY,
	info MEDIUMTEXT
);

CREATE TABLE IF NOT EXISTS location (
	resource_id INT NOT NULL PRIMARY KEY,
	latitude VARCHAR(32),
	longitude VARCHAR(32),
	country_id INT
);

CREATE TABLE IF NOT EXISTS country (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(128) NOT NULL,
	code VARCHAR(16) NOT NULL
);

CREATE TABLE IF NOT EXISTS appconfig (
	id INT NOT NULL PRIMARY KEY,
	mapKey VARCHAR(255),
	baseURL VARCHAR(255),
	dimH VARCHAR(16),
	dimW VARCHAR(16),
	lat VARCHAR(32),
	lng VARCHAR(32),
	zoomLevel INT NOT NULL DEFAULT 0,
	mapType VARCHAR(32),
	allowZoom BOOLEAN NOT NULL DEFAULT FALSE,
	showToolbar BOOLEAN NOT NULL DEFAULT FALSE,
	showList BOOLEAN NOT NULL DEFAULT FALSE
);

-- DBQuerier reads and updates the one settings row, id 1.
INSERT IGNORE INTO appconfig (id) VALUES (1);
