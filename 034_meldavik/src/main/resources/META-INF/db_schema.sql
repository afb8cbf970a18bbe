-- Schema of the Toolbox database on the embedded HSQL server (read by pelcotools.db.HsqlSchemaProvider and
-- created by db.hsql.HsqlDatabaseProvider in an empty database). Derived from the JPA mappings of the Toolbox's
-- stored types (pelcotools.db.types, persistence unit pelcotools-hsql). The patch table records the schema patches
-- applied.
create table patch (
        name varchar(128),
        time_applied varchar(128),
        unique (name)
    );

create sequence access_point_access_point_id_seq start with 1 increment by 1;

create sequence alarm_input_alarm_input_id_seq start with 1 increment by 1;

create sequence data_object_data_object_id_seq start with 1 increment by 1;

create sequence data_source_data_source_id_seq start with 1 increment by 1;

create sequence device_device_id_seq start with 1 increment by 1;

create sequence file_file_id_seq start with 1 increment by 1;

create sequence local_config_local_config_id_seq start with 1 increment by 1;

create sequence relay_output_relay_output_id_seq start with 1 increment by 1;

create sequence report_field_field_id_seq start with 1 increment by 1;

create sequence report_filter_filter_id_seq start with 1 increment by 1;

create sequence report_schedule_schedule_id_seq start with 1 increment by 1;

create sequence report_template_template_id_seq start with 1 increment by 1;

create sequence site_site_id_seq start with 1 increment by 1;

create sequence users_user_id_seq start with 1 increment by 1;

create table access_point (
        access_point_id bigint not null,
        id varchar(65536),
        name varchar(65536),
        state varchar(65536),
        type varchar(65536),
        device_id bigint,
        primary key (access_point_id)
    );

create table access_status (
        access_point_id bigint not null,
        status varchar(65536)
    );

create table alarm_input (
        alarm_input_id bigint not null,
        description varchar(65536),
        id varchar(65536),
        name varchar(65536),
        state varchar(65536),
        type varchar(65536),
        device_id bigint,
        primary key (alarm_input_id)
    );

create table data_object (
        data_object_id bigint not null,
        data varchar(65536),
        id varchar(65536),
        device_id bigint,
        primary key (data_object_id)
    );

create table data_source (
        data_source_id bigint not null,
        capturing boolean,
        device_endpoint varchar(65536),
        enabled boolean,
        id varchar(65536),
        ip varbinary(16777216),
        live boolean,
        name varchar(65536),
        number integer,
        panoramic boolean,
        ptz boolean,
        recorded boolean,
        recording boolean,
        type varchar(65536),
        device_id_fk bigint,
        primary key (data_source_id)
    );

create table device (
        device_id bigint not null,
        commissioned boolean,
        date_added timestamp,
        ddf_uri varchar(65536),
        ddid varchar(65536),
        driver_data varchar(65536),
        driver_id varchar(65536),
        hostname varchar(65536),
        id varchar(65536),
        ip varbinary(16777216),
        local boolean,
        mac_address varchar(65536),
        model varchar(65536),
        name varchar(65536),
        password varchar(65536),
        port integer,
        serial varchar(65536),
        site_allows_delete boolean,
        site_device_id varchar(65536),
        site_id bigint,
        site_state varchar(65536),
        state varchar(65536),
        system_id varchar(65536),
        type varchar(65536),
        username varchar(65536),
        vendor varchar(65536),
        version varchar(65536),
        webapp_url varchar(65536),
        primary key (device_id)
    );

create table device_license (
        id varchar(65536) not null,
        licensable_feature varchar(65536),
        licensed boolean,
        device_id bigint,
        primary key (id)
    );

create table device_status (
        device_id bigint not null,
        status varchar(65536)
    );

create table file (
        file_id bigint not null,
        creation_time timestamp,
        export_status varchar(65536),
        failure_reason varchar(65536),
        file_type integer,
        filename varchar(65536),
        id varchar(65536),
        path varchar(65536),
        site_id bigint,
        status integer,
        title varchar(65536),
        primary key (file_id)
    );

