-- Example services and instances, loaded by -Daicc.db.data=examples/services.sql (see README).
MERGE INTO t_aicc_llm (fid, fnumber, fname) KEY (fid) VALUES
    (21, 'DOCPARSE_SIMPLE', 'simple document parser'),
    (22, 'DOCPARSE_KDVISION', 'vision document parser'),
    (23, 'DOCPARSE_KDVISION_V2', 'vision document parser v2');
MERGE INTO t_aicc_service (fid, fnumber, fname, fenable, fisvisible, fmodeltype, fsupportstream, fconfigmodel, fllmtypeid)
    KEY (fid) VALUES
    (1, 'chat', 'example chat model', '1', '1', 'LLM', TRUE, 'example-model', NULL),
    (2, 'docparse-simple', 'simple document parse', '1', '1', 'DOC_PARSE', FALSE, NULL, 21),
    (3, 'docparse-kdvision', 'vision document parse', '1', '1', 'DOC_PARSE', FALSE, NULL, 22),
    (4, 'docparse-kdvision-v2', 'vision document parse v2', '1', '1', 'DOC_PARSE', FALSE, NULL, 23),
    (5, 'spark', 'example ws chat model', '1', '1', 'LLM', TRUE, NULL, NULL);
MERGE INTO t_aicc_service_entry (fid, fserviceid, finstanceenable, fmodelurl, fauthtype, fmaxparallel, fparalleltype,
    fcustomparam, fcustomheader, fapikey, fsecretkey) KEY (fid) VALUES
    (11, 1, TRUE, 'http://localhost:8089/v1/chat/completions', 'OAUTHTOKEN', 5, 'QPS',
     '{"temperature":0.5}', '{"X-Team":"example"}', 'example-api-key', NULL),
    (15, 5, TRUE, 'ws://localhost:8090/v1/chat', 'XUNFEI_SPARK', 5, 'QPS', NULL, NULL, 'aicc-client', 'aicc-secret');
