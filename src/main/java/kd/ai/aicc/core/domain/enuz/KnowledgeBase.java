/*
 * Lists the model kinds a knowledge base was built with, plus DEFAULT.
 */
package kd.ai.aicc.core.domain.enuz;

public enum KnowledgeBase {

    // gpt35构建的知识库
    GPT35,
    // 百度pro构建的知识库
    BAIDU_PRO,
    // gpt4构建的知识库
    GPT4,
    DEFAULT;

}
