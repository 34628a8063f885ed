/*
 * Holds the shared field names, type labels and limits of the tracking data model as static
 * constants and immutable sets. Record field names carry a "#" prefix and partition columns a "$"
 * prefix. The #type labels split into TRACK_TYPE_SET (3 labels) and USER_TYPE_SET (7 labels),
 * which together make up TYPE_SET (10 labels).
 */
package cn.thinkingdata.presto.udf.etl;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public abstract class TaConstants {

    public static final String ACCOUNT_ID = "#account_id";
    public static final String DISTINCT_ID = "#distinct_id";
    public static final String APP_ID = "#app_id";
    public static final String USER_ID = "#user_id";
    public static final String EVENT_NAME = "#event_name";
    public static final String EVENT_TIME = "#event_time";
    public static final String ACTIVE_TIME = "#active_time";
    public static final String REG_TIME = "#reg_time";
    public static final String PART_EVENT = "$part_event";
    public static final String PART_DATE = "$part_date";

    public static final String SERVER_TIME = "#server_time";
    public static final String KAFKA_OFFSET = "#kafka_offset";
    public static final String EVENT_DATE = "#event_date";
    public static final String USER_OPERATION = "#user_operation";
    public static final String UPDATE_TIME = "#update_time";
    public static final String LIB = "#lib";
    public static final String LIB_VERSION = "#lib_version";
    public static final String APP_CRASHED_REASON = "#app_crashed_reason";
    public static final String START_REASON = "#start_reason";
    public static final String DISTINCT_LIST = "#distinct_list";
    public static final String EVENT_KUDU_PARTITION = "#kudu_pt";
    /**
     * Distinct from TA_EVENT_ID ("#ta_event_id"); only EVENT_ID appears in the sets below.
     */
    public static final String EVENT_ID = "#event_id";
    public static final String HISTORY_TAG_TABLE_PREFIX = "history_tag_";
    public static final String HISTORY_TAG_TABLE_PART_CLUSTER_NAME = "cluster_name";
    public static final String HISTORY_TAG_TABLE_PART_TAG_DATE = "$tag_date";
    public static final String USER_BACKUP_TABLE_PREFIX = "user_day_serial_";
    public static final String TA_EVENT_ID = "#ta_event_id";
    public static final String FIRST_EVENT_CHECK_ID = "#first_check_id";
    public static final String UPDATE_EVENT_TRANSACTION_PROPERTY = "#transaction_property";
    public static final String ETL_RUNNING_SERVERS_KEY = "etl_running_servers";


    /**
     * TYPE names the record field that holds one of the labels below. TrackType's values "track",
     * "track_update" and "user_set" match three of them, and ScalarFunctions writes the same
     * "#type" key as a literal.
     */
    public static final String TYPE = "#type";
    public static final String TRACK = "track";
    public static final String TRACK_UPDATE = "track_update";
    public static final String TRACK_OVERWRITE = "track_overwrite";

    public static final String USER_SET = "user_set";
    /**
     * This label keeps the camel-case spelling "setOnce", unlike the other snake_case labels, so
     * string comparisons must use it exactly.
     */
    public static final String USER_SET_ONCE = "user_setOnce";
    public static final String USER_ADD = "user_add";
    public static final String USER_DEL = "user_del";
    public static final String USER_UNSET = "user_unset";
    public static final String USER_APPEND = "user_append";
    public static final String USER_UNIQ_APPEND = "user_uniq_append";

    public static final String DW_CREATE_TIME = "#dw_create_time";
    public static final String DW_UPDATE_TIME = "#dw_update_time";
    public static final String UUID = "#uuid";

    /**
     * Every #type label declared above; it equals the union of TRACK_TYPE_SET and USER_TYPE_SET.
     */
    public static final Set<String> TYPE_SET = ImmutableSet.of(
            TRACK,
            TRACK_UPDATE,
            TRACK_OVERWRITE,
            USER_SET,
            USER_SET_ONCE,
            USER_ADD,
            USER_DEL,
            USER_UNSET,
            USER_APPEND,
            USER_UNIQ_APPEND
    );

    public static final Set<String> USER_TYPE_SET = ImmutableSet.of(
            USER_SET,
            USER_SET_ONCE,
            USER_ADD,
            USER_DEL,
            USER_UNSET,
            USER_APPEND,
            USER_UNIQ_APPEND
    );

    /**
     * Of its 11 names, only EVENT_ID is absent from SYSTEM_PROPERTY_SET.
     */
    public static final Set<String> UPDATE_EVENT_SYSTEM_PROPERTY_SET = ImmutableSet.of(
            PART_EVENT,
            EVENT_ID,
            PART_DATE,
            USER_ID,
            EVENT_NAME,
            EVENT_TIME,
            APP_ID,
            ACCOUNT_ID,
            DISTINCT_ID,
            SERVER_TIME,
            KAFKA_OFFSET
    );

    public static final Set<String> TRACK_TYPE_SET = ImmutableSet.of(
        TRACK,
        TRACK_UPDATE,
        TRACK_OVERWRITE
    );

    /**
     * 16 * 1024 = 16,384 bytes.
     */
    public static final int APP_CRASHED_REASON_MAX_BYTES = 16 * 1024;

    // 每3个小时一个分区
    public static final int KUDU_PARTITION_INTERVAL_HOUR = 3;

    public static final String HDFS_WAREHOUSE_PATH_PREFIX = "/user/hive/warehouse/";
    public static final String HDFS_HA_NAMENODE_SERVICES = "tans";

    /**
     * 128 MiB, that is 134,217,728 bytes.
     */
    public static final long HDFS_SMALL_FILE_MERGE_LIMIT_SIZE = 128L * 1024 * 1024;

    public static final int DATA_QUEUE_SIZE = 1000;

    /**
     * Holds only the two "$" columns, PART_EVENT and PART_DATE.
     */
    public static final Set<String> EVENT_TABLE_PARTITION_COLUMNS = ImmutableSet.of(PART_EVENT, PART_DATE);

    /**
     * Holds 18 names, the two partition columns and DW_CREATE_TIME and DW_UPDATE_TIME among them,
     * but not EVENT_ID, LIB, LIB_VERSION or the reason fields.
     */
    public static final Set<String> SYSTEM_PROPERTY_SET = ImmutableSet.of(
            APP_ID,
            USER_ID,
            ACCOUNT_ID,
            DISTINCT_ID,
            EVENT_NAME,
            EVENT_TIME,
            SERVER_TIME,
            PART_EVENT,
            PART_DATE,
            USER_OPERATION,
            UPDATE_TIME,
            ACTIVE_TIME,
            REG_TIME,
            KAFKA_OFFSET,
            EVENT_DATE,
            DW_CREATE_TIME,
            DW_UPDATE_TIME,
            UUID
    );

    /**
     * 事件表不进行字段拆分的属性
     */
    public static final Set<String> WITHOUT_EVENT_PROPERTY_MAPPING_SET = ImmutableSet.of(
            EVENT_NAME,
            PART_DATE,
            PART_EVENT,
            EVENT_ID,
            FIRST_EVENT_CHECK_ID,
            UPDATE_EVENT_TRANSACTION_PROPERTY
    );



}
