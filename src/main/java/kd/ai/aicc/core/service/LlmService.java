/*
 * Loads every "aicc_llm" record with an id above zero, newest id first, and maps each row into an
 * Llm object. The column-name constants serve both as the selected field list and as the keys read
 * from each row. A blank knowledge base field maps to KnowledgeBase.DEFAULT. A value that names no
 * enum constant prints a message and leaves the knowledge base null, and the model is still
 * returned.
 */
package kd.ai.aicc.core.service;

import java.util.ArrayList;
import java.util.List;

import kd.ai.aicc.core.domain.Llm;
import kd.ai.aicc.core.domain.enuz.KnowledgeBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LlmService {
    public static final String LLM_FORM_ID = "aicc_llm";

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String LLM_FACTORY = "llmfactory";
    public static final String PARAM_DEMO = "paramdemo";
    public static final String MARK = "mark";
    public static final String MAX_INPUT_TOKEN = "maxinputtoken";
    public static final String STREAM_JSON = "streamjson";
    public static final String NO_STREAM_JSON = "nostreamjson";
    public static final String CREATIVITY = "creativity";
    public static final String PRECISION = "precision";
    public static final String BALANCE = "balance";
    public static final String KNOWLEDGE_BASE = "knowledgebase";

    /**
     * The query returns only these comma-joined fields, so any field read from the rows below must
     * also be listed here.
     */
    private static final String QUERY_4_LIST_FIELDS = new StringBuffer()
            .append(ID).append(",")
            .append(NUMBER).append(",")
            .append(NAME).append(",")
            .append(LLM_FACTORY).append(",")
            .append(PARAM_DEMO).append(",")
            .append(MARK).append(",")
            .append(MAX_INPUT_TOKEN).append(",")
            .append(STREAM_JSON).append(",")
            .append(NO_STREAM_JSON).append(",")
            .append(CREATIVITY).append(",")
            .append(PRECISION).append(",")
            .append(BALANCE).append(",")
            .append(KNOWLEDGE_BASE)
            .toString();

    public static List<Llm> getList(){
        QFilter[] qFilters
                = new QFilter[] {
                new QFilter(ID, ">", 0L)
        };
        // The sort string "id desc " puts the highest id first in the returned list.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(LLM_FORM_ID, QUERY_4_LIST_FIELDS, qFilters, "id desc ");
        List<Llm> llms = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            Llm llm = new Llm();
            String number = dynamicObject.getString(NUMBER);
            String name = dynamicObject.getString(NAME);
            String paramDemo = dynamicObject.getString(PARAM_DEMO);
            String mark = dynamicObject.getString(MARK);
            // getInt reads the token limit as an int, not as a string like the other fields.
            int maxInputToken = dynamicObject.getInt(MAX_INPUT_TOKEN);
            String streamJson = dynamicObject.getString(STREAM_JSON);
            String noStreamJson = dynamicObject.getString(NO_STREAM_JSON);
            String creativity = dynamicObject.getString(CREATIVITY);
            String precision = dynamicObject.getString(PRECISION);
            String balance = dynamicObject.getString(BALANCE);

            KnowledgeBase knowledgeBase = null;
            try {
                String knowledgeBaseString = dynamicObject.getString(KNOWLEDGE_BASE);
                // valueOf needs the exact constant name, case included. Both an empty string and
                // null give DEFAULT.
                knowledgeBase=StringUtils.isEmpty(knowledgeBaseString)?KnowledgeBase.DEFAULT: KnowledgeBase.valueOf(knowledgeBaseString);
            }catch (Exception e){
                // The message goes to standard output, not to a logger, and the row is still added
                // with a null knowledge base.
                System.out.println(ResManager.loadKDString("知识库模型不存在该类型",
                        "LlmService_15175002",
                        "ai-aicc-core"
                ));
            }

            llm.setNumber(number);
            llm.setName(name);
            llm.setParamDemo(paramDemo);
            llm.setMark(mark);
            llm.setMaxInputToken(maxInputToken);
            llm.setStreamJson(streamJson);
            llm.setNoStreamJson(noStreamJson);
            llm.setCreativity(creativity);
            llm.setPrecision(precision);
            llm.setBalance(balance);
            llm.setKnowledgeBase(knowledgeBase);

            llms.add(llm);
        }

        return llms;
    }
}
