-- Schema of the VxS database on the embedded HSQL server (read by server.common.schemas.HsqlSchemaProvider and
-- created by db.hsql.HsqlDatabaseProvider in an empty database). Derived from the JPA mappings of the stored types
-- (vxs.db.types, persistence unit vxs-hsql). The patch table records the schema patches applied.
create table patch (
        name varchar(128),
        time_applied varchar(128),
        unique (name)
    );

create sequence access_point_access_point_id_seq start with 1 increment by 1;

create sequence aggregation_aggregation_id_seq start with 1 increment by 1;

create sequence alarm_input_alarm_input_id_seq start with 1 increment by 1;

create sequence analytic_behavior_analytic_behavior_id_seq start with 1 increment by 1;

create sequence analytic_config_analytic_config_id_seq start with 1 increment by 1;

create sequence analytic_session_analytic_session_id_seq start with 1 increment by 1;

create sequence analytics_config_analytics_config_id_seq start with 1 increment by 1;

create sequence analytics_file_analytics_file_id_seq start with 1 increment by 1;

create sequence auth_config_auth_config_id_seq start with 1 increment by 1;

create sequence binary_resource_binary_resource_id_seq start with 1 increment by 1;

create sequence bookmark_bookmark_id_seq start with 1 increment by 1;

create sequence bookmark_config_bookmark_config_id_seq start with 1 increment by 1;
create sequence discovery_status_discovery_status_id_seq start with 1 increment by 1;

create sequence event_config_event_config_id_seq start with 1 increment by 1;

create sequence export_config_export_config_id_seq start with 1 increment by 1;

create sequence clip_clip_id_seq start with 1 increment by 1;

create sequence cluster_cluster_id_seq start with 1 increment by 1;

create sequence credential_credential_id_seq start with 1 increment by 1;

create sequence data_object_data_object_id_seq start with 1 increment by 1;

create sequence data_source_assignment_data_source_assignment_id_seq start with 1 increment by 1;

create sequence data_source_association_data_source_association_id_seq start with 1 increment by 1;

create sequence data_source_data_source_id_seq start with 1 increment by 1;

create sequence data_source_interface_data_interface_id_seq start with 1 increment by 1;

create sequence data_storage_bookmark_data_storage_bookmark_id_seq start with 1 increment by 1;

create sequence data_storage_data_storage_id_seq start with 1 increment by 1;

create sequence db_backup_config_db_backup_config_id_seq start with 1 increment by 1;

create sequence db_backup_db_backup_id_seq start with 1 increment by 1;

create sequence device_assignment_device_assignment_id_seq start with 1 increment by 1;

create sequence device_device_id_seq start with 1 increment by 1;

create sequence device_replacement_device_replacement_id_seq start with 1 increment by 1;

create sequence digital_ptz_preset_digital_ptz_preset_id_seq start with 1 increment by 1;

create sequence drawing_drawing_id_seq start with 1 increment by 1;

create sequence event_event_id_seq start with 1 increment by 1;

create sequence export_clip_export_clip_id_seq start with 1 increment by 1;

create sequence export_export_id_seq start with 1 increment by 1;

create sequence failover_pool_failover_pool_id_seq start with 1 increment by 1;

create sequence file_file_id_seq start with 1 increment by 1;

create sequence gap_gap_id_seq start with 1 increment by 1;

create sequence ldap_ldap_config_id_seq start with 1 increment by 1;

create sequence license_feature_device_license_feature_device_id_seq start with 1 increment by 1;

create sequence license_feature_license_feature_id_seq start with 1 increment by 1;

create sequence license_license_id_seq start with 1 increment by 1;

create sequence license_sup_event_license_sup_event_id_seq start with 1 increment by 1;

create sequence marker_marker_id_seq start with 1 increment by 1;

create sequence member_member_id_seq start with 1 increment by 1;

create sequence meta_file_meta_file_id_seq start with 1 increment by 1;

create sequence monitor_cell_monitor_cell_id_seq start with 1 increment by 1;

create sequence monitor_monitor_id_seq start with 1 increment by 1;

create sequence monitor_wall_monitor_wall_id_seq start with 1 increment by 1;

create sequence notification_notification_id_seq start with 1 increment by 1;

create sequence organization_organization_id_seq start with 1 increment by 1;

create sequence prior_field_value_prior_field_value_id_seq start with 1 increment by 1;

create sequence privilege_privilege_id_seq start with 1 increment by 1;

create sequence relay_output_relay_output_id_seq start with 1 increment by 1;

create sequence report_field_report_field_id_seq start with 1 increment by 1;

create sequence report_filter_report_filter_id_seq start with 1 increment by 1;

create sequence report_template_report_template_id_seq start with 1 increment by 1;

create sequence resource_ref_resource_ref_id_seq start with 1 increment by 1;

create sequence role_role_id_seq start with 1 increment by 1;

create sequence rule_rule_id_seq start with 1 increment by 1;

create sequence rule_trigger_rule_trigger_id_seq start with 1 increment by 1;

create sequence schedule_schedule_id_seq start with 1 increment by 1;

create sequence schedule_trigger_schedule_trigger_id_seq start with 1 increment by 1;

create sequence script_response_script_response_id_seq start with 1 increment by 1;

create sequence segment_segment_id_seq start with 1 increment by 1;

create sequence service_config_service_config_id_seq start with 1 increment by 1;

create sequence situation_situation_id_seq start with 1 increment by 1;

create sequence smtp_smtp_id_seq start with 1 increment by 1;

create sequence snmp_snmp_config_id_seq start with 1 increment by 1;

create sequence system_system_id_seq start with 1 increment by 1;

create sequence tag_tag_id_seq start with 1 increment by 1;

create sequence time_range_time_range_id_seq start with 1 increment by 1;

create sequence time_table_time_table_id_seq start with 1 increment by 1;

create sequence twilio_twilio_id_seq start with 1 increment by 1;

create sequence user_phone_number_user_phone_number_id_seq start with 1 increment by 1;

create sequence users_user_id_seq start with 1 increment by 1;

create sequence volume_group_volume_group_id_seq start with 1 increment by 1;

create sequence volume_volume_id_seq start with 1 increment by 1;

create sequence vx_connection_config_vx_connection_config_id_seq start with 1 increment by 1;

create sequence vx_connection_vx_connection_id_seq start with 1 increment by 1;

create table access_point (
        access_point_id bigint not null,
        id varchar(65536),
        last_modified timestamp,
        name varchar(65536),
        type varchar(65536),
        device_id bigint,
        primary key (access_point_id)
    );

create table access_point_linked_access_point (
        access_point_id bigint not null,
        linked_access_point_id bigint not null,
        primary key (access_point_id, linked_access_point_id)
    );

create table access_point_linked_data_source (
        access_point_id bigint not null,
        data_source_id bigint not null,
        primary key (access_point_id, data_source_id)
    );

