-- Schema of the broker database (gridbusbroker), written and read by
-- org.garritra.broker.persistence.db.DBWriter and DBReader. MySQL syntax, which MariaDB runs.
-- Rows are scoped by broker_id; seq gives the order in which jobs and servers were first saved.

CREATE TABLE IF NOT EXISTS broker (
  broker_id VARCHAR(64) NOT NULL PRIMARY KEY,
  username VARCHAR(64),
  start_date DATETIME,
  status INT NOT NULL DEFAULT 0,          -- State: 0 unknown, 1 started, 2 completed
  last_update DATETIME,
  resource_description_file VARCHAR(255),
  app_description_file VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS server (
  seq INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  broker_id VARCHAR(64) NOT NULL,
  server_id VARCHAR(64) NOT NULL,
  middleware INT NOT NULL,                -- ServerFactory code: 1 globus, 3 alchemi, 4 condor, 5 pbs, 8 sge, 9 fork
  hostname VARCHAR(255),
  os VARCHAR(64),
  price_per_cpu_sec INT NOT NULL DEFAULT 0,
  price_per_job INT NOT NULL DEFAULT 0,
  status INT NOT NULL DEFAULT 0,          -- 1 alive, 0 not
  dispatcher VARCHAR(16),                 -- local, ssh, or NULL for none
  staging_dir VARCHAR(255),
  work_dir VARCHAR(255),
  UNIQUE KEY (broker_id, server_id)
);

CREATE TABLE IF NOT EXISTS task (
  broker_id VARCHAR(64) NOT NULL,
  task_id VARCHAR(64) NOT NULL,
  kind VARCHAR(32) NOT NULL,              -- Task or NodeRequirement
  PRIMARY KEY (broker_id, task_id)
);

CREATE TABLE IF NOT EXISTS task_command (
  broker_id VARCHAR(64) NOT NULL,
  task_id VARCHAR(64) NOT NULL,
  position INT NOT NULL,
  type VARCHAR(32) NOT NULL,              -- copy, or the execute command's type
  executable VARCHAR(255),
  arguments TEXT,                         -- one argument a line
  source VARCHAR(255),
  source_remote BOOLEAN,
  source_relative BOOLEAN,
  destination VARCHAR(255),
  destination_remote BOOLEAN,
  destination_relative BOOLEAN,
  PRIMARY KEY (broker_id, task_id, position)
);

CREATE TABLE IF NOT EXISTS job (
  seq INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  broker_id VARCHAR(64) NOT NULL,
  job_id VARCHAR(64) NOT NULL,
  task_id VARCHAR(64),
  server_id VARCHAR(64),
  handle VARCHAR(255),
  status INT NOT NULL DEFAULT 0,          -- Job: 0 unsubmitted, 1 submitted, 2 active, 3 pending, 4 done, 5 failed
  remote_dir VARCHAR(255),
  submitted VARCHAR(64),
  completed VARCHAR(64),
  UNIQUE KEY (broker_id, job_id)
);

CREATE TABLE IF NOT EXISTS variable (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  broker_id VARCHAR(64) NOT NULL,
  job_id VARCHAR(64) NOT NULL DEFAULT '', -- '' for a variable saved on its own
  name VARCHAR(255) NOT NULL,
  type VARCHAR(32),
  value TEXT,
  UNIQUE KEY (broker_id, job_id, name)
);

CREATE TABLE IF NOT EXISTS data_file (
  broker_id VARCHAR(64) NOT NULL,
  filename VARCHAR(255) NOT NULL,
  PRIMARY KEY (broker_id, filename)
);

CREATE TABLE IF NOT EXISTS data_host (
  broker_id VARCHAR(64) NOT NULL,
  hostname VARCHAR(255) NOT NULL,
  PRIMARY KEY (broker_id, hostname)
);

CREATE TABLE IF NOT EXISTS event (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  broker_id VARCHAR(64) NOT NULL,
  name VARCHAR(255) NOT NULL,
  value TEXT,
  stamp DATETIME NOT NULL
);
