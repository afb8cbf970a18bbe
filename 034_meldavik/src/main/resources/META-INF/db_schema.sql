-- Toolbox database (HSQLDB), the stored types of com.meldavik.vms.pelcotools.db.types.
-- Run once on an empty database, then every patch of patches/patch.manifest is recorded as
-- applied. Statements are split at each semicolon, so none may appear inside a statement.

CREATE SEQUENCE access_point_access_point_id_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE alarm_input_alarm_input_id_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE data_object_data_object_id_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE data_source_data_source_id_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE device_device_id_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE file_file_id_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE local_config_local_config_id_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE relay_output_relay_output_id_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE report_field_field_id_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE report_filter_filter_id_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE report_schedule_schedule_id_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE report_template_template_id_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE site_site_id_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE users_user_id_seq START WITH 1 INCREMENT BY 1;

-- Names of the schema patches applied (HsqlDatabaseProvider).
CREATE TABLE patch (
    name VARCHAR(128),
    UNIQUE (name),
    time_applied VARCHAR(128)
);

-- Tool users: auth_id is the key derived from the password and salt.
CREATE TABLE users (
    user_id BIGINT NOT NULL PRIMARY KEY,
    userName VARCHAR(255),
    authId VARCHAR(255),
    salt VARCHAR(255)
);

-- The tool settings each user keeps (GetLocalConfig / UpdateLocalConfig).
CREATE TABLE local_config (
    local_config_id BIGINT NOT NULL PRIMARY KEY,
    config BLOB,
    user_id BIGINT,
    FOREIGN KEY (user_id) REFERENCES users (user_id)
);

-- Remote VMS systems, host is an address or a host name.
CREATE TABLE site (
    site_id BIGINT NOT NULL PRIMARY KEY,
    id VARCHAR(128) NOT NULL,
    alias VARCHAR(255),
    host VARCHAR(255),
    system_id VARCHAR(255),
    password VARCHAR(255),
    port INTEGER,
    state VARCHAR(255),
    type VARCHAR(255),
    username VARCHAR(255),
    warn_invalid_cert BOOLEAN DEFAULT FALSE NOT NULL,
    server_version VARCHAR(255),
    CONSTRAINT site_id_uniq UNIQUE (id)
);

-- Devices found locally or on a site.
CREATE TABLE device (
    device_id BIGINT NOT NULL PRIMARY KEY,
    id VARCHAR(255),
    site_device_id VARCHAR(255),
    system_id VARCHAR(255),
    username VARCHAR(255),
    password VARCHAR(255),
    ip VARCHAR(255),
    hostname VARCHAR(255),
    port INTEGER,
    name VARCHAR(255),
    commissioned BOOLEAN,
    serial VARCHAR(255),
    mac_address VARCHAR(255),
    type VARCHAR(255),
    state VARCHAR(255),
    model VARCHAR(255),
    vendor VARCHAR(255),
    version VARCHAR(255),
    date_added TIMESTAMP,
    driver_id VARCHAR(255),
    driver_data VARCHAR(255),
    local BOOLEAN,
    site_id BIGINT,
    site_state VARCHAR(255),
    site_allows_delete BOOLEAN,
    ddid VARCHAR(255),
    webapp_url VARCHAR(255),
    ddf_uri VARCHAR(255)
);

CREATE TABLE device_status (
    device_id BIGINT NOT NULL,
    status VARCHAR(255),
    FOREIGN KEY (device_id) REFERENCES device (device_id)
);

CREATE TABLE site_device_status (
    device_id BIGINT NOT NULL,
    status VARCHAR(255),
    FOREIGN KEY (device_id) REFERENCES device (device_id)
);

CREATE TABLE device_license (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    device_id BIGINT,
    licensable_feature VARCHAR(255),
    licensed BOOLEAN,
    FOREIGN KEY (device_id) REFERENCES device (device_id)
);