create table access_status (
        access_point_id bigint not null,
        status varchar(65536)
    );

create table aggregation (
        aggregation_id bigint not null,
        last_deleted_resource_time timestamp,
        last_resource_time timestamp,
        resource_type varchar(65536),
        member_id bigint,
        primary key (aggregation_id)
    );

create table alarm_input (
        alarm_input_id bigint not null,
        ddid varchar(65536),
        description varchar(65536),
        id varchar(65536),
        last_modified timestamp,
        name varchar(65536),
        positional_index integer,
        state varchar(65536),
        type varchar(65536),
        device_id bigint,
        primary key (alarm_input_id)
    );

create table analytic_behavior (
        analytic_behavior_id bigint not null,
        behavior_type varchar(65536),
        enabled boolean,
        id varchar(65536),
        last_modified timestamp,
        name varchar(65536),
        object_counter varchar(65536),
        object_type varchar(65536),
        object_zone varchar(65536),
        sensitivity integer,
        severity integer,
        analytic_session_id bigint,
        primary key (analytic_behavior_id)
    );

create table analytic_config (
        analytic_config_id bigint not null,
        last_modified timestamp,
        x_resolution integer,
        analytic_device_id bigint,
        primary key (analytic_config_id)
    );

create table analytic_session (
        analytic_session_id bigint not null,
        data_encoding_id varchar(65536),
        ext_data_source_id varchar(65536),
        id varchar(65536),
        last_modified timestamp,
        source varchar(65536),
        analytic_device_id bigint,
        data_source_id bigint,
        primary key (analytic_session_id)
    );

create table analytics_config (
        analytics_config_id bigint not null,
        motion_mode varchar(65536),
        motion_sensitivity integer,
        data_source_id bigint,
        primary key (analytics_config_id)
    );

create table analytics_file (
        analytics_file_id bigint not null,
        end_time timestamp,
        path varchar(65536),
        start_time timestamp,
        data_source_id bigint,
        volume_id bigint,
        primary key (analytics_file_id)
    );

create table auth_config (
        auth_config_id bigint not null,
        last_modified timestamp,
        password_expiration integer,
        password_expiration_enabled boolean,
        primary key (auth_config_id)
    );

create table binary_resource (
        binary_resource_id bigint not null,
        content_type varchar(65536),
        data varbinary(16777216),
        filename varchar(65536),
        primary key (binary_resource_id)
    );

create table bookmark (
        bookmark_id bigint not null,
        description varchar(65536),
        end_time timestamp,
        group_id varchar(65536),
        id varchar(65536),
        last_modified timestamp,
        links varchar(65536),
        lock boolean,
        name varchar(65536),
        start_time timestamp,
        time timestamp,
        data_source_id bigint,
        system_id bigint,
        owner_id bigint,
        primary key (bookmark_id)
    );

create table bookmark_analytics_file (
        bookmark_id bigint not null,
        analytics_file_id bigint not null,
        primary key (bookmark_id, analytics_file_id)
    );

create table bookmark_config (
        bookmark_config_id bigint not null,
        auto_unlock integer,
        last_modified timestamp,
        retention_limit integer,
        retention_policy varchar(65536),
        primary key (bookmark_config_id)
    );

create table discovery_status (
        discovery_status_id bigint not null,
        discovered integer,
        discovering boolean,
        initialization_errors integer,
        initialized integer,
        initializing boolean,
        initiated timestamp,
        device_id bigint,
        primary key (discovery_status_id)
    );

create table event_config (
        event_config_id bigint not null,
        aggregated_event_limit integer,
        last_modified timestamp,
        local_event_limit integer,
        max_events integer,
        primary key (event_config_id)
    );

create table export_config (
        export_config_id bigint not null,
        force_protect boolean,
        last_modified timestamp,
        password varchar(65536),
        primary key (export_config_id)
    );

create table bookmark_file (
        bookmark_id bigint not null,
        file_id bigint not null,
        primary key (bookmark_id, file_id)
    );

create table clip (
        clip_id bigint not null,
        end_time timestamp,
        event_type varchar(65536),
        framerate integer,
        open boolean,
        start_time timestamp,
        data_source_id bigint,
        primary key (clip_id)
    );

create table cluster (
        cluster_id bigint not null,
        aggregated_event_limit integer,
        core_vip varchar(65536),
        export_path varchar(65536),
        export_path_domain varchar(65536),
        export_path_enabled boolean,
        export_path_password varchar(65536),
        export_path_username varchar(65536),
        last_modified timestamp,
        local_event_limit integer,
        mg_transcast varchar(65536),
        mg_vip varchar(65536),
        status varchar(65536),
        vxs_stream_proxy_enabled boolean,
        primary key (cluster_id)
    );

create table credential (
        credential_id bigint not null,
        password varchar(65536),
        password_key varchar(65536),
        username varchar(65536),
        device_id bigint,
        primary key (credential_id)
    );

create table data_object (
        data_object_id bigint not null,
        client_type varchar(65536),
        data varchar(65536),
        id varchar(65536),
        last_modified timestamp,
        user_id bigint,
        primary key (data_object_id)
    );

create table data_source (
        data_source_id bigint not null,
        association_set boolean,
        ddid varchar(65536),
        ds_legacy_id bigint,
        enabled boolean,
        endpoint varchar(65536),
        id varchar(65536),
        last_modified timestamp,
        links varchar(65536),
        md_association_set boolean,
        mime_type varchar(65536),
        name varchar(65536),
        nsm_legacy_id varchar(65536),
        number integer,
        pixel_searchable boolean,
        positional_index integer,
        pruning_threshold integer,
        render_type varchar(65536),
        retention_limit integer,
        state varchar(65536),
        stream_type varchar(65536),
        device_id bigint,
        system_id bigint,
        primary key (data_source_id)
    );

create table data_source_assignment (
        data_source_assignment_id bigint not null,
        capturing boolean,
        data_storage_type varchar(65536),
        recording boolean,
        data_source_id bigint,
        device_assignment_id bigint,
        primary key (data_source_assignment_id)
    );

create table data_source_association (
        data_source_association_id bigint not null,
        target_data_source_id bigint,
        owner_data_source_id bigint,
        primary key (data_source_association_id)
    );

create table data_source_capability (
        data_source_id bigint not null,
        capability varchar(65536)
    );

create table data_source_interface (
        data_interface_id bigint not null,
        bitrate integer,
        codec varchar(65536),
        data_encoding_id varchar(65536),
        resolution_y integer,
        framerate double,
        resolution_x integer,
        multicast_uri varchar(65536),
        number integer,
        transcoded boolean,
        unicast_uri varchar(65536),
        wss_uri varchar(65536),
        data_source_id bigint,
        data_source_assignment_id bigint,
        primary key (data_interface_id)
    );

create table data_source_linked_cameras (
        data_source_id bigint not null,
        ip varchar(65536)
    );

