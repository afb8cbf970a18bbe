-- Patch: report templates, event config, prior field values, script responses, discovery status
-- Adds the tables of the stored types ReportTemplateInfo, ReportFieldInfo, ReportFilterInfo, EventConfigInfo,
-- PriorFieldValueInfo, ScriptResponseInfo and DiscoveryStatusInfo, and the discovery columns of DeviceInfo, to a
-- database created before them, with the licensing columns DeviceInfo.commissionedRemotely and
-- LicenseInfo.capabilityRequest.
create sequence discovery_status_discovery_status_id_seq start 1 increment 1;

create sequence event_config_event_config_id_seq start 1 increment 1;

create sequence prior_field_value_prior_field_value_id_seq start 1 increment 1;

create sequence report_field_report_field_id_seq start 1 increment 1;

create sequence report_filter_report_filter_id_seq start 1 increment 1;

create sequence report_template_report_template_id_seq start 1 increment 1;

create sequence script_response_script_response_id_seq start 1 increment 1;

create table discovery_status (
        discovery_status_id int8 not null,
        discovered int4,
        discovering boolean,
        initialization_errors int4,
        initialized int4,
        initializing boolean,
        initiated timestamp,
        device_id int8,
        primary key (discovery_status_id)
    );

alter table device add column discovered timestamp;

alter table device add column initialization_status_reason varchar;

alter table device add column mac_address varchar;

alter table device add column commissioned_remotely boolean;

alter table license add column capability_request bytea;

create table event_config (
        event_config_id int8 not null,
        aggregated_event_limit int4,
        last_modified timestamp,
        local_event_limit int4,
        max_events int4,
        primary key (event_config_id)
    );

create table prior_field_value (
        prior_field_value_id int8 not null,
        field_name varchar,
        modified_at timestamp,
        value varchar,
        data_source_id int8,
        primary key (prior_field_value_id)
    );

create table report_field (
        report_field_id int8 not null,
        enabled boolean,
        name varchar,
        type varchar,
        report_template_id int8,
        primary key (report_field_id)
    );

create table report_filter (
        report_filter_id int8 not null,
        type varchar,
        report_template_id int8,
        primary key (report_filter_id)
    );

create table report_filter_resource (
        report_filter_id int8 not null,
        resource_id varchar
    );

create table report_template (
        report_template_id int8 not null,
        duration int4,
        end_time timestamp,
        id varchar,
        language varchar,
        last_modified timestamp,
        name varchar,
        recur_time varchar,
        storage_password varchar,
        storage_path varchar,
        storage_username varchar,
        time_interval varchar,
        type varchar,
        owner_id int8,
        primary key (report_template_id)
    );

create table report_template_recur (
        report_template_id int8 not null,
        day varchar
    );

create table script_response (
        script_response_id int8 not null,
        script varchar,
        type varchar,
        rule_id int8,
        primary key (script_response_id)
    );

alter table prior_field_value 
        add constraint FK_prior_field_value_data_source_id 
        foreign key (data_source_id) 
        references data_source;

alter table report_field 
        add constraint FK_report_field_report_template_id 
        foreign key (report_template_id) 
        references report_template;

alter table report_filter 
        add constraint FK_report_filter_report_template_id 
        foreign key (report_template_id) 
        references report_template;

alter table report_filter_resource 
        add constraint FK_report_filter_resource_report_filter_id 
        foreign key (report_filter_id) 
        references report_filter;

alter table report_template 
        add constraint FK_report_template_owner_id 
        foreign key (owner_id) 
        references users;

alter table report_template_recur 
        add constraint FK_report_template_recur_report_template_id 
        foreign key (report_template_id) 
        references report_template;

alter table script_response 
        add constraint FK_script_response_rule_id 
        foreign key (rule_id) 
        references rule;

alter table discovery_status 
        add constraint FK_discovery_status_device_id 
        foreign key (device_id) 
        references device;