CREATE TABLE data_source (
    data_source_id BIGINT NOT NULL PRIMARY KEY,
    id VARCHAR(255),
    device_id_fk BIGINT,
    ip VARCHAR(255),
    name VARCHAR(255),
    number INTEGER,
    type VARCHAR(255),
    enabled BOOLEAN,
    capturing BOOLEAN,
    recording BOOLEAN,
    live BOOLEAN,
    recorded BOOLEAN,
    ptz BOOLEAN,
    panoramic BOOLEAN,
    device_endpoint VARCHAR(255),
    FOREIGN KEY (device_id_fk) REFERENCES device (device_id)
);

CREATE TABLE data_object (
    data_object_id BIGINT NOT NULL PRIMARY KEY,
    id VARCHAR(255),
    data VARCHAR(255),
    device_id BIGINT,
    FOREIGN KEY (device_id) REFERENCES device (device_id)
);

CREATE TABLE alarm_input (
    alarm_input_id BIGINT NOT NULL PRIMARY KEY,
    id VARCHAR(255),
    name VARCHAR(255),
    description VARCHAR(255),
    state VARCHAR(255),
    type VARCHAR(255),
    device_id BIGINT,
    FOREIGN KEY (device_id) REFERENCES device (device_id)
);

CREATE TABLE relay_output (
    relay_output_id BIGINT NOT NULL PRIMARY KEY,
    id VARCHAR(255),
    name VARCHAR(255),
    description VARCHAR(255),
    state VARCHAR(255),
    enabled BOOLEAN,
    device_id BIGINT,
    FOREIGN KEY (device_id) REFERENCES device (device_id)
);

CREATE TABLE access_point (
    access_point_id BIGINT NOT NULL PRIMARY KEY,
    id VARCHAR(255),
    name VARCHAR(255),
    state VARCHAR(255),
    type VARCHAR(255),
    device_id BIGINT,
    FOREIGN KEY (device_id) REFERENCES device (device_id)
);

CREATE TABLE access_status (
    access_point_id BIGINT NOT NULL,
    status VARCHAR(255),
    FOREIGN KEY (access_point_id) REFERENCES access_point (access_point_id)
);

-- Firmware, backup and report files, whose contents live on disk at path.
CREATE TABLE file (
    file_id BIGINT NOT NULL PRIMARY KEY,
    id VARCHAR(255),
    file_type INTEGER,
    filename VARCHAR(255),
    title VARCHAR(255),
    creation_time TIMESTAMP,
    site_id BIGINT,
    status INTEGER,
    export_status VARCHAR(255),
    failure_reason VARCHAR(255),
    path VARCHAR(1024)
);

CREATE TABLE property (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    value VARCHAR(255)
);

CREATE TABLE report_template (
    template_id BIGINT NOT NULL PRIMARY KEY,
    id VARCHAR(255),
    title VARCHAR(255),
    report_type VARCHAR(255),
    report_format VARCHAR(255),
    start_time TIMESTAMP,
    duration BIGINT,
    site_id BIGINT,
    FOREIGN KEY (site_id) REFERENCES site (site_id) ON DELETE CASCADE
);

CREATE TABLE report_field (
    field_id BIGINT NOT NULL PRIMARY KEY,
    id VARCHAR(255),
    field_name VARCHAR(255),
    field_type VARCHAR(255),
    selected BOOLEAN,
    parent_field_id BIGINT,
    template_id BIGINT,
    FOREIGN KEY (parent_field_id) REFERENCES report_field (field_id) ON DELETE CASCADE,
    FOREIGN KEY (template_id) REFERENCES report_template (template_id) ON DELETE CASCADE
);

CREATE TABLE report_filter (
    filter_id BIGINT NOT NULL PRIMARY KEY,
    id VARCHAR(255),
    filter_type VARCHAR(255),
    data_filter_ids CLOB,
    template_id BIGINT,
    FOREIGN KEY (template_id) REFERENCES report_template (template_id) ON DELETE CASCADE
);

CREATE TABLE report_schedule (
    schedule_id BIGINT NOT NULL PRIMARY KEY,
    id VARCHAR(255),
    recur_type VARCHAR(255),
    recur INTEGER,
    scheduled_time INTEGER,
    export_path VARCHAR(255),
    network_username VARCHAR(255),
    network_password VARCHAR(255),
    template_id BIGINT,
    FOREIGN KEY (template_id) REFERENCES report_template (template_id) ON DELETE CASCADE
)