create table data_storage (
        data_storage_id bigint not null,
        failover_enabled boolean,
        failover_max_recording_mbps integer,
        gap_filler boolean,
        gap_filler_attempts integer,
        gap_filler_downloads integer,
        gap_filler_interval integer,
        id varchar(65536),
        last_modified timestamp,
        links varchar(65536),
        local boolean,
        manual_recording_timeout integer,
        max_outbound_bitrate integer,
        name varchar(65536),
        pruning_threshold integer,
        retention_limit integer,
        type varchar(65536),
        video_stream_source varchar(65536),
        video_stream_source_2 varchar(65536),
        xcast varchar(65536),
        failover_pool_id bigint,
        system_id bigint,
        primary key (data_storage_id)
    );

create table data_storage_bookmark (
        data_storage_bookmark_id bigint not null,
        data_storage_specific_id varchar(65536),
        data_storage_id bigint,
        bookmark_id bigint,
        primary key (data_storage_bookmark_id)
    );

create table db_backup (
        db_backup_id bigint not null,
        completed timestamp,
        id varchar(65536),
        initiated timestamp,
        last_modified timestamp,
        path varchar(65536),
        status varchar(65536),
        status_reason varchar(65536),
        primary key (db_backup_id)
    );

create table db_backup_config (
        db_backup_config_id bigint not null,
        backup_interval integer,
        backup_time time,
        keep integer,
        password varchar(65536),
        path varchar(65536),
        username varchar(65536),
        primary key (db_backup_config_id)
    );

create table device (
        device_id bigint not null,
        commissioned boolean,
        commissioned_remotely boolean,
        ddf_uri varchar(65536),
        deleted boolean,
        driver varchar(65536),
        driver_data varchar(65536),
        ddid varchar(65536),
        hostname varchar(65536),
        id varchar(65536),
        ip varchar(65536),
        last_modified timestamp,
        links varchar(65536),
        meldavik_api_open_auth boolean,
        meldavik_hardware boolean,
        model varchar(65536),
        name varchar(65536),
        nsm_device_id varchar(65536),
        password varchar(65536),
        password_key varchar(65536),
        port integer,
        serial varchar(65536),
        state varchar(65536),
        type varchar(65536),
        username varchar(65536),
        vendor varchar(65536),
        version varchar(65536),
        cluster_id bigint,
        data_storage_id bigint,
        record_volume_group_id bigint,
        system_id bigint,
        discovered timestamp,
        initialization_status_reason varchar(65536),
        mac_address varchar(65536),
        primary key (device_id)
    );

create table device_assignment (
        device_assignment_id bigint not null,
        id varchar(65536),
        last_modified timestamp,
        links varchar(65536),
        since timestamp,
        camera_device_id bigint,
        data_storage_id bigint,
        system_id bigint,
        primary key (device_assignment_id)
    );

create table device_feature (
        id varchar(65536) not null,
        licensable_feature varchar(65536),
        licensed boolean,
        device_id bigint,
        primary key (id)
    );

create table device_replacement (
        device_replacement_id bigint not null,
        old_device_id varchar(65536),
        replacement_options varchar(65536),
        time timestamp,
        device_id bigint,
        primary key (device_replacement_id)
    );

create table device_status (
        device_id bigint not null,
        status varchar(65536)
    );

create table device_uri (
        device_id bigint not null,
        endpoint varchar(65536)
    );

create table digital_ptz_preset (
        digital_ptz_preset_id bigint not null,
        description varchar(65536),
        number integer,
        name varchar(65536),
        x double,
        y double,
        z double,
        data_source_id bigint,
        primary key (digital_ptz_preset_id)
    );

create table drawing (
        drawing_id bigint not null,
        id varchar(65536),
        image_type varchar(65536),
        last_modified timestamp,
        name varchar(65536),
        owner_name varchar(65536),
        provider varchar(65536),
        binary_data_id bigint,
        image_id bigint,
        user_id bigint,
        primary key (drawing_id)
    );

create table event (
        event_id bigint not null,
        ack_client_id varchar(65536),
        ack_client_name varchar(65536),
        ack_state varchar(65536),
        ack_time timestamp,
        ack_user_name varchar(65536),
        audible_notify boolean,
        auto_ack_target_time timestamp,
        properties varchar(65536),
        time timestamp,
        generator_id varchar(65536),
        id varchar(65536),
        initial boolean,
        last_modified timestamp,
        links varchar(65536),
        severity integer,
        situation_type varchar(65536),
        source_client_id varchar(65536),
        source_id varchar(65536),
        source_user_name varchar(65536),
        wakeup integer,
        generator_device_id bigint,
        service_ref_id bigint,
        situation_id bigint,
        source_device_id bigint,
        source_user_id bigint,
        system_id bigint,
        primary key (event_id)
    );

create table export (
        export_id bigint not null,
        alternate_location boolean,
        completed timestamp,
        failures integer,
        id varchar(65536),
        initiated timestamp,
        last_modified timestamp,
        links varchar(65536),
        name varchar(65536),
        number_of_clips integer,
        owner_name varchar(65536),
        password varchar(65536),
        path varchar(65536),
        path_domain varchar(65536),
        path_password varchar(65536),
        path_username varchar(65536),
        percent_complete double,
        reason varchar(65536),
        remaining integer,
        size bigint,
        status varchar(65536),
        stored_locally boolean,
        stream_extraction_percent double,
        stream_extraction_remaining integer,
        stream_extraction_status varchar(65536),
        stream_extraction_status_reason varchar(65536),
        trashed boolean,
        core_device_id bigint,
        user_id bigint,
        system_id bigint,
        primary key (export_id)
    );

create table export_clip (
        export_clip_id bigint not null,
        audio_playback_uri varchar(65536),
        end_time timestamp,
        id varchar(65536),
        index integer,
        playback_uri varchar(65536),
        start_time timestamp,
        audio_data_source_id bigint,
        data_source_id bigint,
        export_id bigint,
        primary key (export_clip_id)
    );

create table failover_pool (
        failover_pool_id bigint not null,
        primary key (failover_pool_id)
    );

create table failover_pool_subject (
        failover_pool_id bigint not null,
        data_storage_id bigint not null,
        primary key (failover_pool_id, data_storage_id)
    );

create table file (
        file_id bigint not null,
        end_time timestamp,
        filename varchar(65536),
        indexed_frames_only boolean,
        open boolean,
        p_frames_only boolean,
        start_time timestamp,
        data_storage_id bigint,
        segment_id bigint,
        volume_id bigint,
        primary key (file_id)
    );

create table gap (
        gap_id bigint not null,
        end_time timestamp,
        last_gap_fill_attempt timestamp,
        reason varchar(65536),
        reason_data varchar(65536),
        remaining_gap_fill_attempts integer,
        start_time timestamp,
        data_source_id bigint,
        primary key (gap_id)
    );

