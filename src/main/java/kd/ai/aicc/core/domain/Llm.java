/*
 * A mutable bean carrying one LLM record's number, name, parameter sample, mark, input-token
 * limit, two JSON templates, three tuning strings and a knowledge-base setting. It parses, checks
 * and defaults nothing, so each value is exactly what the caller stored.
 */
package kd.ai.aicc.core.domain;

import kd.ai.aicc.core.domain.enuz.KnowledgeBase;

/**
 * One configured LLM record (aicc_llm).
 */
public class Llm {
    private String number;
    private String name;
    private String paramDemo;
    private String mark;
    /**
     * A primitive int, so a record with no limit reads as 0, and an unset limit cannot be told
     * apart from a limit of zero.
     */
    private int maxInputToken;
    /**
     * streamJson and noStreamJson are kept as raw strings; nothing here parses them or checks that
     * they are valid JSON.
     */
    private String streamJson;
    private String noStreamJson;
    /**
     * creativity, precision and balance are also plain strings, with no range or format enforced
     * by this class.
     */
    private String creativity;
    private String precision;
    private String balance;
    /**
     * An enum value that stays null until set, unlike the int field above, which defaults to 0.
     */
    private KnowledgeBase knowledgeBase;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParamDemo() {
        return paramDemo;
    }

    public void setParamDemo(String paramDemo) {
        this.paramDemo = paramDemo;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public int getMaxInputToken() {
        return maxInputToken;
    }

    public void setMaxInputToken(int maxInputToken) {
        this.maxInputToken = maxInputToken;
    }

    public String getStreamJson() {
        return streamJson;
    }

    public void setStreamJson(String streamJson) {
        this.streamJson = streamJson;
    }

    public String getNoStreamJson() {
        return noStreamJson;
    }

    public void setNoStreamJson(String noStreamJson) {
        this.noStreamJson = noStreamJson;
    }

    public String getCreativity() {
        return creativity;
    }

    public void setCreativity(String creativity) {
        this.creativity = creativity;
    }

    public String getPrecision() {
        return precision;
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public KnowledgeBase getKnowledgeBase() {
        return knowledgeBase;
    }

    public void setKnowledgeBase(KnowledgeBase knowledgeBase) {
        this.knowledgeBase = knowledgeBase;
    }
}