create table local_config (
        local_config_id bigint not null,
        config blob,
        user_id bigint,
        primary key (local_config_id)
    );

create table property (
        id varchar(65536) not null,
        value varchar(65536),
        primary key (id)
    );

create table relay_output (
        relay_output_id bigint not null,
        description varchar(65536),
        enabled boolean,
        id varchar(65536),
        name varchar(65536),
        state varchar(65536),
        device_id bigint,
        primary key (relay_output_id)
    );

create table report_field (
        field_id bigint not null,
        id varchar(65536),
        field_name varchar(65536),
        selected boolean,
        field_type varchar(65536),
        parent_field_id bigint,
        template_id bigint,
        primary key (field_id)
    );

create table report_filter (
        filter_id bigint not null,
        data_filter_ids clob,
        id varchar(65536),
        filter_type varchar(65536),
        template_id bigint,
        primary key (filter_id)
    );

create table report_schedule (
        schedule_id bigint not null,
        export_path varchar(65536),
        id varchar(65536),
        network_password varchar(65536),
        network_username varchar(65536),
        recur integer,
        recur_type varchar(65536),
        scheduled_time integer,
        template_id bigint,
        primary key (schedule_id)
    );

create table report_template (
        template_id bigint not null,
        duration bigint,
        id varchar(65536),
        report_format varchar(65536),
        report_type varchar(65536),
        start_time timestamp,
        title varchar(65536),
        site_id bigint,
        primary key (template_id)
    );

create table site (
        site_id bigint not null,
        alias varchar(65536),
        host varchar(65536),
        id varchar(65536),
        password varchar(65536),
        port integer,
        server_version varchar(65536),
        state varchar(65536),
        system_id varchar(65536),
        type varchar(65536),
        username varchar(65536),
        warn_invalid_cert boolean default false,
        primary key (site_id)
    );

create table site_device_status (
        device_id bigint not null,
        status varchar(65536)
    );

create table users (
        user_id bigint not null,
        authId varchar(65536),
        salt varchar(65536),
        userName varchar(65536),
        primary key (user_id)
    );

alter table access_point 
        add constraint FKro1sej559wgkllp47bejq8g1t 
        foreign key (device_id) 
        references device;

alter table access_status 
        add constraint FKg4m6pehwvsg2hw8kio1unkwjx 
        foreign key (access_point_id) 
        references access_point;

alter table alarm_input 
        add constraint FK1tasw11c7bbhc79lf3rdpa6bs 
        foreign key (device_id) 
        references device;

alter table data_object 
        add constraint FKf072vc65gbs8f0k89toy9y886 
        foreign key (device_id) 
        references device;

alter table data_source 
        add constraint FKmm6n79ru0vqw3ffgy2hqa0gwt 
        foreign key (device_id_fk) 
        references device;

alter table device_license 
        add constraint FKte90n0intio9ov447bw68racd 
        foreign key (device_id) 
        references device;

alter table device_status 
        add constraint FKeb3xs4d8uwxs1ujn54x37jvqi 
        foreign key (device_id) 
        references device;

alter table local_config 
        add constraint FKi3wje89o0lqnfyexxi0nfr6b1 
        foreign key (user_id) 
        references users;

alter table relay_output 
        add constraint FK2swntc5892ka5g0k4iofos4wd 
        foreign key (device_id) 
        references device;

alter table report_field 
        add constraint FKf573y9j4eoo4dmaouwo179p28 
        foreign key (parent_field_id) 
        references report_field;

alter table report_field 
        add constraint FK6x8f250dq2ahcix51wwxhhm7a 
        foreign key (template_id) 
        references report_template;

alter table report_filter 
        add constraint FK11kj5eebxxyff7dpt6ochkbyd 
        foreign key (template_id) 
        references report_template;

alter table report_schedule 
        add constraint FK81ak8bp577er4rxy3mykxlvcp 
        foreign key (template_id) 
        references report_template;

alter table report_template 
        add constraint FKslueftq07ib0ds1l6us2r5o53 
        foreign key (site_id) 
        references site;

alter table site_device_status 
        add constraint FKhbrfxdqke48d6xofjet66h44q 
        foreign key (device_id) 
        references device;