create table ldap (
        ldap_config_id bigint not null,
        base_dn varchar(65536),
        enabled boolean,
        ldap_users_and_roles boolean,
        object_classes varchar(65536),
        search_attributes varchar(65536),
        search_dn varchar(65536),
        search_dn_password varchar(65536),
        server_name varchar(65536),
        server_port integer,
        server_tls_enabled boolean,
        sso boolean,
        sso_domain varchar(65536),
        two_stage_binding boolean,
        vx_root_dn varchar(65536),
        vx_system_dn varchar(65536),
        primary key (ldap_config_id)
    );

create table license (
        license_id bigint not null,
        activation_id varchar(65536),
        capability_request varbinary(16777216),
        fulfilled boolean,
        id varchar(65536),
        installation timestamp,
        primary key (license_id)
    );

create table license_feature (
        license_feature_id bigint not null,
        checksum integer,
        count_provided integer,
        expiration timestamp,
        expired boolean,
        hidden boolean,
        id varchar(65536),
        name varchar(65536),
        trashed boolean,
        used integer,
        version varchar(65536),
        license_id bigint,
        primary key (license_feature_id)
    );

create table license_feature_device (
        license_feature_device_id bigint not null,
        count_used integer,
        device_id bigint,
        license_feature_id bigint,
        primary key (license_feature_device_id)
    );

create table license_sup_event (
        license_sup_event_id bigint not null,
        checksum integer,
        current_balance double,
        expiration timestamp,
        last_modified timestamp,
        time timestamp,
        total_commissioned integer,
        type varchar(65536),
        value double,
        primary key (license_sup_event_id)
    );

create table marker (
        marker_id bigint not null,
        direction double,
        id varchar(65536),
        last_modified timestamp,
        layer_name varchar(65536),
        name varchar(65536),
        x double,
        y double,
        access_point_id bigint,
        alarm_input_id bigint,
        data_source_id bigint,
        drawing_id bigint,
        ref_drawing_id bigint,
        resource_ref_id bigint,
        primary key (marker_id)
    );

create table member (
        member_id bigint not null,
        bandwidth integer,
        delete_in_progress boolean,
        device_type varchar(65536),
        error_code varchar(65536),
        error_field varchar(65536),
        error_message varchar(65536),
        host varchar(65536),
        http_status_code integer,
        last_modified timestamp,
        links varchar(65536),
        state varchar(65536),
        password varchar(65536),
        port integer,
        rtsp_capability varchar(65536),
        serenity_version varchar(65536),
        username varchar(65536),
        system_id bigint,
        primary key (member_id)
    );

create table meta_file (
        meta_file_id bigint not null,
        end_time timestamp,
        start_time timestamp,
        file_id bigint,
        segment_id bigint,
        primary key (meta_file_id)
    );

create table monitor (
        monitor_id bigint not null,
        id varchar(65536),
        last_modified timestamp,
        layout varchar(65536),
        name varchar(65536),
        number integer,
        x_resolution integer,
        y_resolution integer,
        device_id bigint,
        primary key (monitor_id)
    );

create table monitor_cell (
        monitor_cell_id bigint not null,
        cell_index integer,
        last_modified timestamp,
        speed double,
        time timestamp,
        time_anchor timestamp,
        data_source_id bigint,
        monitor_id bigint,
        primary key (monitor_cell_id)
    );

create table monitor_wall (
        monitor_wall_id bigint not null,
        id varchar(65536),
        last_modified timestamp,
        name varchar(65536),
        positions varchar(65536),
        selections varchar(65536),
        primary key (monitor_wall_id)
    );

create table notification (
        notification_id bigint not null,
        id varchar(65536),
        primary key (notification_id)
    );

create table notification_role (
        notification_id bigint not null,
        role_id bigint not null,
        primary key (notification_id, role_id)
    );

create table organization (
        organization_id bigint not null,
        id varchar(65536),
        name varchar(65536),
        token varchar(65536),
        token_expiration timestamp,
        primary key (organization_id)
    );

create table organization_user (
        organization_id bigint not null,
        user_id bigint not null,
        primary key (organization_id, user_id)
    );

create table prior_field_value (
        prior_field_value_id bigint not null,
        field_name varchar(65536),
        modified_at timestamp,
        value varchar(65536),
        data_source_id bigint,
        primary key (prior_field_value_id)
    );

create table privilege (
        privilege_id bigint not null,
        exclude_restrictions boolean,
        id varchar(65536),
        last_modified timestamp,
        permission varchar(65536),
        priority integer,
        restricted boolean,
        restriction_id bigint,
        role_id bigint,
        primary key (privilege_id)
    );

create table property (
        name varchar(65536) not null,
        value varchar(65536),
        primary key (name)
    );

create table relay_output (
        relay_output_id bigint not null,
        ddid varchar(65536),
        description varchar(65536),
        enabled boolean,
        id varchar(65536),
        last_modified timestamp,
        name varchar(65536),
        positional_index integer,
        state varchar(65536),
        device_id bigint,
        primary key (relay_output_id)
    );

create table report_field (
        report_field_id bigint not null,
        enabled boolean,
        name varchar(65536),
        type varchar(65536),
        report_template_id bigint,
        primary key (report_field_id)
    );

create table report_filter (
        report_filter_id bigint not null,
        type varchar(65536),
        report_template_id bigint,
        primary key (report_filter_id)
    );

create table report_filter_resource (
        report_filter_id bigint not null,
        resource_id varchar(65536)
    );

create table report_template (
        report_template_id bigint not null,
        duration integer,
        end_time timestamp,
        id varchar(65536),
        language varchar(65536),
        last_modified timestamp,
        name varchar(65536),
        recur_time varchar(65536),
        storage_password varchar(65536),
        storage_path varchar(65536),
        storage_username varchar(65536),
        time_interval varchar(65536),
        type varchar(65536),
        owner_id bigint,
        primary key (report_template_id)
    );

create table report_template_recur (
        report_template_id bigint not null,
        day varchar(65536)
    );

create table resource_ref (
        resource_ref_id bigint not null,
        id varchar(65536),
        parent_id varchar(65536),
        type varchar(65536),
        access_point_id bigint,
        alarm_input_id bigint,
        data_source_id bigint,
        device_id bigint,
        drawing_id bigint,
        relay_output_id bigint,
        primary key (resource_ref_id)
    );

create table role (
        role_id bigint not null,
        id varchar(65536),
        internal boolean,
        last_modified timestamp,
        name varchar(65536),
        primary key (role_id),
        unique (name)
    );

create table rule (
        rule_id bigint not null,
        always_active boolean,
        enabled boolean,
        id varchar(65536),
        last_modified timestamp,
        name varchar(65536),
        script varchar(65536),
        primary key (rule_id)
    );

