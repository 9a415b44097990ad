-- Tables of the gateway's entities: entity x is table t_x, field p column fp, reference r column frid.
-- A reference column's COMMENT names the entity it points to; an entry table's COMMENT is
-- '<entry name> of <parent entity>'.
CREATE SEQUENCE IF NOT EXISTS aicc_id START WITH 1000000;

CREATE TABLE IF NOT EXISTS t_aicc_task (
    fid BIGINT PRIMARY KEY,
    fcreatetime TIMESTAMP,
    flastupdatetime TIMESTAMP,
    fstatus VARCHAR,
    fisasync BOOLEAN,
    fisstream BOOLEAN,
    fkddatapackage BOOLEAN,
    frequestbody_tag VARCHAR,
    fresult_tag VARCHAR,
    ferrcode VARCHAR,
    ferrmsg VARCHAR,
    fpriority INT,
    fserviceid BIGINT COMMENT 'aicc_service',
    ftenantid BIGINT COMMENT 'aicc_tenant',
    finstanceid BIGINT COMMENT 'aicc_instance',
    fsourceapp VARCHAR,
    fsourcetype VARCHAR,
    fbiznumber VARCHAR,
    fgaitraceid VARCHAR,
    ftasksourcecode VARCHAR,
    ftaskscene VARCHAR,
    ftaskscenesessionid VARCHAR
);

CREATE TABLE IF NOT EXISTS t_aicc_task_history (
    fid BIGINT PRIMARY KEY,
    ftaskid BIGINT COMMENT 'aicc_task',
    flastupdatetime TIMESTAMP,
    fstatus VARCHAR
);

CREATE TABLE IF NOT EXISTS t_aicc_service_group (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_aicc_service (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR,
    fenable VARCHAR,
    fisvisible VARCHAR,
    fstatus VARCHAR,
    fcreatetime TIMESTAMP,
    fgroupid BIGINT COMMENT 'aicc_service_group',
    fmodeltype VARCHAR,
    fllmtypeid BIGINT COMMENT 'aicc_llm',
    fembeddingconfigid BIGINT COMMENT 'aicc_embedding_config',
    fsupportstream BOOLEAN,
    fkddatapackage BOOLEAN,
    fqueuelength INT,
    fwaittime INT,
    fconfigmodel VARCHAR,
    fservicetag VARCHAR,
    frequestsample VARCHAR,
    frequestsample_tag VARCHAR,
    fresponsesample VARCHAR,
    fresponsesample_tag VARCHAR,
    fpromptids_tag VARCHAR,
    fprocessids_tag VARCHAR,
    fagentids_tag VARCHAR,
    fcontexttoken VARCHAR DEFAULT '0',
    fcustomtoken VARCHAR,
    fversion VARCHAR,
    fdesc VARCHAR
);

CREATE TABLE IF NOT EXISTS t_aicc_service_entry (
    fid BIGINT PRIMARY KEY,
    fserviceid BIGINT COMMENT 'aicc_service',
    finstanceenable BOOLEAN,
    fmodelurl VARCHAR,
    fauthurl VARCHAR,
    fauthtype VARCHAR,
    fmaxparallel INT,
    fparalleltype VARCHAR,
    fcustomheader VARCHAR,
    fcustomparam VARCHAR,
    fclientid VARCHAR,
    fsecretkey VARCHAR,
    fapikey VARCHAR,
    fusersecretkey VARCHAR
);
COMMENT ON TABLE t_aicc_service_entry IS 'entryentity of aicc_service';

CREATE TABLE IF NOT EXISTS t_aicc_instance (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR,
    fserviceid BIGINT COMMENT 'aicc_service',
    fenable VARCHAR,
    fstatus VARCHAR,
    fcreatetime TIMESTAMP,
    fmodelurl VARCHAR,
    fauthurl VARCHAR,
    fauthtype VARCHAR,
    fmaxparallel INT,
    fparalleltype VARCHAR,
    fcustomheader VARCHAR,
    fcustomparam VARCHAR,
    fclientid VARCHAR,
    fsecretkey VARCHAR,
    fapikey VARCHAR,
    fusersecretkey VARCHAR,
    fprotocol VARCHAR,
    fhost VARCHAR,
    fport INT,
    fcontexturl VARCHAR
);

CREATE TABLE IF NOT EXISTS t_aicc_llm (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR,
    fllmfactory VARCHAR,
    fparamdemo VARCHAR,
    fmark VARCHAR,
    fmaxinputtoken INT,
    fstreamjson VARCHAR,
    fnostreamjson VARCHAR,
    fcreativity VARCHAR,
    fprecision VARCHAR,
    fbalance VARCHAR,
    fknowledgebase VARCHAR
);

CREATE TABLE IF NOT EXISTS t_aicc_embedding_config (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR,
    fstatus VARCHAR,
    fchunktoken INT,
    fdimension INT,
    fisapidimension BOOLEAN,
    fbatchsize INT,
    fpreset BOOLEAN
);

CREATE TABLE IF NOT EXISTS t_aicc_config (
    fid BIGINT PRIMARY KEY,
    fpubliccloudserverurl VARCHAR,
    fsecretkey VARCHAR,
    fusersecretkey VARCHAR
);

CREATE TABLE IF NOT EXISTS t_aicc_tenant (
    fid BIGINT PRIMARY KEY,
    fcqtenantid VARCHAR,
    fprodinstid VARCHAR,
    fbuyqps INT
);