create table rule_time_table (
        rule_id bigint not null,
        time_table_id bigint not null,
        primary key (rule_id, time_table_id)
    );

create table rule_trigger (
        rule_trigger_id bigint not null,
        resource_id varchar(65536),
        resource_type varchar(65536),
        situation_type varchar(65536),
        rule_id bigint,
        primary key (rule_trigger_id)
    );

create table schedule (
        schedule_id bigint not null,
        action varchar(65536),
        all_data_sources boolean,
        enabled boolean,
        id varchar(65536),
        modified_time timestamp,
        name varchar(65536),
        device_id bigint,
        primary key (schedule_id)
    );

create table schedule_data_source (
        schedule_id bigint not null,
        data_source_id bigint not null,
        primary key (schedule_id, data_source_id)
    );

create table schedule_data_source_type (
        schedule_id bigint not null,
        value varchar(65536)
    );

create table schedule_trigger (
        schedule_trigger_id integer not null,
        action varchar(65536),
        active_event varchar(65536),
        event_properties varchar(65536),
        framerate integer,
        id varchar(65536),
        inactive_event varchar(65536),
        post_trigger integer,
        pre_trigger integer,
        timeout integer,
        schedule_id bigint,
        time_table_id bigint,
        primary key (schedule_trigger_id)
    );

create table script_response (
        script_response_id bigint not null,
        script varchar(65536),
        type varchar(65536),
        rule_id bigint,
        primary key (script_response_id)
    );

create table segment (
        segment_id bigint not null,
        codec_type varchar(65536),
        end_time timestamp,
        fmtp varchar(65536),
        framerate double,
        media_src varchar(65536),
        start_time timestamp,
        track integer,
        resolution_x integer,
        resolution_y integer,
        data_source_id bigint,
        primary key (segment_id)
    );

create table service_config (
        service_config_id bigint not null,
        config varchar(65536),
        id varchar(65536),
        primary key (service_config_id)
    );

create table situation (
        situation_id bigint not null,
        ack_needed boolean,
        audible_loop_delay integer,
        audible_notify boolean,
        audible_play_count integer,
        auto_ack integer,
        expand_banner boolean,
        last_modified timestamp,
        log boolean,
        name varchar(65536),
        notify boolean,
        popup_banner boolean,
        service_property_id varchar(65536),
        severity integer,
        snooze_intervals varchar(65536),
        source_device_id varchar(65536),
        type varchar(65536),
        audio_binary_id bigint,
        resource_tag_id bigint,
        primary key (situation_id)
    );

create table situation_notification (
        situation_id bigint not null,
        notification_id bigint not null,
        primary key (situation_id, notification_id)
    );

create table situation_property (
        situation_id bigint not null,
        property varchar(65536)
    );

create table smtp (
        smtp_id bigint not null,
        mail_from varchar(65536),
        host varchar(65536),
        last_modified timestamp,
        password varchar(65536),
        port integer,
        smtps boolean,
        timeout integer,
        username varchar(65536),
        validate_cert boolean,
        primary key (smtp_id)
    );

create table snmp (
        snmp_config_id bigint not null,
        port integer,
        v1_v2c_enabled boolean,
        v1_v2c_read_community_string varchar(65536),
        v3_auth_protocol integer,
        v3_enabled boolean,
        v3_privacy_protocol integer,
        v3_read_auth_password varchar(65536),
        v3_read_privacy_password varchar(65536),
        v3_read_username varchar(65536),
        primary key (snmp_config_id)
    );

create table system (
        system_id bigint not null,
        id varchar(65536),
        last_modified timestamp,
        links varchar(65536),
        local boolean,
        name varchar(65536),
        primary key (system_id)
    );

create table tag (
        tag_id bigint not null,
        folder boolean,
        id varchar(65536),
        internal boolean,
        last_modified timestamp,
        name varchar(65536),
        user_id bigint,
        parent_tag_id bigint,
        primary key (tag_id)
    );

create table tag_data_source (
        tag_id bigint not null,
        data_source_id bigint not null,
        primary key (tag_id, data_source_id)
    );

create table tag_device (
        tag_id bigint not null,
        device_id bigint not null,
        primary key (tag_id, device_id)
    );

create table tag_drawing (
        tag_id bigint not null,
        drawing_id bigint not null,
        primary key (tag_id, drawing_id)
    );

create table tag_relay_output (
        tag_id bigint not null,
        relay_output_id bigint not null,
        primary key (tag_id, relay_output_id)
    );

create table tag_user (
        tag_id bigint not null,
        user_id bigint not null,
        primary key (tag_id, user_id)
    );

create table time_range (
        time_range_id bigint not null,
        day varchar(65536),
        end_time time,
        start_time time,
        timetable_id bigint,
        primary key (time_range_id)
    );

create table time_table (
        time_table_id bigint not null,
        end_date timestamp,
        id varchar(65536),
        last_modified timestamp,
        name varchar(65536),
        start_date timestamp,
        primary key (time_table_id)
    );

create table twilio (
        twilio_id bigint not null,
        account_sid varchar(65536),
        auth_token varchar(65536),
        enabled boolean,
        last_modified timestamp,
        msg_from varchar(65536),
        primary key (twilio_id)
    );

create table user_phone_number (
        user_phone_number_id bigint not null,
        number varchar(65536),
        type varchar(65536),
        user_id bigint,
        primary key (user_phone_number_id)
    );

create table user_role (
        user_id bigint not null,
        role_id bigint not null,
        primary key (user_id, role_id)
    );

create table users (
        user_id bigint not null,
        allow_run_as boolean,
        bypass_ldap boolean,
        current_user_token varchar(65536),
        domain varchar(65536),
        email varchar(65536),
        employee_id varchar(65536),
        enabled boolean,
        first_name varchar(65536),
        hidden boolean,
        id varchar(65536),
        last_modified timestamp,
        last_name varchar(65536),
        last_password_changed timestamp,
        name varchar(65536),
        name_lower varchar(65536),
        note varchar(65536),
        password varchar(65536),
        password_expiration_disabled boolean,
        password_salt varchar(65536),
        password_type varchar(65536),
        previous_user_token varchar(65536),
        upn_lower varchar(65536),
        user_token_refresh_time timestamp,
        primary key (user_id),
        unique (upn_lower)
    );

create table volume (
        volume_id bigint not null,
        available boolean,
        domain varchar(65536),
        free_space double,
        id varchar(65536),
        last_modified timestamp,
        max_free_space double,
        min_free_space double,
        password varchar(65536),
        path varchar(65536),
        reserve_bandwidth boolean,
        use_anonymous_smb4j boolean,
        username varchar(65536),
        data_storage_id bigint,
        volume_group_id bigint,
        primary key (volume_id)
    );

create table volume_group (
        volume_group_id bigint not null,
        archive boolean,
        id varchar(65536),
        last_modified timestamp,
        name varchar(65536),
        data_storage_id bigint,
        primary key (volume_group_id)
    );

create table vx_connection (
        vx_connection_id bigint not null,
        created timestamp,
        expiration timestamp,
        id varchar(65536),
        status varchar(65536),
        system_alias varchar(65536),
        system_host varchar(65536),
        system_name varchar(65536),
        token varchar(65536),
        tunnel_password varchar(65536),
        tunnel_port integer,
        organization_id bigint,
        primary key (vx_connection_id)
    );

create table vx_connection_config (
        vx_connection_config_id bigint not null,
        remote_host varchar(65536),
        remote_vx_connection_id varchar(65536),
        status varchar(65536),
        status_reason varchar(65536),
        token varchar(65536),
        primary key (vx_connection_config_id)
    );

alter table access_point 
        add constraint FKro1sej559wgkllp47bejq8g1t 
        foreign key (device_id) 
        references device;

alter table access_point_linked_access_point 
        add constraint FKh1npg3u3plt38iiyv3582b6e1 
        foreign key (linked_access_point_id) 
        references access_point;

alter table access_point_linked_access_point 
        add constraint FKb5uxdyad028c3ft60v5ud0a4e 
        foreign key (access_point_id) 
        references access_point;

alter table access_point_linked_data_source 
        add constraint FKhan62g5g1ytaaq7wvllakkd9e 
        foreign key (data_source_id) 
        references data_source;

alter table access_point_linked_data_source 
        add constraint FKn3fqr8visx9mj64kwi9tjte0t 
        foreign key (access_point_id) 
        references access_point;

alter table access_status 
        add constraint FKg4m6pehwvsg2hw8kio1unkwjx 
        foreign key (access_point_id) 
        references access_point;

alter table aggregation 
        add constraint FKkwf9xsm73cotbxvocqur3rjvt 
        foreign key (member_id) 
        references member;

alter table alarm_input 
        add constraint FK1tasw11c7bbhc79lf3rdpa6bs 
        foreign key (device_id) 
        references device;

alter table analytic_behavior 
        add constraint FK4cn3u6iadru71qot1s8vt3nnv 
        foreign key (analytic_session_id) 
        references analytic_session;

alter table analytic_config 
        add constraint FK1ri5ybee97xmi8twos50g3n2 
        foreign key (analytic_device_id) 
        references device;

alter table analytic_session 
        add constraint FK8dedh8ogri1qnwk8548nmx4of 
        foreign key (analytic_device_id) 
        references device;

alter table analytic_session 
        add constraint FK1wo91k9435mw773mjjqetqdt5 
        foreign key (data_source_id) 
        references data_source;

alter table analytics_config 
        add constraint FKdpj3vctj7px6ps8mbgs1ijsxs 
        foreign key (data_source_id) 
        references data_source;

alter table analytics_file 
        add constraint FKs2ntf07ispp75aavly0mlhoyq 
        foreign key (data_source_id) 
        references data_source;

alter table analytics_file 
        add constraint FK3nd9qe6vvahyq6wrg97lvub98 
        foreign key (volume_id) 
        references volume;

alter table bookmark 
        add constraint FK88wiw6rvdy3vaftov82vr0vi3 
        foreign key (data_source_id) 
        references data_source;

alter table bookmark 
        add constraint FK521o1p6q6t249yke74y7l2vra 
        foreign key (system_id) 
        references system;

alter table bookmark 
        add constraint FK_bookmark_owner 
        foreign key (owner_id) 
        references users;

alter table bookmark_analytics_file 
        add constraint FKs010owk66pyeuyt8xq87s2cd0 
        foreign key (analytics_file_id) 
        references analytics_file;

alter table bookmark_analytics_file 
        add constraint FKm8gc2lgwss2pxb3ga1oq2pr49 
        foreign key (bookmark_id) 
        references bookmark;

alter table bookmark_file 
        add constraint FKd5ictvo8qavbs344k3p2gxciv 
        foreign key (file_id) 
        references file;

alter table bookmark_file 
        add constraint FKf8gpirglu5w08d0jg7q3ykiit 
        foreign key (bookmark_id) 
        references bookmark;

alter table clip 
        add constraint FKdxp64dpjsx31ue5caaegyhfki 
        foreign key (data_source_id) 
        references data_source;

alter table credential 
        add constraint FK2u3xibrvjmqpfpx6efq3g5rvg 
        foreign key (device_id) 
        references device;

alter table data_object 
        add constraint FKjyrcpdysoli7ymj8t9wghcl1a 
        foreign key (user_id) 
        references users;

alter table data_source 
        add constraint FK6afc3sba9nf24qyrgr7vabedp 
        foreign key (device_id) 
        references device;

alter table data_source 
        add constraint FKcdrm5xj1897kqtgdi00qx09qq 
        foreign key (system_id) 
        references system;

alter table data_source_assignment 
        add constraint FKckwuvlecdm1wdsiutlynpjx5f 
        foreign key (data_source_id) 
        references data_source;

alter table data_source_assignment 
        add constraint FKsubdaxyhefmlnx3wfnlg2ujsw 
        foreign key (device_assignment_id) 
        references device_assignment;

alter table data_source_association 
        add constraint FK339c97x56c5vwtumr5ny4y7u1 
        foreign key (target_data_source_id) 
        references data_source;

alter table data_source_association 
        add constraint FKrk6tef709s7m9kom4w3xqj0bh 
        foreign key (owner_data_source_id) 
        references data_source;

alter table data_source_capability 
        add constraint FKhhj9ahj2tl9oke7ym2i52jnm4 
        foreign key (data_source_id) 
        references data_source;

alter table data_source_interface 
        add constraint FKn9imnly2cy57v94jb1jlmf0xk 
        foreign key (data_source_id) 
        references data_source;

alter table data_source_interface 
        add constraint FKrv3egncmi8591ivb16pfp493l 
        foreign key (data_source_assignment_id) 
        references data_source_assignment;

alter table data_source_linked_cameras 
        add constraint FKshxcj1p0qyb4kobqjd7wgueg1 
        foreign key (data_source_id) 
        references data_source;

alter table data_storage 
        add constraint FKs3m3lbtrrulkbb6gl093hlfjs 
        foreign key (failover_pool_id) 
        references failover_pool;

alter table data_storage 
        add constraint FK4pb2qr90n77akv9ep78qh81sn 
        foreign key (system_id) 
        references system;

alter table data_storage_bookmark 
        add constraint FKir6so3op4d7339p51igre3amj 
        foreign key (data_storage_id) 
        references data_storage;

alter table data_storage_bookmark 
        add constraint FKndhbf1eo322ve1j7ma1tyhjn0 
        foreign key (bookmark_id) 
        references bookmark;

alter table device 
        add constraint FKf5rqee0ecaum3a0jbda1qrosy 
        foreign key (cluster_id) 
        references cluster;

alter table device 
        add constraint FKaniey6980kn7v23sstsercryd 
        foreign key (data_storage_id) 
        references data_storage;

alter table device 
        add constraint FK3p5vh57g246e66teivb4fmstc 
        foreign key (record_volume_group_id) 
        references volume_group;

alter table device 
        add constraint FKsnfner1lur4kyu683yswni57v 
        foreign key (system_id) 
        references system;

alter table device_assignment 
        add constraint FK2fnup9mjpvxb8pgvwteb1e0tw 
        foreign key (camera_device_id) 
        references device;

alter table device_assignment 
        add constraint FKow724jjjhf3ev8deyfvb2kasi 
        foreign key (data_storage_id) 
        references data_storage;

alter table device_assignment 
        add constraint FKoik5ip39lfybpuifgarcq140f 
        foreign key (system_id) 
        references system;

alter table device_feature 
        add constraint FKs3kxtnefnbogtk50now8cpb7q 
        foreign key (device_id) 
        references device;

alter table device_replacement 
        add constraint FKt7ivihl5chr8tx1kqnnbtxb7u 
        foreign key (device_id) 
        references device;

alter table device_status 
        add constraint FKeb3xs4d8uwxs1ujn54x37jvqi 
        foreign key (device_id) 
        references device;

alter table device_uri 
        add constraint FK54fpu1ynsm1bs41l2esqogom4 
        foreign key (device_id) 
        references device;

alter table digital_ptz_preset 
        add constraint FKs37lxaby9rjams24tqyw0jil1 
        foreign key (data_source_id) 
        references data_source;

alter table drawing 
        add constraint FKhaflk2lq144fi0ecuud3nu0ek 
        foreign key (binary_data_id) 
        references binary_resource;

alter table drawing 
        add constraint FKcv6lnfqd0niwyrluks754oian 
        foreign key (image_id) 
        references binary_resource;

alter table drawing 
        add constraint FK165qhbul2qsudvku20igj1409 
        foreign key (user_id) 
        references users;

alter table event 
        add constraint FKlki2hs4x2pxn822gl08qfq1vu 
        foreign key (generator_device_id) 
        references device;

alter table event 
        add constraint FK2bi5gwta489o4c9tgqrjnugje 
        foreign key (service_ref_id) 
        references resource_ref;

alter table event 
        add constraint FK34vpijiyi9k629mw7q2m5o9yn 
        foreign key (situation_id) 
        references situation;

alter table event 
        add constraint FKulahran7fwnmmdpaksjhub8b 
        foreign key (source_device_id) 
        references device;

alter table event 
        add constraint FK8no8w9ihoiya65qhgpxq16h1p 
        foreign key (source_user_id) 
        references users;

alter table event 
        add constraint FK8p333ralaygkidmvg75pllc5v 
        foreign key (system_id) 
        references system;

alter table export 
        add constraint FK941m2372d82oc2v7pcsl15vro 
        foreign key (core_device_id) 
        references device;

alter table export 
        add constraint FKlap2p8ggjwffgln5f7y2diuho 
        foreign key (user_id) 
        references users;

alter table export 
        add constraint FKda9jsr243psw69ggbfn0nfm8r 
        foreign key (system_id) 
        references system;

alter table export_clip 
        add constraint FKs3ben7sjvjsm2kiyj8kwspepd 
        foreign key (audio_data_source_id) 
        references data_source;

alter table export_clip 
        add constraint FKsh8mybfynhuqyl3k7po1lva15 
        foreign key (data_source_id) 
        references data_source;

alter table export_clip 
        add constraint FKku7rhio4d7vwy706wbequpim8 
        foreign key (export_id) 
        references export;

alter table failover_pool_subject 
        add constraint FK21lcx6qropp0bkce8vj3jjpe1 
        foreign key (data_storage_id) 
        references data_storage;

alter table failover_pool_subject 
        add constraint FKhy5y69nw1h2pqdpphvt1bf6t7 
        foreign key (failover_pool_id) 
        references failover_pool;

alter table file 
        add constraint FKjvcbssipuw6h16a6l0ilaqgge 
        foreign key (data_storage_id) 
        references data_storage;

alter table file 
        add constraint FKhj2o26jlalkgwg86movlyygn8 
        foreign key (segment_id) 
        references segment;

alter table file 
        add constraint FKl76dwc2htjgs6mktj9leh2g4b 
        foreign key (volume_id) 
        references volume;

alter table gap 
        add constraint FKijb9mmc9ailkaw8ant24n4q6x 
        foreign key (data_source_id) 
        references data_source;

alter table license_feature 
        add constraint FKn1impnqu7g0c2xvngc5rivk44 
        foreign key (license_id) 
        references license;

alter table license_feature_device 
        add constraint FKap5ky692wqgba17dob27e75w 
        foreign key (device_id) 
        references device;

alter table license_feature_device 
        add constraint FK5mon495mr64ejo4k0y2dvhs7m 
        foreign key (license_feature_id) 
        references license_feature;

alter table marker 
        add constraint FK6oye2pem7jhc7bcjsqgf6rye2 
        foreign key (access_point_id) 
        references access_point;

alter table marker 
        add constraint FKdpvc299p73yxsiensu4924mtv 
        foreign key (alarm_input_id) 
        references alarm_input;

alter table marker 
        add constraint FKkjv41sp16xhix2sxuan26qqgp 
        foreign key (data_source_id) 
        references data_source;

alter table marker 
        add constraint FKeon0cpsa22yahf9tragm3nrmr 
        foreign key (drawing_id) 
        references drawing;

alter table marker 
        add constraint FKeyyrmmuw9hbsvoqfeds7nqgh5 
        foreign key (ref_drawing_id) 
        references drawing;

alter table marker 
        add constraint FKgcx4ply8tl4yw40pfhulcf5na 
        foreign key (resource_ref_id) 
        references resource_ref;

alter table member 
        add constraint FK3neqb4e477ofgkhkyb7hdeha9 
        foreign key (system_id) 
        references system;

alter table meta_file 
        add constraint FKsws6b853csyr5yu7m6tkmctr7 
        foreign key (file_id) 
        references file
        on delete cascade;

alter table meta_file 
        add constraint FKc1e2ng5agldtja6h0abidp0qj 
        foreign key (segment_id) 
        references segment;

alter table monitor 
        add constraint FK5mg11wl5vvpyteh7abfiwpw3m 
        foreign key (device_id) 
        references device;

alter table monitor_cell 
        add constraint FK5en1hrx52p6hplphoekc8hkgp 
        foreign key (data_source_id) 
        references data_source;

alter table monitor_cell 
        add constraint FKclcfhyjglqjs7d1103b8ilr79 
        foreign key (monitor_id) 
        references monitor;

alter table notification_role 
        add constraint FK1ehkt5s264au4ft8mbq69priu 
        foreign key (role_id) 
        references role;

alter table notification_role 
        add constraint FKof631v8t2k6e21gt4rvgxf9c5 
        foreign key (notification_id) 
        references notification;

alter table organization_user 
        add constraint FK69gqw520ecq1iuv0aypdd22n8 
        foreign key (user_id) 
        references users;

alter table organization_user 
        add constraint FKm8950wa9al3qxgx1b6v16v9bn 
        foreign key (organization_id) 
        references organization;

alter table privilege 
        add constraint FK5msnqs0c1gcbejuwdbrvy6bpt 
        foreign key (restriction_id) 
        references tag;

alter table privilege 
        add constraint FKf0rapce3kwjefytyv5mmvew8u 
        foreign key (role_id) 
        references role;

alter table relay_output 
        add constraint FK2swntc5892ka5g0k4iofos4wd 
        foreign key (device_id) 
        references device;

alter table resource_ref 
        add constraint FKihr89mchc3ja819cvkgmn41dp 
        foreign key (access_point_id) 
        references access_point;

alter table resource_ref 
        add constraint FKob9g2sjp5eep70t5d2vvhhkb5 
        foreign key (alarm_input_id) 
        references alarm_input;

alter table resource_ref 
        add constraint FKionctjtjx5p4yawbdw8yldvm 
        foreign key (data_source_id) 
        references data_source;

alter table resource_ref 
        add constraint FK2khe9nu5i4ptx0q7iao0bho9l 
        foreign key (device_id) 
        references device;

alter table resource_ref 
        add constraint FKo2ab3sd93p4vc03sn0gvxsldk 
        foreign key (drawing_id) 
        references drawing;

alter table resource_ref 
        add constraint FKddp8kwla4ov4pnrc4ck4sgctv 
        foreign key (relay_output_id) 
        references relay_output;

alter table rule_time_table 
        add constraint FKmgj2u7figk8bwephf8y2gj7dj 
        foreign key (time_table_id) 
        references time_table;

alter table rule_time_table 
        add constraint FKro14vv6k71u3vm7ge8jeb31la 
        foreign key (rule_id) 
        references rule;

alter table rule_trigger 
        add constraint FK60ckxybuf255g0ptsutt9yird 
        foreign key (rule_id) 
        references rule;

alter table schedule 
        add constraint FKo4m16jfi7jyo0pihkx9ndtwov 
        foreign key (device_id) 
        references device;

alter table schedule_data_source 
        add constraint FKnsm0dhemh5r0oaey0wtnqf6or 
        foreign key (data_source_id) 
        references data_source;

alter table schedule_data_source 
        add constraint FK264wxogg49dstjdwp4u67ju6c 
        foreign key (schedule_id) 
        references schedule;

alter table schedule_data_source_type 
        add constraint FKh7ybyhcqi1a5ymgre93ju8sr0 
        foreign key (schedule_id) 
        references schedule;

alter table schedule_trigger 
        add constraint FKbb485isaycmp0saxvxaqrsyio 
        foreign key (schedule_id) 
        references schedule;

alter table schedule_trigger 
        add constraint FKpewt7u54h6u4jhf3ye022b47p 
        foreign key (time_table_id) 
        references time_table;

alter table segment 
        add constraint FKb9bib7sskpi0fk4j7gc13fal2 
        foreign key (data_source_id) 
        references data_source;

alter table situation 
        add constraint FKlfr9vw2306corujspmpb6is76 
        foreign key (audio_binary_id) 
        references binary_resource;

alter table situation 
        add constraint FKh5k9i6w9ti6yuabqbbqodykcb 
        foreign key (resource_tag_id) 
        references tag;

alter table situation_notification 
        add constraint FKoa9ys8fmphfaj5pexkak6fhs8 
        foreign key (notification_id) 
        references notification;

alter table situation_notification 
        add constraint FK6es67fv4w5la7h3tdeyqf1jql 
        foreign key (situation_id) 
        references situation;

alter table situation_property 
        add constraint FK4y4feetpxtb4nydhh3erirny 
        foreign key (situation_id) 
        references situation;

alter table tag 
        add constraint FKaehmdth7gqkeveykq3wygjhel 
        foreign key (user_id) 
        references users;

alter table tag 
        add constraint FK61s4varwoc3gnno370ft03y66 
        foreign key (parent_tag_id) 
        references tag;

alter table tag_data_source 
        add constraint FK1us4mb0w34pqtcwts88vnc6on 
        foreign key (data_source_id) 
        references data_source;

alter table tag_data_source 
        add constraint FKd4jsjdadrkfi839p45otiqjtj 
        foreign key (tag_id) 
        references tag;

alter table tag_device 
        add constraint FKphl4mo6w0cqftb33sixovrrop 
        foreign key (device_id) 
        references device;

alter table tag_device 
        add constraint FKdm12152x6rfy4a74ygkdeer0t 
        foreign key (tag_id) 
        references tag;

alter table tag_drawing 
        add constraint FKta8b02nf9afoq6cbplaa6g64q 
        foreign key (drawing_id) 
        references drawing;

alter table tag_drawing 
        add constraint FKc903bkqvatai0lttw49rgdm6j 
        foreign key (tag_id) 
        references tag;

alter table tag_relay_output 
        add constraint FKg7vp2qemu6yv8c35xc5iw6yke 
        foreign key (relay_output_id) 
        references relay_output;

alter table tag_relay_output 
        add constraint FK2s64xv3fn98hpomohgmw394yi 
        foreign key (tag_id) 
        references tag;

alter table tag_user 
        add constraint FKfv53g3v7roqivornet3wsoeeg 
        foreign key (user_id) 
        references users;

alter table tag_user 
        add constraint FKe61rw5eenl0otv5chv809i7cm 
        foreign key (tag_id) 
        references tag;

alter table time_range 
        add constraint FKsxtbiuvsq8ab61uy3wjv7ssxu 
        foreign key (timetable_id) 
        references time_table;

alter table user_phone_number 
        add constraint FKr7995l9fu8774k3g5rd29c0ag 
        foreign key (user_id) 
        references users;

alter table user_role 
        add constraint FKa68196081fvovjhkek5m97n3y 
        foreign key (role_id) 
        references role;

alter table user_role 
        add constraint FKj345gk1bovqvfame88rcx7yyx 
        foreign key (user_id) 
        references users;

alter table volume 
        add constraint FKle1hjacarj3sbc5knbyfcmmmp 
        foreign key (data_storage_id) 
        references data_storage;

alter table volume 
        add constraint FK4lu2s0urlug4r7sy2qieovjwm 
        foreign key (volume_group_id) 
        references volume_group;

alter table volume_group 
        add constraint FKd8a1vycaol7mqn4pl281nspq9 
        foreign key (data_storage_id) 
        references data_storage;

alter table vx_connection 
        add constraint FK56v3tbftyhdfc8hnq9w2ip5st 
        foreign key (organization_id) 
        references organization;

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
